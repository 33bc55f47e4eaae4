/*
 * Checked T=1 error for a received block whose size disagrees with its length byte.
 */
package smartcard.t1;

public final class LengthException extends T1Exception {

    public LengthException(String s) {
        super(s);
    }
}
