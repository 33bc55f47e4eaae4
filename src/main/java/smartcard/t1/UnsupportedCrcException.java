/*
 * Unchecked error thrown when a block is set to CRC checking; only code in this package can
 * construct it.
 */
package smartcard.t1;

public final class UnsupportedCrcException extends RuntimeException {

    UnsupportedCrcException(String m) {
        super(m);
    }
}
