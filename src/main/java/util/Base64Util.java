package util;

import java.util.Base64;

/**
 * Base64 of the pinned server keys.
 */
public class Base64Util {

    /**
     * Decodes Base64 text given as bytes; line breaks are skipped.
     */
    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
    /**
     * Encodes to Base64 bytes, in lines of 76 characters when chunked.
     */
    public static byte[] encodeBase64(byte[] data, boolean chunked) {
        return (chunked ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
    }
}
