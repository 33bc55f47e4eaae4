package exceptions;

/**
 * Thrown when the PIN window stayed open past the config's PIN timeout without a PIN.
 */
public class PinTimeoutException extends RuntimeException {
}
