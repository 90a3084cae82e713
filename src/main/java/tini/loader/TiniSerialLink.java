/*
 * Drives the TINI bootloader over a javax.comm serial port as a text command protocol. connect
 * opens the port at 8 data bits, 1 stop bit, no parity and no flow control, and wraps its input in
 * a reader that times out. initialize then resets the bootloader by toggling DTR and accepts it
 * only if its first line exactly matches a supported version. Every later command goes through
 * sendCommand, which writes a letter, optional hexadecimal arguments and a carriage return, then
 * consumes the echoed line. Callers read any reply and drain text up to the '>' prompt, so the
 * stream stays aligned for the next command; all access is synchronized on the instance.
 */
package tini.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Serial link from the host computer to the TINI bootloader.
 */
public class TiniSerialLink {


  /**
   * Constructs a new TiniSerialLink connected to the specifed serial port
   * with the specified baud rate, and makes an immediate contact with the
   * TINI bootloader.
   *
   * @param portName  The name of the serial port to use for transfer(i.e. /dev/ttyS0).
   * @param baudRate  BAUD rate at which the host computer is to talk to the serial port.
   * @throws IOException  If an I/O error occurs.
   * @throws IllegalArgumentException If a serial port-related error occurs.
   */
  public TiniSerialLink(String portName, int baudRate) throws IOException, TiniException {
    // Connects at once, so a successful construction leaves the link ready for commands.
    this(portName, baudRate, true);
  }


  /**
   * Constructs a new TiniSerialLink connected to the specifed serial port
   * with the specified baud rate, and optionally makes an immediate
   * contact with the TINI bootloader.
   *
   * @param portName  The name of the serial port to use for transfer(i.e. /dev/ttyS0).
   * @param baudRate  BAUD rate at which the host computer is to talk to the serial port.
   * @param doConnect Whether to make an immediate call to <code>connect()</code>.
   * @throws IOException  If an I/O error occurs.
   * @throws IllegalArgumentException If a serial port-related error occurs.
   */
  public TiniSerialLink(String portName, int baudRate, boolean doConnect)
      throws IOException, TiniException {
    this.portName = portName;
    this.baudRate = baudRate;

    // With doConnect false no port is opened, and connect must be called before any other command.
    if ( doConnect ) {
      connect();
    }
  }


  /***********************************************************************/


  /*
   * Protected members
   */

  /**
   * Number of milliseconds before a timeout occurs on the serial port.
   */
  protected long timeoutMs = 3000;

  /**
   * Computes and returns an ending byte address, given a starting byte address
   * and a length of an address range.
   *
   * @throws IllegalArgumentException <code>length &lt 1</code> or <code>startAddr + length &gt 0x10000</code>
   */
  protected static int endAddress(int startAddr, int length) {
    if ( length < 1 ) {
      throw new IllegalArgumentException();
    }
    // The end is inclusive. Example: start 0 with length 0x10000 gives 0xFFFF, while start 0x10
    // with the same length gives 0x1000F and is rejected.
    int endAddr = startAddr + length - 1;
    if ( endAddr > 0xFFFF ) {
      throw new IllegalArgumentException();
    }
    return endAddr;

  }


  /***********************************************************************/


  /*
   * Public methods
   */


  /**
   * Disconnects from the TINI bootloader.
   * Same as <code>disconnect(true)</code>.
   *
   * @throws IOException
   */
  public synchronized void disconnect() throws IOException {
    disconnect(true);
  }


  /**
   * Disconnects from the TINI bootloader and closes the serial port.
   *
   * @param exitMode  If <code>true</code> and connected, the exit command
   *			is sent to the bootloader before closing.  If
   *			<code>false</code>, the port simply closes.
   * @throws IOException
   */
  public synchronized void disconnect(boolean exitMode) throws IOException {
    // The exit command is sent only on a live session, because sendCommand waits for its echo.
    if ( exitMode && connected ) {
      sendCommand('E');
    }
    // Streams are closed before the port that owns them. Afterwards connected is false, so reads
    // throw IllegalStateException until connect runs again.
    output.close();
    input.close();
    port.close();
    connected = false;
    response = NOT_CONNECTED;
  }


  /**
   * Computes a CRC-16 checksum of the specified 64KB bank.  Same as
   * <code>computeCrc(bank, 0x0000, 0x10000)</code>.
   *
   * @throws IOException
   */
  public synchronized int checksum(int bank) throws IOException {
    // Covers addresses 0 through 0xFFFF of the bank.
    return computeCrc(bank, 0x0000, 0x10000);
  }


  /**
   * Has the bootloader compute a CRC-16 checksum of a range of data.
   *
   * @param bank -- The bank from which to compute the checksum
   * @param startAddr -- The address at which to start computing the checksum
   * @param length  -- The number of bytes for which to compute the
   *			checksum.  May not == 0.
   * @return The computed CRC-16 checksum value.
   * @throws IOException
   * @throws IllegalStateException Not connected.
   * @throws IllegalArgumentException <code>length &lt 1</code> or <code>startAddr + length &gt 65536</code>
   */
  public synchronized int computeCrc(int bank, int startAddr, int length)
      throws IOException {
    if ( !connected ) {
      throw new IllegalStateException();
    }
    // The range is validated before anything is sent, so a bad argument leaves the bootloader
    // untouched.
    int last = endAddress(startAddr, length);
    // Start and inclusive end go out as hex; for a whole bank that is 0 and ffff, after the
    // bank-select command.
    sendCommand('C', bank, new int[] { startAddr, last } );
    // sendCommand has already consumed the command's echo, so this is the line carrying the
    // checksum.
    String csStr = readResponse();
    // Drains to the prompt so the next command's echo is not mixed with this reply.
    readPrompt();
    // Only the last four characters are parsed as hex; for example, a line ending in 1A2B yields
    // 0x1A2B.
    return Integer.parseInt(csStr.substring(csStr.length() - 4), 16);
  }


  /**
   * Gets status message from the TINI bootloader.  Initialized by a
   * successful <code>connect()</code>.  The version is checked against a list
   * in initialize() to determine if it is a "supported" version.
   *
   * @return  Status string.
   * @throws  IllegalStateException  Not connected.
   * @throws  IOException
   */
  public synchronized String getStatus() throws IOException {
    if ( !connected ) {
      throw new IllegalStateException();
    }
    // Holds the version line accepted by initialize.
    return response;
  }


  /**
   * Sizes the TINI device's RAM by altering and then restoring its first
   * byte and checking whether the change shows up at a wrapped address.
   *
   * @return Either <code>RAM_512K</code> or <code>RAM_1M</code>.
   * @throws  TiniException.RamSizeException  If RAM size cannot be determined.
   * @throws  IOException
   */
  public synchronized int detectRamSize() throws IOException, TiniException.RamSizeException {
    // Defaults to the smaller size; only the check at the end raises it.
    int ramSize = RAM_512K;

    // read the first two bytes of RAM
    sendCommand('D', 0x20, new int[2]);
    // Reads through the polling reader directly, so a silent device surfaces as
    // InterruptedIOException rather than NoResponseException.
    String s = input.readLine();
    readPrompt();

    int byte0, byte1;

    try {
      // The two bytes are taken as hex digit pairs at fixed columns 9-10 and 11-12 of the reply
      // line, so the reply layout must keep those positions.
      byte0 = Integer.parseInt(s.substring(9, 11), 16);
      byte1 = Integer.parseInt(s.substring(11, 13), 16);
    } catch (NumberFormatException nfe) {
      throw new TiniException.RamSizeException();
    }
    // The first two bytes must be bitwise complements. The casts compare only the low 8 bits,
    // since ~ on an int also sets the upper 24 bits; for example, ~0xA5 is 0xFFFFFF5A.
    if ( (byte)byte0 != (byte)(~byte1) ) {
      throw new TiniException.RamSizeException();
    }

    // alter the first byte of RAM
    sendCommand('F', 0x20, new int[] { byte1 & 0xFF, 0, 0 });

    // read the altered first two bytes
    sendCommand('D', 0x20, new int[2]);
    // Reads the same two bytes again after the first byte was overwritten with the value of the
    // second.
    s = input.readLine();
    readPrompt();

    int alt0, alt1;

    try {
      alt0 = Integer.parseInt(s.substring(9, 11), 16);
      alt1 = Integer.parseInt(s.substring(11, 13), 16);
    } catch (NumberFormatException nfe) {
      throw new TiniException.RamSizeException();
    }
    // The second read must again show a complementary pair, or the size is reported as
    // undetermined.
    if ( (byte)alt0 != (byte)(~alt1) ) {
      throw new TiniException.RamSizeException();
    }

    // restore original value of the first byte of RAM
    sendCommand('F', 0x20, new int[] { byte0 & 0xFF, 0, 0 });

    // determine RAM size from address wrap
    if ( (byte)byte0 == (byte)(~alt0) ) {
      // Chosen when the first byte now reads as the complement of its original value, meaning the
      // written value is visible. Example: with original bytes 5A and A5, A5 is written. Reading
      // A5 back gives 1M, while reading 5A again keeps 512K.
      ramSize = RAM_1M;
    }

    // The original first byte has already been written back before this decision.
    return ramSize;
  }


  /**
   * Determines whether the specified bank is "small".
   *
   * @param bank  Bank number to test.
   * @return <code>true</code> If <code>bank</code> is less than 8.
   */
  public static boolean isSmallBank(int bank) {
    // DataBlock.isValid requires a page in this range.
    return bank < 8;
  }


  /**
   * Determines whether the specified bank is flash memory, which is erased
   * to 0xFF by the bootloader's zap command rather than filled.
   *
   * @param bank  Bank number to test.
   * @return <code>true</code> If <code>bank</code> is less than 16.
   */
  public static boolean isFlashBank(int bank) {
    // DataBlock.trimTrailing trims 0xFF bytes from pages in this range and 0x00 bytes from the
    // rest.
    return bank < 16;
  }


  /***********************************************************************/


  /*
   * Public constants
   */


  /**
   * Code for a TINI with 512K of RAM.
   */
  public static final int RAM_512K = 0x80000;

  /**
   * Code for a TINI with 1MB of RAM.
   */
  public static final int RAM_1M = 0x100000;


  /***********************************************************************/


  /*
   * Protected members
   */

  /**
   * Name of the serial port to use (i.e. <code>"/dev/ttyS0"</code>).
   */
  protected String portName;

  /**
   * Baud rate for the serial port.
   */
  protected int baudRate;

  /**
   * Communications port.
   */
  protected SerialPort port;

  /**
   * Output stream from the host PC to the bootloader.
   */
  protected OutputStream output;

  /**
   * Input stream from the bootloader to the host PC.
   */
  protected BufferedReader input;

  /**
   * Whether the host is connected to the bootloader.
   */
  protected boolean connected = false;

  /**
   * Status string from the bootloader.  Set by <code>initialize()</code>.
   */
  protected String response = NOT_CONNECTED;

  /**
   * Status message returned by <code>getStatus()</code> when not connected to
   * the bootloader.
   */
  public static final String NOT_CONNECTED = "Not connected.";


  /**
   * Command prompt string.
   */
  public static final String PROMPT = ">";


  /**
   * Carriage return to put at the end of each command.
   */
  public static final byte[] CR = { 0x0D };


  /**
   * To be allowed to connect(), the bootloader's status message must match
   * one of the strings in this array.
   */

  public static final String[] SUPPORTED_VERSIONS = { "TINI loader 05-15-00 17:45" };


  /***********************************************************************/


  /**
   * Opens the serial port and attempts a connection to the bootloader.
   * This method does nothing, and is therefore safe to call, if
   * <code>connect()</code> has already succeeded.
   *
   * @throws IOException  Probably a JVM serial I/O problem.
   * @throws TiniException.NoResponseException  No response from the bootloader.
   * @throws TiniException.UnsupportedVersionException  Version in response string
   *							is not one of
   *							<code>SUPPORTED_VERSIONS</code>.
   */
  public synchronized void connect() throws IOException, TiniException {
    // A second call on a live link returns at once, without reopening the port or resetting the
    // bootloader.
    if ( connected ) {
      return;
    }

    try {
      // Opens with a zero wait, so a port held elsewhere fails at once with PortInUseException.
      CommPort genericPort = CommPortIdentifier.getPortIdentifier(portName).open("TiniClone", 0);
      if ( genericPort instanceof SerialPort ) {
        port = (SerialPort)genericPort;
      } else {
        // A port that is not serial is released before the error is thrown, so it is not left
        // open.
        genericPort.close();
        throw new IllegalArgumentException(portName + " is not a serial port.");
      }
      // A rejected parameter lands in the UnsupportedCommOperationException handler below, which
      // closes the port.
      port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
          SerialPort.PARITY_NONE);
      port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      output = port.getOutputStream();
      InputStream in = port.getInputStream();
      // reader that polls for data and times out after timeoutMs
      input = new BufferedReader( new InputStreamReader(in) {

        private final long pollIntervalMs = 50;

        public int read(char[] cbuf, int off, int len) throws IOException {
          // With the default 3000 ms and 50 ms steps, this allows 60 polls before giving up.
          final int iterations = (int)(timeoutMs / pollIntervalMs);
          for ( int i = 0; i < iterations && !ready(); i++ ) {
            try {
              // Interrupts are ignored; the loop simply continues to its next poll.
              Thread.sleep(pollIntervalMs);
            } catch (InterruptedException ie) {
            }
          }
          if ( !ready() ) {
            // Turns silence into InterruptedIOException, which BufferedReader.readLine passes on;
            // readLine and initialize convert it to NoResponseException.
            throw new InterruptedIOException();
          } else {
            // Reached only when data is ready, so the underlying read does not block.
            return super.read(cbuf, off, len);
          }
        }
      });
    } catch (NoSuchPortException nspe) {
      // Port problems are reported as IllegalArgumentException naming the port, not as
      // TiniException.
      throw new IllegalArgumentException(portName + " does not exist.");
    } catch (PortInUseException piue) {
      throw new IllegalArgumentException(portName + " is already in use.");
    } catch (UnsupportedCommOperationException ucoe) {
      port.close();
      throw new IllegalArgumentException(portName + " does not support the required parameters.");
    } catch (IOException ioe) {
      port.close();
      throw ioe;
    }
   
    // Runs only once the port and both streams are set up; the bootloader handshake happens here,
    // and the port is closed again when it fails.
    try {
      initialize();
    } catch (Exception e) {
      disconnect(false);
      throw e;
    }
  }


  /**
   * Gets a line of output available from the serial stream.
   *
   * @throws  IOException, TiniException.NoResponseException.
   * @return  The first line available from the serial stream.
   */
  protected synchronized String readLine()
      throws IOException, TiniException.NoResponseException {
    try {
      // Only a timed-out read becomes NoResponseException; other I/O errors pass through
      // unchanged.
      return input.readLine();
    } catch (InterruptedIOException iie) {
      throw new TiniException.NoResponseException();
    }
  }


  /**
   * Gets a line of output available from the serial stream.  All empty
   * strings are skipped.
   *
   * @throws  IOException  Failed a read operation.
   * @return  The first line available from the serial stream.
   */
  protected synchronized String readResponse() throws IOException {
    if ( !connected ) {
      throw new IllegalStateException();
    }
    String line;
    // Blank lines are skipped, so the caller gets the next line that has text.
    for ( line = input.readLine(); line.length() == 0; line = input.readLine() ) {
    }
    return line;
  }


  /**
   * Gets from the serial stream all of the data up to and including the next
   * command prompt.
   *
   * @throws  IOException  Failed read.
   * @return  All of the data up to and including the next command prompt.
   */
  protected synchronized String readPrompt() throws IOException {
    return readUntil(PROMPT);
  }


  /**
   * Gets from the serial stream all of the data up to and including a given
   * termination string.
   *
   * @param  terminator  Character sequence at which to stop.
   * @throws  IOException  Failed read.
   * @throws  IllegalStateException  Not connected.
   * @return  Read data.
   */
  protected synchronized String readUntil(String terminator) throws IOException {
    if ( !connected ) {
      throw new IllegalStateException();
    }
    StringBuffer sb = new StringBuffer();
    // Reads up to 100 characters at a time, appending each chunk before testing it.
    char[] buf = new char[100];
    sb.append(buf, 0, input.read(buf));
    // Stops only when the accumulated text ends with the terminator. A timeout inside the reader
    // ends the loop with InterruptedIOException instead.
    while ( !sb.toString().endsWith(terminator) ) {
      sb.append(buf, 0, input.read(buf));
    }
    return sb.toString();
  }


  /**
   * Initializes the port for bootloader communications by toggling DTR,
   * then reads and checks the bootloader's version string.
   *
   * @throws IOException  Probably a JVM serial I/O problem.
   * @throws TiniException.NoResponseException  No response from the bootloader.
   * @throws TiniException.UnsupportedVersionException  Version in response string
   *							is not one of
   *							<code>SUPPORTED_VERSIONS</code>.
   */
  public synchronized void initialize() throws IOException, TiniException {
    // Cleared first; connected is set again only after the wake-up carriage return has been sent.
    connected = false;
    response = NOT_CONNECTED;
    port.setDTR(true);
    try {
      // DTR stays high for 100 ms before the input is drained.
      Thread.sleep(100);
    } catch (InterruptedException ie) {
    }
    char[] flush = new char[100];
    // Drains anything already buffered so that old output is not taken for the version line.
    while ( input.ready() ) {
      input.read(flush);
    }
    port.setDTR(false);
    try {
      Thread.sleep(100);
    } catch (InterruptedException ie) {
    }
    // The carriage return prompts the bootloader to reply. connected is set right after, because
    // readResponse and readPrompt refuse to run otherwise.
    writeBytes(CR);
    connected = true;

    // read version information and match with supported versions
    try {
      // The first non-blank line is taken as the version string and kept for getStatus.
      response = readResponse();
    } catch (InterruptedIOException iie) {
      connected = false;
      throw new TiniException.NoResponseException();
    }
    boolean supportedVersion = false;
    for ( int i = 0; i < SUPPORTED_VERSIONS.length && !supportedVersion; i++ ) {
      // Uses exact, case-sensitive equality, so any extra text on the line makes the version
      // unsupported.
      supportedVersion = SUPPORTED_VERSIONS[i].equals(response);
    }
    if ( !supportedVersion ) {
      connected = false;
      throw new TiniException.UnsupportedVersionException(response);
    }

    // flush characters through to the prompt
    try {
      // Consumes the rest of the banner through the prompt, leaving the stream ready for the first
      // command.
      readPrompt();
    } catch (InterruptedIOException iie) {
      connected = false;
      response = NOT_CONNECTED;
      throw new TiniException.NoResponseException();
    }
  }


  /***********************************************************************/


  /* 
   * Internal support methods (sending commands)
   */

  /**
   * Selects a bank, then sends a command followed by a carriage return.
   *
   * @param command  Character command code to send.
   * @param bank     Bank number to select.
   * @throws IOException
   */
  protected synchronized void sendCommand(char command, int bank)
      throws IOException {

    sendCommand(command, bank, null);
  }


  /**
   * Selects a bank with the 'B' command, then sends a command followed by
   * any number of arguments separated by spaces and a carriage return.
   *
   * @param command	Character command code to send.
   * @param bank        Bank number to select.
   * @param args	Array of optional arguments.
   * @throws IOException
   */
  protected synchronized void sendCommand(char command, int bank, int[] args)
      throws IOException {

    // Every banked command is preceded by a 'B' command carrying the bank in hex, and that
    // command's echo is consumed before the real command goes out.
    sendCommand('B', new int[] { bank });
    sendCommand(command, args);
  }


  /**
   * Sends a command followed by a carriage return.
   *
   * @param command	Character command code to send.
   * @throws IOException
   */
  protected synchronized void sendCommand(char command)
      throws IOException {

    sendCommand(command, null);
  }


  /**
   * Sends a command followed by a number of hexadecimal arguments,
   * each preceded by a space, and a carriage return.
   *
   * @param command	Character command code to send.
   * @param args	Array of optional arguments.
   * @throws IOException
   */
  protected synchronized void sendCommand(char command, int[] args)
      throws IOException {

    // The char is sent as one byte, its low 8 bits.
    writeByte(command);

    if ( args != null ) {
      for ( int i = 0; i < args.length; i++ ) {
        writeByte(' ');
        // Arguments are written as lowercase hex without prefix or padding. For example, C with
        // 0x10 and 0xFFFF goes out as C 10 ffff followed by CR.
        writeBytes(Integer.toHexString(args[i]).getBytes());
      }
    }
    // Each command has its one echoed line consumed right after the CR, so the caller's next read
    // sees the command's own output.
    writeBytes(CR);

    // the first line should be an echo of the command 
    readResponse();
  }


  /**
   * Writes a single byte to the serial stream and flushes it.
   *
   * @throws IOException  Failed write operation.
   */
  protected synchronized void writeByte(int b) throws IOException {
    output.write(b);
    // Flushed after every byte so it reaches the port at once.
    output.flush();
  }


  /**
   * Writes an array of bytes to the serial stream and flushes it.
   *
   * @throws IOException  Failed write operation.
   */
  protected synchronized void writeBytes(byte[] a) throws IOException {
    writeBytes(a, 0, a.length);
  }


  /**
   * Writes an array of bytes to the serial stream and flushes it.
   *
   * @throws IOException  Failed write operation.
   */
  protected synchronized void writeBytes(byte[] a, int off, int len) throws IOException {
    output.write(a, off, len);
    // Flushed at once so that a command is complete on the wire before its echo is awaited.
    output.flush();
  }

}
