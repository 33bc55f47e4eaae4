/*
 * Takes the value of the outer TLV in the card data, then the value of the first TLV inside it,
 * and keeps that as lowercase hex.
 */
package ir.co.quaberex.dastinelib;

import org.bouncycastle.util.encoders.Hex;

public class TokenId {
    private final String hexValue;

    public TokenId(byte[] fciData){

        String test = Hex.toHexString(fciData);
        byte[] discretionalData = TlvUtils.readTlvValue(fciData,0);
        byte[] inval = TlvUtils.readTlvValue(discretionalData,0);
        hexValue = Hex.toHexString(inval);
    }

    public String getHexValue(){
        return hexValue;
    }
}
