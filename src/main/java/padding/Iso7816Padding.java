package padding;

public class Iso7816Padding {

    // writes 0x80 at offset and zeros after it; returns the number of padding bytes
    public int pad(byte[] data, int offset) {
        // offset must be below data.length. For example, length 16 with offset 13 writes 0x80 then
        // two zeros and returns 3.
        int paddingLength = data.length - offset;
        data[offset] = (byte) 0x80;
        for (int i = offset + 1; i < data.length; i++) {
            data[i] = 0;
        }
        return paddingLength;
    }
}
