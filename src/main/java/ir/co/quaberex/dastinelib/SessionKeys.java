package ir.co.quaberex.dastinelib;

import java.security.Key;
import java.util.EnumMap;

import javax.crypto.spec.SecretKeySpec;

import smartcard.core.ScpKeySet;

/**
 * The secure channel keys of one card session, one entry per key set (ENC, MAC, KEK, RMAC), with
 * the reader slot and card state they belong to.
 */
public class SessionKeys {

    public enum DiversificationType {
        NONE, VISA2, EMV
    }

    private final EnumMap<ScpKeySet, KeyEntry> entries = new EnumMap<>(ScpKeySet.class);
    private int readerIndex;
    private int cardState;

    public void putEntry(ScpKeySet ks, KeyEntry entry) {
        entries.put(ks, entry);
    }

    public KeyEntry getEntry(ScpKeySet ks) {
        return entries.get(ks);
    }

    public Key getKey(ScpKeySet ks) {
        KeyEntry entry = entries.get(ks);
        return entry.toKey(entry.algorithm);
    }

    public int getReaderIndex() {
        return readerIndex;
    }

    public int getCardState() {
        return cardState;
    }

    public static class KeyEntry {

        public enum KeyAlgorithm {
            DES3, AES
        }

        final byte[] value;
        final KeyAlgorithm algorithm;

        public KeyEntry(byte[] value, KeyAlgorithm algorithm) {
            this.value = value.clone();
            this.algorithm = algorithm;
        }

        /*
        * A 16-byte DES3 key is used as K1 K2 K1, as the JCE wants 24 bytes.
        * */
        public Key toKey(KeyAlgorithm algorithm) {
            if (algorithm == KeyAlgorithm.AES) {
                return new SecretKeySpec(value, "AES");
            }
            byte[] des3 = new byte[24];
            System.arraycopy(value, 0, des3, 0, 16);
            System.arraycopy(value, 0, des3, 16, 8);
            return new SecretKeySpec(des3, "DESede");
        }
    }
}
