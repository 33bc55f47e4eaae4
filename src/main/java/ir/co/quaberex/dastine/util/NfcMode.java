/*
 * Maps each NFC mode to a fixed integer code; the value 2 is unused.
 */
package ir.co.quaberex.dastine.util;

public enum  NfcMode {

    NFC_DISABLED(0),
    NFC_ON(1),
    NFC_OFF(3);

    public final int code;

    NfcMode(int code) {
        this.code = code;
    }

}
