/*
 * Checked T=1 error raised when an outgoing payload exceeds the maximum block length.
 */
package smartcard.t1;

public final class BlockTooLongException extends T1Exception {

    public BlockTooLongException(String m) {
        super(m);
    }

}
