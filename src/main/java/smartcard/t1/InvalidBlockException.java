/*
 * Checked T=1 error for a PCB that matches no block type; it carries no message.
 */
package smartcard.t1;

public final class InvalidBlockException extends T1Exception {

}
