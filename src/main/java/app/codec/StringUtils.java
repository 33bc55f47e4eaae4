package app.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Converts String to and from bytes using UTF-8.
 */
public abstract class StringUtils {

    /**
     * Encodes the given string into a sequence of bytes using the given charset, storing the result into a new byte[].
     *
     * @param string  the String to encode, may be {@code null}.
     * @param charset The {@link Charset}.
     * @return encoded bytes, or {@code null} if the input string was {@code null}.
     */
    private static byte[] getBytes(final String string, final Charset charset) {
        // A null string passes through as null instead of throwing.
        if (string == null) {
            return null;
        }
        // Characters the charset cannot map are replaced rather than rejected, so this never
        // throws for bad content.
        return string.getBytes(charset);
    }

    /**
     * Encodes the given string into a sequence of bytes using the UTF-8 charset, storing the result into a new byte[].
     *
     * @param string The String to encode, may be {@code null}
     * @return encoded bytes, or {@code null} if the input string was {@code null}
     */
    public static byte[] getBytesUtf8(final String string) {
        // Uses the StandardCharsets constant, so no charset lookup by name and no checked encoding
        // exception are involved.
        return getBytes(string, StandardCharsets.UTF_8);
    }

    /**
     * Constructs a new {@code String} by decoding the specified array of bytes using the given charset.
     *
     * @param bytes   The bytes to be decoded into characters.
     * @param charset The {@link Charset} to decode with.
     * @return A new {@code String} decoded from the specified array of bytes using the given charset, or {@code null} if the input byte array was
     *         {@code null}.
     */
    private static String newString(final byte[] bytes, final Charset charset) {
        // Malformed byte sequences become replacement characters instead of raising an error.
        return bytes == null ? null : new String(bytes, charset);
    }

    /**
     * Constructs a new {@code String} by decoding the specified array of bytes using the UTF-8 charset.
     *
     * @param bytes The byte array to read from.
     * @return A new {@code String} decoded from the specified array of bytes using the UTF-8 charset, or {@code null} if input was {@code null}.
     */
    public static String newStringUtf8(final byte[] bytes) {
        return newString(bytes, StandardCharsets.UTF_8);
    }
}
