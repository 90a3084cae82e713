package app.ui.comm;

/**
 * Utility class that uses the following polynomial to perform the
 * CRC-16 transform:
 * <BR/>
 * <CODE>x<sup>16</sup> + x<sup>15</sup> + x<sup>2</sup> + 1</CODE>
 *
 */
public class Crc16 {
  /** Parity table for 4-bit values. */
  private static final int[] ODD_PARITY;
    static {
      // Entry n is 1 exactly when n has an odd number of set bits, e.g. 7 (three bits) is 1 and 3
      // (two bits) is 0.
      int table[] = new int[16];
    table[1] = 1;
    table[2] = 1;
    table[4] = 1;
    table[7] = 1;
    table[8] = 1;
    table[11] = 1;
    table[13] = 1;
    table[14] = 1;
    ODD_PARITY = table;
  }
  /** Private constructor */
  private Crc16() {
  }

  /** Performs the CRC16 polynomimal for a single byte. */
  public static int crc16(int b) {
    return crc16(b,0);
  }

  /** Performs the CRC16 polynomimal for a single byte. */
  public static int crc16(int b,int intermediateCrc) {
    // Only the low 8 bits of b and of the running CRC are mixed, so negative bytes from arrays
    // work the same as 0-255.
    int i = (b^(intermediateCrc&0xFF))&0xFF;
    intermediateCrc >>>= 8;
    // XOR of the two nibble parities gives the byte's parity; odd parity folds in 49153.
    intermediateCrc ^= ((ODD_PARITY[i&0xF]^ODD_PARITY[i>>>4])==1)?49153:0;
    return intermediateCrc^=(i<<6)^(i<<7);
  }

  /** Performs the CRC16 polynomimal for a byte array. */
  public static int crc16(byte[] finalData) {
    return crc16(finalData,0,finalData.length,0);
  }

  /** Performs the CRC16 polynomimal for a byte array. */
  public static int crc16(byte[] finalData,int intermediateCrc) {
    return crc16(finalData,0,finalData.length,intermediateCrc);
  }

  /** Performs the CRC16 polynomimal for a byte array. */
  public static int crc16(byte[] finalData,int offset,int length) {
    return crc16(finalData,offset,length,0);
  }

  /** Performs the CRC16 polynomimal for a byte array. */
  public static int crc16(byte[] finalData,int offset,int length,int intermediateCrc) {
    // Callers must keep offset+length within the array, otherwise the loop throws out of bounds.
    int max = offset+length;
    for (int i=offset;i<max;i++) {
      intermediateCrc = crc16(finalData[i],intermediateCrc);
    }
    return intermediateCrc;
  }

} //-- Class
