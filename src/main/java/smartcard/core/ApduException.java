/*
 * Signals card command failures and carries the status word. checkSuccess turns any response other
 * than 0x9000 into this exception, and the constructors that take no status word store 0x0000.
 */
package smartcard.core;

public class ApduException extends Exception{
    public final int sw;

    public ApduException(int sw, String message){
        // The status word is appended in decimal, so 0x6982 shows as "SW: 27010".
        super(message + " SW: " + sw);
        this.sw = sw;
    }

    // 0x9000 is the ISO 7816 "normal processing" status word
    public static ResponseApdu checkSuccess(ResponseApdu res, String context) throws ApduException{
        if(res.getSw() != 0x9000){
            throw new ApduException(res.getSw(), context);
        }

        return res;
    }

    public ApduException(String message){
        super(message);
        sw = 0x0000;
    }

    public ApduException(String message, Throwable cause){
        super(message, cause);
        sw = 0x0000;
    }
}
