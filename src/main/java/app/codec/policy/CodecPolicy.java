package app.codec.policy;

/**
 * Codec decoding policy for implementations that support strict and lenient modes.
 */
public enum CodecPolicy {

    /**
     * Strict decoding mode.
     */
    STRICT,
    /**
     * Lenient decoding mode.
     */
    LENIENT
}
