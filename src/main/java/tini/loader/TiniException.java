/*
 * Groups the failures of a bootloader session under one checked type. Callers can catch
 * TiniException for all of them or a nested subclass for one, and each subclass fixes its own
 * message.
 */
package tini.loader;

/**
 * Base class of exceptions thrown while talking to the TINI bootloader.
 */
public abstract class TiniException extends Exception {


  /*
   * Constructors
   * The base class's constructor sets <code>message</code>.
   */
  protected TiniException() { }
  protected TiniException(String msg) { super(msg); }


  /**
   * TINI bootloader not responding.
   */
  public static class NoResponseException extends TiniException {
    public NoResponseException() { super("No response from TINI."); }
  }


  /**
   * A bootloader with an unrecognized version was encountered.
   */
  public static class UnsupportedVersionException extends TiniException {
    public UnsupportedVersionException(String version) {
      // Puts the rejected version text into the message, so the user sees exactly what the device
      // reported.
      super("Unsupported loader version (" + version + ")");
    }
  }


  /**
   * The TINI's RAM size could not be determined.
   */
  public static class RamSizeException extends TiniException {
    public RamSizeException() { super("Cannot determine RAM size."); }
  }


  /**
   * A CRC mismatch was detected.
   */
  public static class CrcMismatchException extends TiniException {
    public CrcMismatchException() { super("CRC mismatch error."); }
  }

}
