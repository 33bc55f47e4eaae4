package app.util;

import android.util.Base64;

/**
 * Base64 of the face image and of token payloads.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Encodes; chunked output breaks its lines every 76 characters, otherwise it is one line.
     */
    public static byte[] encode(byte[] data, boolean chunked) {
        return Base64.encode(data, chunked ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    /**
     * Decodes text in the standard or the URL-safe alphabet, with or without padding.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }
}
