/*
 * Adds bank-level flash commands on top of the serial link: filling a range of a bank or the whole
 * range 0 to 65536, sending a binary block with a CRC check or with up to three attempts, and
 * zapping a bank. Every public operation is synchronized and first requires an open connection, so
 * commands and their replies on the shared link never interleave; zapBank falls back to eraseBank,
 * which goes through fillBank.
 */
package app.tini.loader;

import app.ui.comm.Crc16;
import tini.loader.TiniException;
import tini.loader.TiniSerialLink;

import java.io.IOException;

public class TiniConnection
  extends TiniSerialLink
{
  public static final String ERROR_MARKER = "*Err*";
  public static final String CONFIRM_PROMPT = "You sure? ";

  public TiniConnection(String portName, int baudRate)
    throws IOException, TiniException
  {
    super(portName, baudRate);
  }

  public TiniConnection(String portName, int baudRate, boolean doConnect)
    throws IOException, TiniException
  {
    super(portName, baudRate, doConnect);
  }

  public synchronized void eraseBank(int bank, int fill)
    throws IOException
  {
    fillBank(bank, fill, 0, 65536);
  }

  public synchronized void fillBank(int bank, int fill, int begin, int length)
    throws IOException
  {
    if (!(this.connected))
      throw new IllegalStateException();
    if (isFlashBank(bank))
      throw new IllegalArgumentException();

    // Only the low byte of fill is sent, so a fill of 0x1FF writes 0xFF.
    int[] args = { fill & 0xFF, begin, endAddress(begin, length) };

    sendCommand('F', bank, args);
    readPrompt();
  }

  public synchronized void sendBlock(int bank, int blockType, byte[] buffer, int start, int len)
    throws IOException, TiniException
  {
    if (!(this.connected))
      throw new IllegalStateException();
    if (start + len > buffer.length)
      throw new IllegalArgumentException();

    int[] args = { 1, 0, blockType };
    sendCommand('T', bank, args);

    sendBinary(buffer, start, len);

    // The block counts as sent only when the CRC16 computed here over buffer[start..start+len)
    // matches the one the device reports for that bank, block type and length.
    int localCRC16 = Crc16.crc16(buffer, start, len);
    int remoteCRC16 = computeCrc(bank, blockType, len);
    if (localCRC16 != remoteCRC16)
      throw new TiniException.CrcMismatchException();
  }

  protected void sendBinary(byte[] buffer, int start, int len)
    throws IOException, TiniException
  {
    writeBytes(buffer, start, len);

    // The pause gives the device time to answer; any byte waiting afterwards means it rejected the
    // data, and initialize runs on both paths before returning or throwing.
    try {
      Thread.sleep(50L);
    }
    catch (InterruptedException ignorable)
    {
    }

    if (this.input.ready()) {
      initialize();
      throw new TiniDeviceException.BinarySendException();
    }

    initialize();
  }

  public synchronized void sendBlockWithRetry(int bank, int blockType, byte[] buffer, int start, int len)
    throws IOException, TiniDeviceException.VerifyException
  {
    if (!(this.connected))
      throw new IllegalStateException();
    if (start + len > buffer.length)
      throw new IllegalArgumentException();

    boolean ok = false;
    // maxTries is tested before ok, so at most three attempts run; a TiniException from any step
    // is swallowed and starts the next attempt, and no CRC comparison is made.
    for (int maxTries = 3; (maxTries-- > 0) && (!(ok)); ) {
      try {
        int[] args = { 1, 2, blockType };
        sendCommand('T', bank, args);
        sendBinary(buffer, start, len);
        ok = true;
      }
      catch (TiniException ignored)
      {
      }
    }

    if (!(ok))
      throw new TiniDeviceException.VerifyException();
  }

  public synchronized void zapBank(int bank)
    throws IOException, TiniDeviceException.BankZapException
  {
    if (!(this.connected))
      throw new IllegalStateException();
    // Banks outside 0..47 are refused; in range, isFlashBank chooses between the device's Z
    // command and a zero fill of the whole bank.
    if ((bank < 0) || (bank > 47))
      throw new IllegalArgumentException();

    if (isFlashBank(bank)) {
      int[] args = { bank };
      sendCommand('Z', args);
      readUntil(CONFIRM_PROMPT);
      // answer the confirmation with 'Y'
      writeByte('Y');
      String response = readPrompt();
      if (response.indexOf(ERROR_MARKER) != -1)
        throw new TiniDeviceException.BankZapException(bank);
    }
    else
    {
      eraseBank(bank, 0);
    }
  }
}
