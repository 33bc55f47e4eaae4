/*
 * Turns a token's stored static keys into secure channel session keys for SCP01, SCP02 or SCP03.
 * transmit optionally diversifies the static keys with VISA2 or EMV data taken from initData. It
 * then dispatches on the version number to a derivation that mixes in the challenges or sequence
 * counter passed as initParams. Each derivation builds and returns a new SessionKeys. Reader index
 * and card state are read straight from the stored keys.
 */
package ir.co.quaberex.dastinelib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import smartcard.core.ApduException;
import smartcard.core.ByteUtils;
import smartcard.core.ScpKeySet;
import smartcard.core.TokenSession;

public class ScpSessionKeys implements TokenSession {

    private final SessionKeys keys;
    /**
     * Selects the diversification applied in transmit; NONE skips it.
     */
    final SessionKeys.DiversificationType diversification;

    private ScpSessionKeys(SessionKeys keys, SessionKeys.DiversificationType diversification) {
        this.keys = keys;
        this.diversification = diversification;
    }

    public static byte[] diversifyVisa2(byte[] select, ScpKeySet ks) {
        // Layout for select s and key byte k is s[0..1], s[4..7], F0, k, then s[0..1], s[4..7],
        // 0F, k. This gives two 8-byte halves that differ only in the F0 and 0F markers; select
        // needs at least 8 bytes.
        byte[] diversificationData = new byte[16];
        System.arraycopy(select,0,diversificationData,0,2);
        System.arraycopy(select,4,diversificationData,2,4);
        diversificationData[6] = (byte) 0xf0;
        diversificationData[7] = ks.getByteValue();
        System.arraycopy(select,0,diversificationData,8,2);
        System.arraycopy(select,4,diversificationData,10,4);
        diversificationData[14] = (byte) 0x0f;
        diversificationData[15] = ks.getByteValue();
        return diversificationData;
    }

    private SessionKeys deriveScp01Keys(SessionKeys sessionKeys, byte[] hostChallenge, byte[] cardChallenge)
    {
        SessionKeys ret = new SessionKeys();

        int entryCount = 0;

        // SCP01 data is card[4..7] | host[0..3] | card[0..3] | host[4..7], exactly one 16-byte
        // 3DES input, so both challenges need at least 8 bytes.
        byte[] derivationData = new byte[16];

        System.arraycopy(cardChallenge, 4, derivationData, entryCount, 4);
        entryCount += 4;

        System.arraycopy(hostChallenge, 0, derivationData, entryCount, 4);
        entryCount += 4;

        System.arraycopy(cardChallenge, 0, derivationData, entryCount, 4);
        entryCount += 4;

        System.arraycopy(hostChallenge, 4, derivationData, entryCount, 4);
        entryCount += 4;

        try {

        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

            // Every key set except RMAC gets a session key by 3DES-ECB encrypting the same
            // derivation data under its own static key.
            for (ScpKeySet ks : ScpKeySet.values()) {
                if (ks != ScpKeySet.RMAC) {
                    cipher.init(Cipher.ENCRYPT_MODE, sessionKeys.getKey(ks));
                    ret.putEntry(ks, new SessionKeys.KeyEntry(cipher.doFinal(derivationData), SessionKeys.KeyEntry.KeyAlgorithm.DES3));
                }
            }
            // KEK is put again with the static entry, so the static KEK is the last entry stored
            // for KEK.
            ret.putEntry(ScpKeySet.KEK, sessionKeys.getEntry(ScpKeySet.KEK));
            return ret;
        } catch (NoSuchAlgorithmException|NoSuchPaddingException e) {
            // A missing cipher is reported as IllegalStateException, a bad key or block as a plain
            // RuntimeException.
            throw new IllegalStateException("Session keys calculation failed.", e);
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("Session keys calculation failed.", e);
        }
    }

    /*
    * Derives the MAC, ENC and RMAC session keys; the KEK is copied unchanged.
    * */
    private SessionKeys deriveScp03Keys(SessionKeys sessionKeys, byte[] hostChallenge, byte[] cardChallenge) {
        SessionKeys ret = new SessionKeys();

        // Context is the host challenge followed by the card challenge.
        byte[] context = ByteUtils.concat(hostChallenge, cardChallenge);

        ret.putEntry(ScpKeySet.MAC, new SessionKeys.KeyEntry(KeyDerivation.deriveSessionKey(sessionKeys.getEntry(ScpKeySet.MAC), (byte) 0x06, context, 128), SessionKeys.KeyEntry.KeyAlgorithm.AES));
        ret.putEntry(ScpKeySet.ENC, new SessionKeys.KeyEntry(KeyDerivation.deriveSessionKey(sessionKeys.getEntry(ScpKeySet.ENC), (byte) 0x04, context, 128), SessionKeys.KeyEntry.KeyAlgorithm.AES));

        // RMAC is derived from the static MAC key with its own constant, not from a stored RMAC
        // entry.
        ret.putEntry(ScpKeySet.RMAC, new SessionKeys.KeyEntry(KeyDerivation.deriveSessionKey(sessionKeys.getEntry(ScpKeySet.MAC), (byte) 0x07, context, 128), SessionKeys.KeyEntry.KeyAlgorithm.AES));

        ret.putEntry(ScpKeySet.KEK, sessionKeys.getEntry(ScpKeySet.KEK));

        return ret;
    }

    private SessionKeys deriveScp02Keys(SessionKeys sessionKeys, byte[] sequence, boolean wasExplicitlyInitialized) {
        SessionKeys ret = new SessionKeys();

        try {
            Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding");

            byte[] derivationData = new byte[16];
            // Bytes 2 and 3 carry the two-byte sequence counter, bytes 0 and 1 take the constant
            // for the key being derived, and the rest stays zero.
            System.arraycopy(sequence, 0, derivationData, 2, 2);

            //DES3 and CBC

            //mac session key
            System.arraycopy(new byte[] { 0x01, 0x01 }, 0, derivationData, 0, 2);
            // 3DES-CBC with KeyDerivation.defaultIv over 16 bytes yields a 16-byte key.
            desCipher.init(Cipher.ENCRYPT_MODE, sessionKeys.getKey(ScpKeySet.MAC), KeyDerivation.defaultIv);
            ret.putEntry(ScpKeySet.MAC, new SessionKeys.KeyEntry(desCipher.doFinal(derivationData), SessionKeys.KeyEntry.KeyAlgorithm.DES3));
            if (wasExplicitlyInitialized) {
                // With explicit initialization the counter is bumped before the RMAC derivation,
                // e.g. 00 FF becomes 01 00.
                TlvUtils.incrementBytes(derivationData, 2, 2);
            }

            //rmac session key
            System.arraycopy(new byte[] { 0x01, 0x02 }, 0, derivationData, 0, 2);
            // RMAC uses the static MAC key, like the MAC session key.
            desCipher.init(Cipher.ENCRYPT_MODE, sessionKeys.getKey(ScpKeySet.MAC), KeyDerivation.defaultIv);
            ret.putEntry(ScpKeySet.RMAC, new SessionKeys.KeyEntry(desCipher.doFinal(derivationData), SessionKeys.KeyEntry.KeyAlgorithm.DES3));

            //enc session key
            System.arraycopy(new byte[] {}, 0, derivationData, 0, 2);
            desCipher.init(Cipher.ENCRYPT_MODE, sessionKeys.getKey(ScpKeySet.ENC), KeyDerivation.defaultIv);
            ret.putEntry(ScpKeySet.ENC, new SessionKeys.KeyEntry(desCipher.doFinal(derivationData), SessionKeys.KeyEntry.KeyAlgorithm.DES3));

            //kek session key
            System.arraycopy(new byte[] {}, 0, derivationData, 0, 2);
            desCipher.init(Cipher.ENCRYPT_MODE, sessionKeys.getKey(ScpKeySet.KEK), KeyDerivation.defaultIv);
            ret.putEntry(ScpKeySet.KEK, new SessionKeys.KeyEntry(desCipher.doFinal(derivationData), SessionKeys.KeyEntry.KeyAlgorithm.DES3));

            return ret;
        } catch (NoSuchAlgorithmException|NoSuchPaddingException e) {
            throw new IllegalStateException("Session keys calculation failed.", e);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("Session keys calculation failed.", e);
        }
    }

    /**
     * Performs the diversification of a master key.
     *
     * @param inputKeys
     *            input keys for diversification
     * @param select
     *            input data for diversification
     * @param diversificationType
     *            specifies what kind of diversification shall be performed
     * @param scpVersion
     *            specifies the scp version
     * @return the derived keys
     */
    public static SessionKeys diversifyKeys(SessionKeys inputKeys, byte[] select, SessionKeys.DiversificationType diversificationType, int scpVersion) throws ApduException {
        try {
            SessionKeys ret = new SessionKeys();

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // RMAC is skipped, so the returned set holds no RMAC entry.
            for (ScpKeySet ks : ScpKeySet.values()) {
                if (ks != ScpKeySet.RMAC) {
                    byte[] diversificationData = null;

                    if (diversificationType == SessionKeys.DiversificationType.VISA2) {
                        diversificationData = diversifyVisa2(select, ks);
                    } else if (diversificationType == SessionKeys.DiversificationType.EMV) {
                        diversificationData = diversifyEmv(select, ks);
                    }
                    cipher.init(Cipher.ENCRYPT_MODE, inputKeys.getEntry(ks).toKey(SessionKeys.KeyEntry.KeyAlgorithm.DES3));
                    byte[] divResultData = cipher.doFinal(diversificationData);
                    // The 16-byte result is tagged AES for SCP03 and 3DES for other versions; the
                    // master key itself is always treated as 3DES.
                    ret.putEntry(ks, new SessionKeys.KeyEntry(divResultData, scpVersion == 3 ? SessionKeys.KeyEntry.KeyAlgorithm.AES : SessionKeys.KeyEntry.KeyAlgorithm.DES3));
                }
            }
            return ret;
        } catch (BadPaddingException|InvalidKeyException|IllegalBlockSizeException e) {
            // Failures on the key or data surface as ApduException, a missing algorithm as
            // RuntimeException.
            throw new ApduException("Diversification failed.", e);
        } catch (NoSuchAlgorithmException|NoSuchPaddingException e) {
            throw new RuntimeException("Diversification failed.", e);
        }
    }

    public static byte[] diversifyEmv(byte[] select, ScpKeySet ks) {
        // Layout for select s and key byte k is s[4..9], F0, k, s[4..9], 0F, k; select needs at
        // least 10 bytes.
        byte[] diversificationData = new byte[16];
        System.arraycopy(select, 4, diversificationData, 0, 6);
        diversificationData[6] = (byte) 0xf0;
        diversificationData[7] = ks.getByteValue();
        System.arraycopy(select, 4, diversificationData, 8, 6);
        diversificationData[14] = 0x0f;
        diversificationData[15] = ks.getByteValue();
        return diversificationData;
    }

    public static ScpSessionKeys create(SessionKeys keys) {
        // The constructor is private and this is the only factory, so instances get
        // diversification NONE and transmit uses the stored keys directly.
        return new ScpSessionKeys(keys, SessionKeys.DiversificationType.NONE) ;
    }

    @Override
    public int getReaderIndex() {
        return keys.getReaderIndex();
    }

    /**
     * initData only feeds diversification. initParams must be the host and card challenges for
     * SCP01 and SCP03, or the sequence counter for SCP02. A wrong count or any other version
     * raises IllegalArgumentException.
     */
    @Override
    public SessionKeys transmit(int scpVersion, byte[] initData, byte[]... initParams) throws ApduException {
        SessionKeys baseKeys = keys;

        if (diversification != SessionKeys.DiversificationType.NONE) {
            baseKeys = ScpSessionKeys.diversifyKeys(baseKeys, initData, diversification, scpVersion);
        }

        // calculate session keys
        SessionKeys sessionKeys;
        if (scpVersion == 1) {
            if (initParams.length != 2) {
                throw new IllegalArgumentException("SCP01 requires host challenge and card challenge");
            }
            sessionKeys = deriveScp01Keys(baseKeys, initParams[0], initParams[1]);
        } else if (scpVersion == 2) {
            if (initParams.length != 1) {
                throw new IllegalArgumentException("SCP02 requires sequence");
            }
            // SCP02 is derived here without the counter increment.
            sessionKeys = deriveScp02Keys(baseKeys, initParams[0], false);
        } else if (scpVersion == 3) {
            if (initParams.length != 2) {
                throw new IllegalArgumentException("SCP03 requires host challenge and card challenge");
            }
            sessionKeys = deriveScp03Keys(baseKeys, initParams[0], initParams[1]);
        } else {
            throw new IllegalArgumentException("Dont know how to handle: " + scpVersion);
        }
        return sessionKeys;
    }

    @Override
    public int getCardState() {
        return keys.getCardState();
    }
}
