/*
 * Parses card response data by unwrapping the outer TLV at offset 0 and then walking the first
 * five TLVs inside that value. Each of those TLVs is kept as a UTF-8 string field. Each field's
 * start is found by chaining skipTlv from offset 0, so the inner value must hold five well-formed
 * TLVs with one-byte tags.
 */
package ir.co.quaberex.dastinelib;

import java.nio.charset.StandardCharsets;

public class CardInfo {

    byte[] tagOne = {1};
    byte[] tagTwo = {2};
    byte[] tagFour = {4};
    byte[] tagFive = {5};
    byte[] tagSix = {6};

    byte[] tagS = {83};
    byte[] endMarker = {-2,0};

    private final String fieldOne;
    private final String fieldTwo;
    private final String fieldThree;
    private final String fieldFour;
    private final String fieldFive;

    public CardInfo(byte[] fciData){

        byte[] issuerDiscretion = TlvUtils.readTlvValue(fciData,0);
        // readTlvBytes returns the whole element, tag and length bytes included, so each string
        // also carries those header bytes, not just the value.
        fieldOne = new String(TlvUtils.readTlvBytes(issuerDiscretion,0), StandardCharsets.UTF_8);
        fieldTwo = new String(TlvUtils.readTlvBytes(issuerDiscretion, TlvUtils.skipTlv(issuerDiscretion,0)), StandardCharsets.UTF_8);
        fieldThree = new String(TlvUtils.readTlvBytes(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,0))), StandardCharsets.UTF_8);
        fieldFour = new String(TlvUtils.readTlvBytes(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,0)))), StandardCharsets.UTF_8);
        fieldFive = new String(TlvUtils.readTlvBytes(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,TlvUtils.skipTlv(issuerDiscretion,0))))), StandardCharsets.UTF_8);
    }

    public String getFieldOne(){
        return this.fieldOne;
    }
}
