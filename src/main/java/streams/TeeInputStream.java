/*
 * Reading through this stream also copies each byte returned to the sink, in the order it was
 * read, so the sink ends up holding exactly what callers consumed; closing closes the source
 * first, then the sink.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// An InputStream which duplicates all its inputs into an OutputStream.
public class TeeInputStream extends InputStream {

  private InputStream source;
  private OutputStream sink;

  public TeeInputStream(InputStream source, OutputStream sink) {
    this.source = source;
    this.sink = sink;
  }

  @Override
  public void close() throws IOException {
    source.close();
    sink.close();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    // Delegating to the ranged read keeps the copy-to-sink logic in one place.
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int c = source.read(buffer, offset, length);
    // End of stream (-1) and empty reads (0) write nothing to the sink.
    if (c > 0) {
      sink.write(buffer, offset, c);
    }
    return c;
  }

  @Override
  public int read() throws IOException {
    int b = source.read();
    if (b >= 0) {
      sink.write(b);
    }
    return b;
  }

}
