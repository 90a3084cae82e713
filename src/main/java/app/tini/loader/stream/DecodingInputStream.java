/*
 * Passes every byte read from the wrapped stream through the Transform in stream order, rewriting
 * the caller's buffer in place.
 */
package app.tini.loader.stream;

import app.ui.comm.Transform;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream
  extends FilterInputStream
{
  private Transform cipher;
  private byte[] buffer = new byte[1];

  public DecodingInputStream(InputStream in, Transform cipher)
  {
    super(in);
    this.cipher = cipher;
  }

  public int read()
    throws IOException
  {
    int ch;
    // Loops past zero-length reads so that a single byte or -1 is always returned.
    do
      ch = read(this.buffer, 0, 1);
    while (ch == 0);
    if (ch == -1) return -1;
    return this.buffer[0] & 0xFF;
  }

  public int read(byte[] buffer, int offset, int count)
    throws IOException
  {
    int bytesInBuffer = super.read(buffer, offset, count);
    if (bytesInBuffer == -1) return -1;

    // Only the bytes actually read, offset to offset+bytesInBuffer, are transformed.
    int limit = offset + bytesInBuffer;
    for (int i = offset; i < limit; i++) {
      buffer[i] = ((byte)(this.cipher.transform(buffer[i]) & 0xFF));
    }

    return bytesInBuffer;
  }
}
