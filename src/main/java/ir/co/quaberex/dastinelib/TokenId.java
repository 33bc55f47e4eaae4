package ir.co.quaberex.dastinelib;

import codec.HexUtil;

public class TokenId {
    private final String hexValue;

    public TokenId(byte[] fciData){

        String test = HexUtil.encode(fciData);
        byte[] discretionalData = TlvUtils.readTlvValue(fciData,0);
        byte[] inval = TlvUtils.readTlvValue(discretionalData,0);
        hexValue = HexUtil.encode(inval);
    }

    public String getHexValue(){
        return hexValue;
    }
}
