/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; see README.
 */
package javax.comm;

/**
 * An open RS-232 port.
 */
public abstract class SerialPort extends CommPort {

  public static final int DATABITS_8 = 8;
  public static final int STOPBITS_1 = 1;
  public static final int PARITY_NONE = 0;
  public static final int FLOWCONTROL_NONE = 0;

  public abstract void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
      throws UnsupportedCommOperationException;

  public abstract void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException;

  public abstract void setDTR(boolean dtr);
}
