/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; see README.
 * It lists one serial port, /dev/ttyS0, and the device behind it is the TINI board stand-in,
 * standin.TiniBoard, which keeps its memory while the program runs.
 */
package javax.comm;

import java.util.Collections;
import java.util.Enumeration;

import standin.TiniBoard;

/**
 * Names a port and hands out the open port to one owner at a time.
 */
public class CommPortIdentifier {

  public static final int PORT_SERIAL = 1;

  private static final CommPortIdentifier TTYS0 = new CommPortIdentifier("/dev/ttyS0");

  private static TiniBoard board;

  private final String name;

  private String owner;

  private CommPortIdentifier(String name) {
    this.name = name;
  }

  public static Enumeration getPortIdentifiers() {
    return Collections.enumeration(Collections.singletonList(TTYS0));
  }

  public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
    if (!TTYS0.name.equals(portName)) {
      throw new NoSuchPortException();
    }
    return TTYS0;
  }

  public String getName() {
    return name;
  }

  public int getPortType() {
    return PORT_SERIAL;
  }

  public synchronized boolean isCurrentlyOwned() {
    return owner != null;
  }

  public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
    if (owner != null) {
      throw new PortInUseException();
    }
    if (board == null) {
      board = new TiniBoard();
    }
    owner = appName;
    CommPort port = board;
    port.identifier = this;
    return port;
  }

  synchronized void release() {
    owner = null;
  }
}
