/*
 * Static helpers for blocking stream I/O: readFully fills an entire array by delegating to
 * readFullRange, copy moves a stream into another in chunks of bufferSize bytes, and readAll
 * gathers a stream into a byte array by copying it into an in-memory buffer. None of them closes
 * the streams they are given.
 */
package streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Streams {

  private static int bufferSize = 512;

  public static int readFully(InputStream inputStream, byte[] buffer)
      throws IOException {
    return readFullRange(inputStream, buffer, 0, buffer.length);
  }

  // Reads until maxLength bytes were read or the stream ends; returns the count read.
  public static int readFullRange(
      InputStream inputStream,
      byte[] buffer,
      int offset,
      int maxLength)
      throws IOException {
    int pos = 0;

    while (pos < maxLength) {
      int read = inputStream.read(buffer, offset + pos, maxLength - pos);
      // A negative count marks end of stream, so the returned total can be below maxLength, for
      // example 300 when a 300-byte stream is read with maxLength 512.
      if (read < 0) {
        break;
      }
      pos += read;
    }

    return pos;
  }

  public static void copy(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buf = new byte[bufferSize];
    while (true) {
      int read =
          inputStream.read(buf, 0, bufferSize);
      if (read < 0) {
        break;
      }
      // Only the bytes actually read are written, because the final chunk can be shorter than the
      // buffer.
      outputStream.write(buf, 0, read);
    }
  }

  public static byte[] readAll(InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    copy(inputStream, baos);
    return baos.toByteArray();
  }

}
