package encoding;

import android.util.Base64;

/**
 * Base64 for callers that hold the text as bytes.
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static byte[] decode(byte[] text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Base64 text to bytes; the URL-safe letters of a JWT part ('-', '_') and missing padding
     * are taken too.
     */
    public static byte[] decode(String text) {
        // Maps the URL-safe letters to standard ones, so 'ab-_' becomes 'ab+/'; a null text
        // throws.
        return Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }

    /**
     * Bytes to Base64 text as bytes; chunked breaks the lines at 76 characters.
     */
    public static byte[] encode(byte[] data, boolean chunked) {
        // DEFAULT also ends the text with a line break.
        return Base64.encode(data, chunked ? Base64.DEFAULT : Base64.NO_WRAP);
    }
}
