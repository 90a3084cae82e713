/*
 * Stand-in for a TINI board and its bootloader (a device, which these machines lack), behind the
 * javax.comm stand-in's /dev/ttyS0; see README. It answers each byte as it is written, so it needs
 * no thread of its own. Memory: 48 banks of 64 KiB; banks below 0x10 are flash and start as 0xFF,
 * the others start as 0x00. With -Dtini.ram=512 it has 512K of RAM and writes to banks 0x20 and up
 * don't take. With -Dtini.image=FILE it starts from FILE when that exists (bank b at offset
 * b*65536) and writes FILE on the exit command E.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.comm.SerialPort;

/**
 * The board behind the serial port, with the bootloader's commands B, C, D, F, T, Z and E.
 */
public class TiniBoard extends SerialPort {

  private static final int BANK_SIZE = 0x10000;

  private static final String BANNER = "\r\nTINI loader 05-15-00 17:45\r\n>";

  /** Waiting, after a reset, for the carriage return that prints the banner. */
  private static final int RESET = 0;
  private static final int COMMAND = 1;
  /** Waiting for the key that answers "You sure? ". */
  private static final int CONFIRM = 2;
  /** Taking raw bytes after T, until the next reset. */
  private static final int BINARY = 3;
  /** Left the bootloader with E; only a reset brings it back. */
  private static final int EXITED = 4;

  private final byte[] memory = new byte[48 * BANK_SIZE];
  private final StringBuilder output = new StringBuilder();
  private final StringBuilder line = new StringBuilder();
  private int mode = RESET;
  private boolean dtr;
  private int bank;
  private int address;
  private int zapBank;

  public TiniBoard() {
    Arrays.fill(memory, 0, 0x10 * BANK_SIZE, (byte) 0xFF);
    String image = System.getProperty("tini.image");
    if (image != null && new File(image).exists()) {
      try (InputStream in = new FileInputStream(image)) {
        in.readNBytes(memory, 0, memory.length);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public InputStream getInputStream() {
    return new InputStream() {
      public int available() {
        return pending();
      }

      public int read() {
        return take();
      }
    };
  }

  public OutputStream getOutputStream() {
    return new OutputStream() {
      public void write(int b) throws IOException {
        receive(b & 0xFF);
      }
    };
  }

  public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
  }

  public void setFlowControlMode(int flowControl) {
  }

  /** Raising DTR resets the board: it ends a binary transfer and drops output not yet read. */
  public synchronized void setDTR(boolean dtr) {
    if (dtr && !this.dtr) {
      mode = RESET;
      output.setLength(0);
      line.setLength(0);
    }
    this.dtr = dtr;
  }

  private synchronized int pending() {
    return output.length();
  }

  private synchronized int take() {
    if (output.length() == 0) {
      return -1;
    }
    char c = output.charAt(0);
    output.deleteCharAt(0);
    return c;
  }

  private synchronized void receive(int b) throws IOException {
    if (dtr) {
      return;
    }
    switch (mode) {
      case RESET:
        if (b == '\r') {
          output.append(BANNER);
          mode = COMMAND;
        }
        break;
      case BINARY:
        if (address < BANK_SIZE) {
          write(bank, address, b);
        } else if (address == BANK_SIZE) {
          output.append("*Err*\r\n");
        }
        address++;
        break;
      case CONFIRM:
        output.append((char) b).append("\r\n");
        if (b == 'Y' || b == 'y') {
          fill(zapBank, 0xFF, 0, BANK_SIZE - 1);
        }
        output.append('>');
        mode = COMMAND;
        break;
      case COMMAND:
        if (b != '\r') {
          output.append((char) b);
          line.append((char) b);
        } else {
          output.append("\r\n");
          execute(line.toString().trim());
          line.setLength(0);
        }
        break;
      default:
        break;
    }
  }

  /** Runs one command line; its arguments are hexadecimal. */
  private void execute(String command) throws IOException {
    String[] words = command.split("\\s+");
    int[] args = new int[words.length - 1];
    try {
      for (int i = 0; i < args.length; i++) {
        args[i] = Integer.parseInt(words[i + 1], 16);
      }
      switch (command.isEmpty() ? ' ' : Character.toUpperCase(command.charAt(0))) {
        case ' ':
          break;
        case 'B':
          bank = args[0];
          break;
        case 'C':
          output.append(hex(crc(args[0], args[1]), 4)).append("\r\n");
          break;
        case 'D':
          dump(args[0], args[1]);
          break;
        case 'F':
          fill(bank, args[0], args[1], args[2]);
          break;
        case 'T':
          address = args[2];
          mode = BINARY;
          return;
        case 'Z':
          zapBank = args[0];
          output.append("You sure? ");
          mode = CONFIRM;
          return;
        case 'E':
          save();
          mode = EXITED;
          return;
        default:
          output.append("*Err*\r\n");
      }
    } catch (RuntimeException e) {
      // a missing or malformed argument, or an address outside the bank
      output.append("*Err*\r\n");
    }
    output.append('>');
  }

  private int index(int bank, int address) {
    if (address < 0 || address >= BANK_SIZE) {
      throw new IndexOutOfBoundsException();
    }
    return bank * BANK_SIZE + address;
  }

  private void write(int bank, int address, int value) {
    int i = index(bank, address);
    if (bank < 0x20 || !"512".equals(System.getProperty("tini.ram"))) {
      memory[i] = (byte) value;
    }
  }

  private void fill(int bank, int value, int start, int end) {
    for (int a = start; a <= end; a++) {
      write(bank, a, value);
    }
  }

  /** CRC-16 (x^16+x^15+x^2+1, reflected, initial value 0) of start..end of the bank. */
  private int crc(int start, int end) {
    int crc = 0;
    for (int a = start; a <= end; a++) {
      crc ^= memory[index(bank, a)] & 0xFF;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
      }
    }
    return crc;
  }

  /** Prints start..end of the bank as Intel HEX data records of at most 16 bytes. */
  private void dump(int start, int end) {
    for (int a = start; a <= end; a += 16) {
      int n = Math.min(16, end - a + 1);
      int sum = n + (a >> 8) + (a & 0xFF);
      StringBuilder record = new StringBuilder(":").append(hex(n, 2)).append(hex(a, 4)).append("00");
      for (int i = 0; i < n; i++) {
        int b = memory[index(bank, a + i)] & 0xFF;
        sum += b;
        record.append(hex(b, 2));
      }
      output.append(record).append(hex(-sum & 0xFF, 2)).append("\r\n");
    }
  }

  private void save() throws IOException {
    String image = System.getProperty("tini.image");
    if (image != null) {
      try (OutputStream out = new FileOutputStream(image)) {
        out.write(memory);
      }
    }
  }

  private static String hex(int value, int digits) {
    return String.format("%0" + digits + "X", value);
  }
}
