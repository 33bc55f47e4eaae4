/*
 * Immutable wrapper for a card response, which is payload bytes followed by the two status bytes
 * SW1 and SW2. The constructor, getBytes and getPayload all work on copies, so callers cannot
 * reach the stored array. The accessors read the array from its end, and the constructor's length
 * check makes sure both status bytes exist.
 */
package smartcard.core;

import java.io.Serializable;
import java.util.Arrays;

public final class ResponseApdu implements Serializable {
    private byte[] data;

    public ResponseApdu(byte[] apdu){
        // Cloning the input means later edits to the caller's array cannot change this response.
        apdu = apdu.clone();

        checkLength(apdu);
        this.data = apdu;
    }

    private static void checkLength(byte[] apdu){
        if(apdu.length < 2)
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
    }

    public byte[] getBytes(){
        return data.clone();
    }

    public byte[] getPayload(){
        byte[] apdu = data;
        // Takes everything except the last two bytes, so a bare 2-byte status response gives an
        // empty array.
        byte[] result = new byte[apdu.length - 2];

        System.arraycopy(apdu, 0, result, 0, result.length);

        return result;
    }

    public int getSw(){
        // SW1 is the high byte, so trailing bytes 0x6A 0x82 give 0x6A82.
        return getSw1() << 8 | getSw2();
    }

    public int getSw2(){
        byte[] apdu = data;
        return apdu[apdu.length - 1] & 255;
    }

    public int getSw1(){
        byte[] apdu = data;
        return apdu[apdu.length - 2] & 255;
    }

    public boolean equals(Object obj){
        if(this == obj)
            return true;
        else if(!(obj instanceof ResponseApdu))
            return false;

        ResponseApdu other = (ResponseApdu) obj;
        return Arrays.equals(this.data, other.data);
    }

    public int hashCode(){
        return Arrays.hashCode(this.data);
    }

    public String toString(){
        byte[] apdu = data;
        int sw = getSw();

        return "ResponseAPDU: " + apdu.length + " bytes, SW=" + Integer.toHexString(sw);
    }
}
