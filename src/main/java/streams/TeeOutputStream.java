/*
 * Fans every write, flush and close out to two streams, calling the first before the second with
 * identical arguments, so both receive the same bytes in the same order.
 */
package streams;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {

  private OutputStream firstStream;
  private OutputStream secondStream;

  public TeeOutputStream(OutputStream first, OutputStream second) {
    this.firstStream = first;
    this.secondStream = second;
  }

  @Override
  public void close() throws IOException {
    firstStream.close();
    secondStream.close();
  }

  @Override
  public void flush() throws IOException {
    firstStream.flush();
    secondStream.flush();
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    // The whole array goes to each stream's own write(byte[]) rather than through the ranged
    // write.
    firstStream.write(buffer);
    secondStream.write(buffer);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    firstStream.write(buffer, offset, length);
    secondStream.write(buffer, offset, length);
  }

  @Override
  public void write(int b) throws IOException {
    firstStream.write(b);
    secondStream.write(b);
  }

}
