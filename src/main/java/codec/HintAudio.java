package codec;

import android.util.Base64;

/**
 * The Base64 codec of the module: card files and the config's DedicatedConfig travel as Base64
 * text.
 */
public final class HintAudio {

    private HintAudio() {
    }

    /**
     * Base64 text (line breaks allowed) to bytes.
     */
    public static byte[] decode(String text) {
        // Bad Base64 throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Bytes to their Base64 text, as bytes.
     */
    public static byte[] unpack(byte[] data) {
        // The same text as encode, held as ASCII bytes, with no line breaks.
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * Bytes to their Base64 text, on one line.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
