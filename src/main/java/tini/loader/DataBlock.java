/*
 * Holds one record of a TINI image file and moves it between streams. read parses a little-endian
 * type word, one page byte, a size-minus-one word, the data and a CRC-16 word, and rejects the
 * record if the CRC differs; write emits the same layout. A caller building a block must fill data
 * before calling setSize, because setSize recomputes the checksum from the current data.
 * trimTrailing shortens a block by its page-dependent fill byte and goes through setSize, so the
 * checksum stays consistent.
 */
package tini.loader;

import app.ui.comm.Crc16;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TINI image file data block.
 */
public class DataBlock {

  protected int type = -1;
  protected int page = 0;
  /**
   * Sized for the largest block the 16-bit size field allows, 0xFFFF + 1 = 65536 bytes; only the
   * first size bytes are meaningful.
   */
  protected byte[] data = new byte[65536];
  protected int size;
  protected int checksum;


  /**
   * Initializes this data block with size 1 and an end-of-file flag
   * as data.
   */
  public DataBlock() {
    data[0] = (byte)0xFF;
    size = 1;
    // This is the same constant isValid compares against, so a freshly built block reports valid.
    checksum = 0x4040;
  }
  

  /**
   * Returns this data block's page number.
   */
  public int getPage() {
    return page;
  }


  /**
   * Returns this data block's data.
   */
  public byte[] getData() {
    return data;
  }


  /**
   * Returns the CRC-16 checksum for this data block.
   */
  public int getChecksum() {
    return checksum;
  }


  /**
   * Returns this data block's size (number of data bytes).
   */
  public int getSize() {
    return size;
  }


  /**
   * Returns this data block's type.
   */
  public int getType() {
    return type;
  }


  /**
   * Determines whether this data block still has its initial contents:
   * a small-bank page, size 1 and the default checksum.
   */
  public boolean isValid() {
    return TiniSerialLink.isSmallBank(page) && size == 1 && checksum == 0x4040;
  }


  /***********************************************************************/


  /**
   * Reads a block of data from a TINI image file.
   *
   * @param in		The input stream to read from.
   * @return		The number of bytes read, or -1 at end of file.
   * @throws IOException If an I/O error occurs.
   * @throws EOFException If premature end-of-file is detected.
   */
  public int read(InputStream in)
      throws IOException {

    // Read type
    int readValue = readShort(in);
    // readShort yields -1 both on a clean end of stream and when only one of the two bytes
    // arrives, so either case ends reading without an exception.
    if ( readValue == -1 ) {
      return -1;
    } else {
      type = readValue;
    }

    // Read page
    page = in.read();

    // Read data size
    size = readShort(in) + 1;

    // Check data for validity
    if ( page == -1 || size == 0 ) {
      // A missing size word makes size -1 + 1 = 0, which is how an end of stream at that point is
      // detected.
      throw new EOFException();
    }

    // Read data
    int len;
    for ( len = 0; len < size; ) {
      // A stream may return fewer bytes than asked, so the loop keeps reading into the next free
      // offset until size bytes are in.
      int l = in.read( data, len, size - len );
      if ( l == -1 ) {
        throw new EOFException();
      }
      len += l;
    }

    // Read checksum
    checksum = readShort(in);
    if ( checksum == -1 ) {
      throw new EOFException();
    }

    // Compute checksum and check with read checksum
    int computedChecksum = Crc16.crc16(data, 0, size);
    if ( computedChecksum != checksum ) {
      throw new IOException("CRC error in input file.");
    }

    // Adds the 7 framing bytes: 2 type, 1 page, 2 size and 2 checksum. A one-byte block therefore
    // counts 8.
    return len+5+2;
  }


  /**
   * Reads a little-endian 16-bit value, or returns -1 at end of stream.
   */
  public static int readShort(InputStream in)
      throws IOException {
    // Low byte first. If either read returns -1, the OR or the shifted -1 is negative, so any
    // short stream collapses to -1.
    int value = in.read() | in.read() << 8;
    return ((value < 0) ? -1 : value);
  }


  /**
   * Computes the CRC of this data block's data.
   */
  public void computeChecksum() {
    checksum = Crc16.crc16(data, 0, size);
  }


  /**
   * Sets this data block's page.
   *
   * @param page Page number.
   */
  public void setPage(int page) {
    this.page = page;
  }


  /**
   * Sets this data block's size.
   *
   * @param size Data length.
   */
  public void setSize(int size) {
    this.size = size;
    computeChecksum();
  }


  /**
   * Sets this data block's type.
   *
   * @param type Data block type.
   */
  public void setType(int type) {
    this.type = type;
  }


  /**
   * Truncates this data block to remove trailing bytes with a value
   * of 00 or FF.
   */
  public void trimTrailing() {
    // Pages below 16 are trimmed of 0xFF bytes, all others of 0x00.
    byte trail = (byte)(TiniSerialLink.isFlashBank(page) ? 0xFF : 0x00);
    int i = size;
    // Stops at index 1, so at least two bytes survive. Example: size 5 with data A B C FF FF on
    // page 0 checks indexes 4 and 3, stops at 2 and sets size 3. A block of size 1 stays at 1.
    while ( --i > 1 && data[i] == trail ) {
    }
    setSize(i+1);
  }


  /**
   * Writes this data block to a TINI image file.
   *
   * @param out	The output stream.
   * @throws IOException  If an I/O error occurs.
   */
  public void write(OutputStream out) throws IOException {

    // Blocks outside 1..65536 bytes are silently not written, since the size-minus-one field can
    // only hold 0..0xFFFF.
    if ( size > 0 && size <= 0x10000 ) {
      writeShort(out, type);
      out.write(page);
      writeShort(out, size - 1);
      out.write(data, 0, size);
      writeShort(out, checksum);
    }
  }


  /**
   * Writes a 16-bit value in little-endian order.
   */
  public static void writeShort(OutputStream out, int value) throws IOException {
    // OutputStream.write keeps only the low 8 bits, so these two calls emit the low byte, then the
    // high byte.
    out.write(value);
    out.write(value >>> 8);
  }

}
