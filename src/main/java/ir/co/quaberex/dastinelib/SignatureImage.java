package ir.co.quaberex.dastinelib;

/**
 * The holder's signature image from the card: the value of the file's outer TLV.
 */
public class SignatureImage {

    private final byte[] image;

    public SignatureImage(byte[] fileData) {
        image = TlvUtils.readTlvValue(fileData, 0);
    }

    public String getImage() {
        return Base64Encoder.encode(image);
    }
}
