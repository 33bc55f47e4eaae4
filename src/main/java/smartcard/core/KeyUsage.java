/*
 * Lists key usage flags in a fixed order, each paired with a bit index from 0 to 8 that getBit
 * returns; the name strings repeat the constant names.
 */
package smartcard.core;

public enum KeyUsage {
    Digital_Signature("Digital_Signature", 0),
    Non_repudiation("Non_repudiation", 1),
    Key_encipherment("Key_encipherment", 2),
    Data_encipherment("Data_encipherment", 3),
    Key_agreement("Key_agreement", 4),
    Key_CertSign("Key_CertSign", 5),
    CRL_Sign("CRL_Sign", 6),
    Encipher_Only("Encipher_Only", 7),
    Decipher_Only("Decipher_Only", 8);

    private final String name;
    private final int bit;

    KeyUsage(String name, int bit) {
        this.name = name;
        this.bit = bit;
    }

    public int getBit() { return bit; }
}
