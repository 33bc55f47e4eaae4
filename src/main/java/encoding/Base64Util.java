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
}
