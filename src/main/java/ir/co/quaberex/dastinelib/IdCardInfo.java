package ir.co.quaberex.dastinelib;

import java.nio.charset.StandardCharsets;

/**
 * The card data file read with the PIN: an outer TLV whose fields are TLVs in turn, the holder's
 * first name first (compare CardInfo).
 */
public class IdCardInfo {

    private final String firstName;

    public IdCardInfo(byte[] cardData) {
        // These are the fields inside the outer TLV's value.
        byte[] fields = TlvUtils.readTlvValue(cardData, 0);
        // The first inner field, read as UTF-8; the other fields are not kept.
        firstName = new String(TlvUtils.readTlvValue(fields, 0), StandardCharsets.UTF_8);
    }

    public String getFirstName() {
        return firstName;
    }
}
