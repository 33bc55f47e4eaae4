package ir.co.quaberex.dastinelib;

import java.util.Arrays;

/**
 * Takes the face image out of the card's biometric record: the JPEG that the record carries after
 * its header, as Base64 text.
 */
public class FaceImage {

    private final byte[] record;

    public FaceImage(byte[] record) {
        this.record = record;
    }

    /*
    * The image starts at the JPEG start-of-image marker (FF D8 FF); a record without one is refused.
    * */
    public String convert() {
        // The bound keeps the three-byte check inside the array. The first marker found wins, and
        // records under three bytes go straight to the exception.
        for (int i = 0; i + 2 < record.length; i++) {
            if (record[i] == (byte) 0xFF && record[i + 1] == (byte) 0xD8 && record[i + 2] == (byte) 0xFF) {
                return Base64Encoder.encode(Arrays.copyOfRange(record, i, record.length));
            }
        }
        throw new IllegalArgumentException("No image in the face record");
    }
}
