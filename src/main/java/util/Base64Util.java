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
}
