/*
 * Checked T=1 error raised when a received block's check code does not match its contents.
 */
package smartcard.t1;

public final class EdcException extends T1Exception {

    public EdcException(String s) {
        super(s);
    }
}
