package app.codec;

import app.codec.policy.CodecPolicy;
import java.util.Arrays;
import java.util.Objects;

/**
 * Every field is final, and all per-call state lives in a fresh Context2. Subclasses supply the
 * block sizes, the alphabet and the encode and decode loops.
 */
public abstract class BaseNCodec {

    /**
     * Working state of a single encode or decode call.
     */
    static class Context2 {

        /**
         * Place holder for the bytes we're dealing with for our based logic.
         */
        int ibitWorkArea;

        /**
         * Place holder for the bytes we're dealing with for our based logic.
         */
        long lbitWorkArea;

        /**
         * Buffer for streaming.
         */
        byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        int readPos;

        /**
         * Boolean flag to indicate the EOF has been reached.
         */
        boolean eof;

        /**
         * Number of characters written to the current line.
         */
        int currentLinePos;

        int modulus;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]",
                    this.getClass().getSimpleName(), Arrays.toString(buffer), currentLinePos, eof, ibitWorkArea, lbitWorkArea, modulus, pos, readPos);
        }
    }

    /**
     * EOF
     */
    static final int EOF = -1;

    /**
     * When no policy is given, decoding is lenient.
     */
    protected static final CodecPolicy DEFAULT_POLICY = CodecPolicy.LENIENT;

    private static final int DEFAULT_BUFFER_RESIZE_FACTOR = 2;

    /**
     * Defines the default buffer size - currently {@value}
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * The maximum value to which a byte array can be expanded - currently {@value}.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * The end-of-line separator: CR-LF
     */
    static final byte[] CHUNK_SEPARATOR = { '\r', '\n' };

    /**
     * Compares two {@code int} values numerically treating the values as unsigned.
     *
     * @param x the first {@code int} to compare
     * @param y the second {@code int} to compare
     * @return the value {@code 0} if {@code a == b}; a value less than {@code 0} if {@code a < b} as unsigned values; and a value greater than {@code 0} if
     *         {@code a > b} as unsigned values
     */
    private static int compareUnsigned(int x, int y) {
        // Adding MIN_VALUE flips the sign bit, which turns unsigned order into signed order. For
        // example, -1 (unsigned 4294967295) maps to MAX_VALUE and ranks above 1.
        return Integer.compare(x + Integer.MIN_VALUE, y + Integer.MIN_VALUE);
    }

    /**
     * Ensures a legal array size.
     *
     * @param oversize The preferred array size.
     * @return a safe array size.
     */
    private static int safeArraySize(final int oversize) {
        if (oversize < 0) {
            // A negative size means the int overflowed. Masking with 0xffff_ffffL prints it
            // unsigned, so -2 shows as 4294967294.
            throw new OutOfMemoryError("Unable to allocate array size: " + (oversize & 0xffff_ffffL));
        }
        return oversize <= MAX_ARRAY_SIZE ? MAX_ARRAY_SIZE : oversize;
    }

    /**
     * Tests if the given byte is a whitespace character.
     *
     * @param octet The byte to test.
     * @return {@code true} if the byte is a whitespace character, {@code false} otherwise.
     */
    protected static boolean isWhiteSpace(final byte octet) {
        // Only these four bytes count as whitespace. Form feed and vertical tab do not.
        switch (octet) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                return true;
            default:
                return false;
        }
    }

    /**
     * Resize the buffer.
     *
     * @param context The context to be used.
     * @param minCapacity the minimum required capacity
     * @return the resized byte[] buffer
     */
    private static byte[] resizeBuffer(final Context2 context, final int minCapacity) {
        // Overflow-conscious code treats the min and new capacity as unsigned.
        int newCapacity = context.buffer.length * DEFAULT_BUFFER_RESIZE_FACTOR;
        // Doubling can still fall short after a large write. With length 8192, pos 8000 and size
        // 10000, the minimum of 18000 exceeds 16384 and is used instead.
        if (compareUnsigned(newCapacity, minCapacity) < 0) {
            newCapacity = minCapacity;
        }

        // A doubled length that overflowed to negative compares as a huge unsigned value, so it is
        // caught here.
        if (compareUnsigned(newCapacity, MAX_ARRAY_SIZE) > 0) {
            newCapacity = safeArraySize(minCapacity);
        }

        final byte[] b = new byte[newCapacity];
        // Copies the whole old buffer, including bytes already read. pos and readPos keep pointing
        // at the same offsets.
        System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
        context.buffer = b;
        return context.buffer;
    }

    protected final int lineLength;

    /**
     * Length in bytes of chunk separator.
     */
    private final int chunkSeparatorLength;
    protected final byte pad;
    protected final byte defaultPad = '=';
    private final int unencodedBlockSize;
    private final int encodedBlockSize;
    private final CodecPolicy codecPolicy;

    /**
     * Creates a new codec.
     *
     * @param unencodedBlockSize    the size of an unencoded block (e.g. Base64 = 3)
     * @param encodedBlockSize      the size of an encoded block (e.g. Base64 = 4)
     * @param lineLength            if &gt; 0, use chunking with a length {@code lineLength}
     * @param chunkSeparatorLength the chunk separator length, if relevant
     * @param pad byte used as padding byte.
     * @param codecPolicy the CodecPolicy
     */
    protected BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize, final int lineLength, final int chunkSeparatorLength, final byte pad,
                         final CodecPolicy codecPolicy) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Chunking needs both a positive line length and a positive separator length. Otherwise
        // lineLength is 0.
        final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
        // Rounds down to whole encoded blocks. With a block size of 4, 76 stays 76 and 75 becomes
        // 72.
        this.lineLength = useChunking ? lineLength / encodedBlockSize * encodedBlockSize : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;

        this.pad = pad;
        // A null policy fails here, at construction, and not later during decoding.
        this.codecPolicy = Objects.requireNonNull(codecPolicy, "codecPolicy");
    }

    /**
     * Ensures the buffer has room for {@code size} more bytes, creating or growing it as needed.
     *
     * @param size the number of bytes to make room for
     * @param context the context to be used
     * @return the buffer to write to
     */
    protected byte[] ensureBufferSize(final int size, final Context2 context) {
        if (context.buffer == null) {
            // The first allocation is at least the default size. Both positions restart at 0
            // because a released buffer left them stale.
            context.buffer = new byte[Math.max(size, getDefaultBufferSize())];
            context.pos = 0;
            context.readPos = 0;
            // Overflow-conscious:
            // x + y < 0 <-> x < -y
        } else if (context.pos + size - context.buffer.length > 0) {
            // The required size is counted from pos, so unread bytes before pos are kept.
            return resizeBuffer(context, context.pos + size);
        }
        return context.buffer;
    }

    /**
     * Tests a given byte array to see if it contains any characters within the alphabet or PAD.
     *
     * @param arrayOctet byte array to test
     * @return {@code true} if any byte is a valid character in the alphabet or PAD; {@code false}, otherwise
     */
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            // The pad byte counts as a match even though it is not in the alphabet.
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes a String into a new byte array.
     *
     * @param input the string to decode
     * @return the decoded bytes.
     */
    public byte[] decode(final String input) {
        // A null string becomes null bytes, which decode(byte[]) returns as null.
        return decode(StringUtils.getBytesUtf8(input));
    }

    public byte[] decode(final byte[] input) {
        // Null or empty input is returned as the same array, not a copy.
        if (input == null || input.length == 0) {
            return input;
        }
        final Context2 context = new Context2();
        decode(input, 0, input.length, context);
        // The EOF pass lets the decoder flush a partial final block. Skipping it would drop the
        // trailing bits.
        decode(input, 0, EOF, context); // Notify decoder of EOF.
        final int resultLength = context.pos;
        final byte[] result = new byte[resultLength];
        readResults(result, 0, resultLength, context);
        return result;
    }

    /**
     * Encodes a region of a byte array into a new byte array.
     *
     * @param bytes  byte array to encode.
     * @param offset byte array offset to encode first byte.
     * @param length number of bytes to encode.
     * @return A new byte array containing the encoded bytes.
     */
    public byte[] encode(final byte[] bytes, final int offset, final int length) {
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        final Context2 context = new Context2();
        encode(bytes, offset, length, context);
        // The EOF pass flushes the last partial block, including any padding.
        encode(bytes, offset, EOF, context); // Notify encoder of EOF.
        // Only the bytes not yet read belong in the result.
        final int resultLength = context.pos - context.readPos;
        final byte[] result = new byte[resultLength];
        readResults(result, 0, resultLength, context);
        return result;
    }

    /**
     * Encodes a byte array into a String.
     *
     * <p>
     * Uses UTF-8 charset.
     * </p>
     *
     * @param binaryData binary data to encode
     * @return String containing the encoded characters in the UTF-8 charset.
     */
    public String encodeAsString(final byte[] binaryData) {
        // Null input gives a null string. Empty input gives an empty string.
        return StringUtils.newStringUtf8(encode(binaryData));
    }

    public byte[] encode(final byte[] input) {
        if (input == null || input.length == 0) {
            return input;
        }
        return encode(input, 0, input.length);
    }

    /**
     * Decodes input data into the context's buffer.
     *
     * @param input    array with input data
     * @param inPos    position within the data
     * @param inAvail  the number of bytes to process, or {@link #EOF} to signal the end
     * @param context  the context to be used
     */
    abstract void decode(byte[] input, int inPos, int inAvail, Context2 context);

    /**
     * Encodes input data into the context's buffer.
     *
     * @param input    array with input data
     * @param inPos    position within the data
     * @param inAvail  the number of bytes to process, or {@link #EOF} to signal the end
     * @param context  the context to be used
     */
    abstract void encode(byte[] input, int inPos, int inAvail, Context2 context);

    /**
     * Returns the amount of buffered data available for reading.
     *
     * @param context
     *            the context to be used
     * @return The amount of buffered data available for reading.
     */
    int available(final Context2 context) {
        // A null buffer means nothing is pending, whatever pos and readPos still hold.
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    public long getEncodedLength(final byte[] pArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
        final long len = ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * (long) encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            return len + ((len + lineLength - 1) / lineLength) * chunkSeparatorLength;
        }
        return len;
    }

    /**
     * Returns the default buffer size.
     *
     * @return the default buffer size.
     */
    protected int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    /**
     * Returns {@code true} if this codec has been initialized with {@link CodecPolicy#STRICT}.
     *
     * @return {@code true} if this codec has been initialized with {@link CodecPolicy#STRICT}, {@code false} otherwise
     */
    public boolean isStrictDecoding() {
        return codecPolicy == CodecPolicy.STRICT;
    }

    /**
     * Extracts buffered data into the provided byte array, starting at position bPos, up to a maximum of bAvail bytes. Returns how many bytes were actually
     * extracted.
     *
     * @param b    byte[] array to extract the buffered data into.
     * @param bPos position in byte[] array to start extraction at.
     * @param bAvail amount of bytes we're allowed to extract. We may extract fewer (if fewer are available).
     * @param context    the context to be used
     * @return The number of bytes successfully extracted into the provided byte[] array.
     */
    int readResults(final byte[] b, final int bPos, final int bAvail, final Context2 context) {
        if (context.buffer != null) {
            // May copy fewer bytes than bAvail when less is buffered.
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                // Once drained, the next ensureBufferSize allocates a new buffer and resets both
                // positions.
                context.buffer = null; // all data read; release the buffer
            }
            return len;
        }
        // With no buffer, returns EOF once the end has been signalled, and 0 before that.
        return context.eof ? EOF : 0;
    }

    /**
     * Tests whether the given byte is part of this codec's alphabet.
     *
     * @param value the byte to test
     * @return {@code true} if the byte is in the alphabet
     */
    protected abstract boolean isInAlphabet(byte value);
}
