/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; see README.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communications port.
 */
public abstract class CommPort {

  /** The identifier that opened this port; closing releases it. */
  CommPortIdentifier identifier;

  public abstract InputStream getInputStream() throws IOException;

  public abstract OutputStream getOutputStream() throws IOException;

  public void close() {
    identifier.release();
  }
}
