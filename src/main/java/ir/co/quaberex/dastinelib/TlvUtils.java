/*
 * Static helpers for TLV buffers with one-byte tags: read a length, copy out an element or its
 * value, find where the next element starts, and increment a big-endian counter.
 */
package ir.co.quaberex.dastinelib;

import java.util.Arrays;

public abstract class TlvUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static void incrementBytes(byte[] arr, int offset, int length) {
        if (length < 1) {
            return;
        }
        // Carry runs right to left: 0xFF bytes become 0, e.g. 00 FF becomes 01 00, and all-FF
        // wraps to zero.
        int pos = offset + length - 1;
        while (pos >= offset) {
            if (arr[pos] != -1) {
                arr[pos]++;
                break;
            } else {
                arr[pos] = 0;
                pos--;
            }
        }
    }

    static int readTlvLength(byte[] buf, int offset) {
        int ret;
        // 0x82 means two length bytes follow, 0x81 one, anything else is the length itself; the
        // short cast makes lengths over 0x7FFF negative.
        if (buf[offset] == (byte) 0x82) {
            ret = ((buf[offset + 1] & 0xff) << 8) | (buf[offset + 2] & 0xff);
        } else if (buf[offset] == (byte) 0x81) {
            ret = buf[offset + 1] & 0xff;
        } else {
            ret = buf[offset] & 0xff;
        }
        return (short) ret;
    }

    static byte[] readTlvBytes(byte[] data, int offset) {
        int length = readTagLength(data, offset);

        int off = 0;
        if (length < 0x80) {
            off = 2;
        } else if (length > 0x7f && length < 0x100) {
            off = 3;
        } else if (length > 0xff) {
            off = 4;
        }
        // Header size comes from the length value, e.g. 5A 03 11 22 33 gives length 3 and header
        // 2, and all five bytes are returned.
        return Arrays.copyOfRange(data, offset, offset + off + length);
    }

    static byte[] readTlvValue(byte[] data, int offset) {
        int length = readTagLength(data, offset);

        int off = 0;
        if (length < 0x80) {
            off = 2;
        } else if (length > 0x7f && length < 0x100) {
            off = 3;
        } else if (length > 0xff) {
            off = 4;
        }
        // Same header rule, but only the value is copied, e.g. 11 22 33 from 5A 03 11 22 33.
        return Arrays.copyOfRange(data, offset + off, offset + off + length);
    }

    static int skipTlv(byte[] buf, int offset) {
        int length = readTlvLength(buf, offset + 1);
        int lb = 0;
        if (length > 0x7f && length < 0x100) {
            lb = 1;
        } else if (length > 0xff) {
            lb = 2;
        }
        // Length 0x90 after an 0x81 byte at offset 0 gives 0 + 144 + 1 + 1 + 1 = 147.
        return offset + length + 1 + 1 + lb;
    }

    static int readTagLength(byte[] buf, int offset) {
        return readTlvLength(buf,offset+1);
    }
}
