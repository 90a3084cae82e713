/*
 * Groups the device-side failures of the loader as nested subclasses of TiniException, each with a
 * fixed message, so callers can catch one type or tell specific failures apart.
 */
package app.tini.loader;

import tini.loader.TiniException;

public class TiniDeviceException
  extends TiniException
{
  protected TiniDeviceException()
  {
  }

  protected TiniDeviceException(String msg)
  {
    super(msg);
  }

  public static class VerifyException
    extends TiniDeviceException
  {
    public VerifyException()
    {
      super("Verify failed.");
    }
  }

  public static class BinarySendException
    extends TiniDeviceException
  {
    public BinarySendException()
    {
      super("Received unexpected input during binary send.");
    }
  }

  public static class BankZapException
    extends TiniDeviceException
  {
    public BankZapException(int bank)
    {
      // The message carries the failing bank number, so bank 5 gives "Error while zapping bank 5."
      super(new StringBuffer("Error while zapping bank ").append(bank).append(".").toString());
    }
  }

  public static class RamSizeException
    extends TiniDeviceException
  {
    public RamSizeException()
    {
      super("Incorrect RAM size on TINI.");
    }
  }

  public static class FirmwareVersionException
    extends TiniDeviceException
  {
    public FirmwareVersionException()
    {
      super("Incorrect firmware version on TINI.");
    }
  }
}
