/*
 * Key roles numbered 1 to 4, which getByteValue returns as single bytes.
 */
package smartcard.core;

public enum ScpKeySet {
    ENC(1),
    MAC(2),
    KEK(3),
    RMAC(4);

    private final int value;

    ScpKeySet(int value) {
        this.value = value;
    }

    public byte getByteValue() {
        return (byte) (value & 0xFF);
    }
}
