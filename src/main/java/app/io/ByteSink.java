/*
 * Declares two operations: write an offset-and-length byte slice, and produce a byte array.
 */
package app.io;

public interface ByteSink {

    void write(byte[] bytes, int offset, int length);

    byte[] toByteArray();

}
