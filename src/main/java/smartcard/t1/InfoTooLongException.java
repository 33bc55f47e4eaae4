/*
 * Unchecked error for an info field longer than 254 bytes when a block is built.
 */
package smartcard.t1;

public final class InfoTooLongException extends RuntimeException {

    public InfoTooLongException(String m) {
        super(m);
    }
}
