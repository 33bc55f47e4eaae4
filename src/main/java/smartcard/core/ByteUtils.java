/*
 * Joins byte arrays end to end: one pass sums the lengths to size the result, and a second copies
 * each part at a running offset.
 */
package smartcard.core;

public abstract class ByteUtils {
    public static byte[] concat(byte[]... parts){
        int len = 0;

        for(byte[] p : parts){
            len += p.length;
        }

        byte[] result = new byte[len];
        int offset = 0;

        for(byte[] p : parts){
            System.arraycopy(p, 0, result, offset, p.length);
            offset += p.length;
        }
        return result;
    }
}
