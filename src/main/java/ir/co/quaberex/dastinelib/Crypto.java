package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import prirobex.CertProvider;
import prirobex.X509Certificate2;

import reader.ccid.CcidReader;
import reader.ccid.UsbCcidReader;

import smartcard.atr.CardException;
import smartcard.core.ErrorCode;
import smartcard.core.KeyUsage;
import smartcard.core.ResponseApdu;

/**
 * The national ID card through its reader (USB CCID, T=1): the card's certificates, signing and
 * deciphering with the card's key after its PIN, the card's data files, its PIN and PUK, and the
 * reader's insert and remove events. Every card answer that is not a success comes back as the
 * decimal text of an ErrorCode; a wrong PIN gives E_NOT_AUTHENTICATED_RETRY_n with n tries left.
 */
public class Crypto {

    /* File identifiers of the card's elementary files under the master file. */
    static final int EF_CERTIFICATE = 0x0101;
    static final int EF_PRINTED_DATA = 0x0201;
    static final int EF_EXTENDED_PRINTED_DATA = 0x0202;
    static final int EF_VALIDATION_DATA = 0x0203;
    static final int EF_CARD_DATA = 0x0204;
    static final int EF_FACE_IMAGE = 0x0301;
    static final int EF_FINGERPRINT_IMAGE = 0x0302;
    static final int EF_SIGNATURE_IMAGE = 0x0303;
    static final int EF_CUSTOM_FIELD = 0x0400;

    /* One READ BINARY asks for at most this many bytes, so a reply fits one T=1 block. */
    private static final int READ_CHUNK = 0xE0;
    /* PIN and PUK travel padded with FF to this length. */
    private static final int PIN_LENGTH = 8;

    private final Context context;
    /**
     * Every getter below hands out this one instance.
     */
    private final ReaderManager readerManager = new ReaderManager();

    /**
     * Null when no card is ready; every command then fails with E_TOKEN_NOT_AVAILABLE.
     */
    private CcidReader reader;
    /**
     * An empty list means the certificates have not been read yet. It is emptied whenever the
     * reader changes, so one card's certificates never outlive it.
     */
    private List<X509Certificate2> certificates = new ArrayList<>();
    /**
     * Always one of the cached certificates, and cleared together with them.
     */
    private X509Certificate2 selected;
    private Handler insertHandler;
    private Handler removeHandler;

    /**
     * seed and keyVersion name the card's secure messaging keys; the commands below go to the card
     * in plain, so they are not used.
     */
    public Crypto(Context context, String seed, Integer keyVersion) {
        this.context = context;
    }

    //region reader

    /**
     * Takes the reader intents: a reader attached (USB) or a card tapped (NFC) opens the reader and
     * powers the card on; a reader detached closes it. Returns whether a card is ready.
     */
    public class ReaderManager {
        public boolean handleIntent(Intent intent) {
            // With no intent, the current state is reported and nothing changes.
            if (intent == null) {
                return reader != null;
            }
            // The reader is dropped before the remove handler gets message 2, so the handler
            // already sees no card.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                release();
                notify(removeHandler, 2);
                return false;
            }
            // Null means this intent opened no reader; the current reader, if any, stays.
            CcidReader opened = UsbCcidReader.open(context, intent);
            if (opened == null) {
                return reader != null;
            }
            try {
                // T=0 and T=1 are offered; the card's ATR decides.
                if (opened.negotiate((byte) 0x03) == null) {
                    return false;
                }
            } catch (CardException e) {
                e.printStackTrace();
                // The insert handler gets 3 for a failed power-on and 1 for a ready card.
                notify(insertHandler, 3);
                return false;
            }
            reader = opened;
            certificates = new ArrayList<>();
            selected = null;
            notify(insertHandler, 1);
            return true;
        }

        /**
         * With no handler registered, the event is dropped.
         */
        private void notify(Handler handler, int what) {
            if (handler != null) {
                handler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * The four getters are aliases that return the same manager.
     */
    public ReaderManager getIntentHandler() {
        return readerManager;
    }

    public ReaderManager getReaderManager() {
        return readerManager;
    }

    public ReaderManager getNfcReader() {
        return readerManager;
    }

    public ReaderManager getNfcHandler() {
        return readerManager;
    }

    /**
     * Only one handler is kept; a second registration is refused and the first one stays.
     */
    public String registerInsertEvent(Handler handler) {
        if (insertHandler != null) {
            return ErrorCode.E_EVENT_ALREADY_SET.toString();
        }
        insertHandler = handler;
        return ErrorCode.SUCCESSFUL.toString();
    }

    public String registerRemoveEvent(Handler handler) {
        if (removeHandler != null) {
            return ErrorCode.E_EVENT_ALREADY_SET.toString();
        }
        removeHandler = handler;
        return ErrorCode.SUCCESSFUL.toString();
    }

    /*
    * Powers the card on again, which drops its PIN state, and forgets the selection.
    * */
    public String reset() {
        // The selection and cache are cleared even when there is no reader.
        selected = null;
        certificates = new ArrayList<>();
        if (reader == null) {
            return ErrorCode.E_TOKEN_NOT_AVAILABLE.toString();
        }
        try {
            reader.negotiate((byte) 0x03);
            return ErrorCode.SUCCESSFUL.toString();
        } catch (CardException e) {
            return ErrorCode.E_UNKNOWN.toString();
        }
    }

    /**
     * The remove handler is not notified from here.
     */
    public void release() {
        reader = null;
        selected = null;
        certificates = new ArrayList<>();
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return ErrorCode.E_UNKNOWN.toString();
        }
    }

    //endregion

    //region card commands

    /* A card that answered something other than 9000, or no card. */
    static class CardError extends Exception {
        final String code;

        CardError(ErrorCode code) {
            this(code.toString());
        }

        CardError(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Any transport failure is reported like a missing card.
     */
    private ResponseApdu transmit(byte[] command) throws CardError {
        if (reader == null) {
            throw new CardError(ErrorCode.E_TOKEN_NOT_AVAILABLE);
        }
        try {
            return new ResponseApdu(reader.transmitApdu(command));
        } catch (CardException e) {
            throw new CardError(ErrorCode.E_TOKEN_NOT_AVAILABLE);
        }
    }

    /**
     * Class byte 00. Data up to 255 bytes uses short Lc. Longer data uses the extended form 00
     * Lc-high Lc-low; for example, 300 bytes gives 00 01 2C. Le is 00 (short form) or 00 00
     * (extended form). The card is asked for all it has.
     */
    private static byte[] command(int ins, int p1, int p2, byte[] data, boolean expectData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null) {
            if (data.length > 0xFF) {
                out.write(0x00);
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (expectData) {
            if (data != null && data.length > 0xFF) {
                out.write(0x00);
            }
            out.write(0x00);
        }
        return out.toByteArray();
    }

    /* The FCI of the master file. */
    private byte[] selectMasterFile() throws CardError {
        // SELECT by file id 3F00 with P2 00 returns the FCI, so Le is sent.
        ResponseApdu res = transmit(command(0xA4, 0x00, 0x00, new byte[]{0x3F, 0x00}, true));
        if (res.getSw() != 0x9000) {
            throw new CardError(ErrorCode.E_UNKNOWN);
        }
        return res.getPayload();
    }

    /* The whole content of an elementary file, null when the card has no such file. */
    private byte[] readFile(int fid) throws CardError {
        // P1 02 selects an elementary file under the current directory. P2 0C asks for no FCI, so
        // no Le is sent. 6A82 means the card has no such file.
        ResponseApdu res = transmit(command(0xA4, 0x02, 0x0C, new byte[]{(byte) (fid >> 8), (byte) fid}, false));
        if (res.getSw() == 0x6A82) {
            return null;
        }
        checkStatus(res, ErrorCode.E_UNKNOWN);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            int offset = content.size();
            // READ BINARY, with the offset in P1-P2. For example, the third read starts at 448, so
            // P1 01 and P2 C0.
            res = transmit(new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) READ_CHUNK});
            // 6B00 is an offset past the end. It only comes when the file length is a whole
            // multiple of 224, because the previous reply was full.
            if (res.getSw() == 0x6B00) {
                break;
            }
            checkStatus(res, ErrorCode.E_UNKNOWN);
            byte[] part = res.getPayload();
            content.write(part, 0, part.length);
            // A short reply is the last piece.
            if (part.length < READ_CHUNK) {
                break;
            }
        }
        return content.toByteArray();
    }

    /*
    * 63Cn is a wrong PIN with n tries left (none left: blocked), 6983 a blocked PIN, 6982 a
    * command that needs the PIN first.
    * */
    private static void checkStatus(ResponseApdu res, ErrorCode otherwise) throws CardError {
        int sw = res.getSw();
        if (sw == 0x9000) {
            return;
        }
        if ((sw & 0xFFF0) == 0x63C0) {
            int tries = sw & 0x0F;
            throw new CardError(tries == 0 ? ErrorCode.E_PIN_BLOCKED.toString() : String.valueOf(ErrorCode.E_CARD_BLOCKED.getCode() + tries));
        }
        if (sw == 0x6983) {
            throw new CardError(ErrorCode.E_PIN_BLOCKED);
        }
        if (sw == 0x6982) {
            throw new CardError(ErrorCode.E_WRONG_PIN);
        }
        // Any other status becomes the caller's own error code.
        throw new CardError(otherwise);
    }

    /**
     * The PIN goes as ASCII padded with FF to 8 bytes. For example, "1234" becomes 31 32 33 34 FF
     * FF FF FF. Characters past the eighth are dropped.
     */
    private static byte[] padPin(String pin) {
        byte[] bytes = pin.getBytes(StandardCharsets.US_ASCII);
        byte[] padded = new byte[PIN_LENGTH];
        Arrays.fill(padded, (byte) 0xFF);
        System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, PIN_LENGTH));
        return padded;
    }

    private void verifyPin(String pin) throws CardError {
        // An empty PIN is refused here, so no card try is spent on it.
        if (pin == null || pin.isEmpty()) {
            throw new CardError(ErrorCode.E_WRONG_PIN);
        }
        // VERIFY with P2 01. A verified PIN lasts until the card is powered on again (reset, or a
        // new reader).
        checkStatus(transmit(command(0x20, 0x00, 0x01, padPin(pin), false)), ErrorCode.E_WRONG_PIN);
    }

    //endregion

    //region PIN

    public String changePin(String oldPin, String newPin) {
        try {
            // CHANGE REFERENCE DATA for PIN reference 01. The data is the padded old PIN, then the
            // padded new one.
            checkStatus(transmit(command(0x24, 0x00, 0x01, Base64Encoder.combine(padPin(oldPin), padPin(newPin)), false)), ErrorCode.E_CHANGEPIN_ERROR);
            return ErrorCode.SUCCESSFUL.toString();
        } catch (CardError e) {
            return e.code;
        }
    }

    /*
    * A wrong PUK answers with the PUK's own codes, E_PUK_NOT_AUTHENTICATED_RETRY_n.
    * */
    public String unblockPin(String puk, String newPin) {
        try {
            ResponseApdu res = transmit(command(0x2C, 0x00, 0x01, Base64Encoder.combine(padPin(puk), padPin(newPin)), false));
            // For example, 63C3 gives the code of RETRY_1 plus 2, which relies on the retry codes
            // being consecutive. 63C0 falls through to checkStatus and gives E_PIN_BLOCKED.
            if ((res.getSw() & 0xFFF0) == 0x63C0 && (res.getSw() & 0x0F) > 0) {
                return String.valueOf(ErrorCode.E_PUK_NOT_AUTHENTICATED_RETRY_1.getCode() - 1 + (res.getSw() & 0x0F));
            }
            checkStatus(res, ErrorCode.E_WRONG_PUK);
            return ErrorCode.SUCCESSFUL.toString();
        } catch (CardError e) {
            return e.code;
        }
    }

    //endregion

    //region certificates

    /* The card's certificates, read once per card. */
    private List<X509Certificate2> loadCertificates() throws CardError {
        // A card without certificates is read again on every call, because its list stays empty.
        if (!certificates.isEmpty()) {
            return certificates;
        }
        List<X509Certificate2> list = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Files are read from 0101 upward until the first missing one, so a gap ends the list.
            for (int fid = EF_CERTIFICATE; ; fid++) {
                byte[] der = readFile(fid);
                if (der == null) {
                    break;
                }
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
                // The file id goes in as lowercase hex without leading zeros; for example, 0x0101
                // gives "101".
                list.add(new X509Certificate2(CertProvider.IDIN, Integer.toHexString(fid), cert));
            }
        } catch (GeneralSecurityException e) {
            // One unparsable certificate discards the whole list.
            throw new CardError(ErrorCode.E_SELECTCERTIFICATE_FILE_CURRUPT);
        }
        // The cache is set only after a full read; a card error part-way leaves it empty, and the
        // next call starts over.
        certificates = list;
        return list;
    }

    /**
     * The card's certificates whose issuer contains issuer and whose key usage has every flag
     * named in keyUsage (KeyUsage names, comma separated); empty arguments match all.
     */
    public List<X509Certificate2> getCertificates(String issuer, String keyUsage) {
        List<X509Certificate2> result = new ArrayList<>();
        List<X509Certificate2> all;
        try {
            // A card error yields an empty list, the same as finding no match.
            all = loadCertificates();
        } catch (CardError e) {
            return result;
        }
        for (X509Certificate2 cert : all) {
            X509Certificate c = cert.getCertificate();
            // The issuer must be a plain substring of the RFC 2253 issuer name.
            if (issuer != null && !issuer.isEmpty() && !c.getIssuerX500Principal().getName().contains(issuer)) {
                continue;
            }
            if (hasKeyUsages(c, keyUsage)) {
                result.add(cert);
            }
        }
        return result;
    }

    private static boolean hasKeyUsages(X509Certificate cert, String keyUsage) {
        if (keyUsage == null || keyUsage.trim().isEmpty()) {
            return true;
        }
        // Null when the certificate has no key usage extension; then any requested flag fails.
        boolean[] bits = cert.getKeyUsage();
        for (String name : keyUsage.split(",")) {
            // An unknown name throws IllegalArgumentException out to the caller of
            // getCertificates.
            int bit = KeyUsage.valueOf(name.trim()).getBit();
            if (bits == null || bits.length <= bit || !bits[bit]) {
                return false;
            }
        }
        return true;
    }

    public String selectCertificate(BigInteger serialNumber) {
        try {
            for (X509Certificate2 cert : loadCertificates()) {
                // A card with no certificates answers NOT_FOUND here, not NO_CERTIFICATE_ON_TOKEN.
                if (cert.getCertificate().getSerialNumber().equals(serialNumber)) {
                    selected = cert;
                    return ErrorCode.SUCCESSFUL.toString();
                }
            }
            return ErrorCode.E_SELECTCERTIFICATE_NOT_FOUND.toString();
        } catch (CardError e) {
            return e.code;
        }
    }

    public String selectCertificate(String subjectDn) {
        try {
            List<X509Certificate2> list = loadCertificates();
            if (list.isEmpty()) {
                return ErrorCode.E_SELECTCERTIFICATE_NO_CERTIFICATE_ON_TOKEN.toString();
            }
            for (X509Certificate2 cert : list) {
                // The subject must match exactly, either as getSubjectDN text or as the RFC 2253
                // name.
                if (cert.getCertificate().getSubjectDN().toString().equals(subjectDn)
                        || cert.getCertificate().getSubjectX500Principal().getName().equals(subjectDn)) {
                    selected = cert;
                    return ErrorCode.SUCCESSFUL.toString();
                }
            }
            return ErrorCode.E_SELECTCERTIFICATE_NOT_FOUND.toString();
        } catch (CardError e) {
            return e.code;
        }
    }

    /*
    * Selects by subject and answers with the selected certificate (Base64), or the error code.
    * */
    public String selectCertificateBySubject(String subjectDn) throws CertificateEncodingException {
        String result = selectCertificate(subjectDn);
        if (!result.equals(ErrorCode.SUCCESSFUL.toString())) {
            return result;
        }
        return getSelectedCertificate();
    }

    public String getSelectedCertificate() throws CertificateEncodingException {
        if (selected == null) {
            return ErrorCode.E_CERTIFICATE_NOT_SELECTED.toString();
        }
        return Base64Encoder.encode(selected.getCertificate().getEncoded());
    }

    /*
    * Selects the card's first certificate and answers with it (Base64).
    * */
    public String findCertificateFromToken() throws CertificateEncodingException {
        try {
            List<X509Certificate2> list = loadCertificates();
            if (list.isEmpty()) {
                return ErrorCode.E_SELECTCERTIFICATE_NO_CERTIFICATE_ON_TOKEN.toString();
            }
            // "First" means the lowest file id, since files are read from 0101 upward.
            selected = list.get(0);
            return getSelectedCertificate();
        } catch (CardError e) {
            return e.code;
        }
    }

    //endregion

    //region signing

    /* SHA1, SHA-1, SHA256 ... as the name MessageDigest knows. */
    private static String digestName(String hash) {
        // The first three letters are dropped and the rest follows "SHA-". So "sha-256" gives
        // SHA-256, and null or empty gives SHA-1. Only SHA names work.
        String h = (hash == null || hash.isEmpty() ? "SHA1" : hash).toUpperCase().replace("-", "");
        return "SHA-" + h.substring(3);
    }

    /* PKCS #1 v1.5: the card pads and signs the DigestInfo of the hash. */
    private byte[] signDigest(byte[] toSign, String hash) throws CardError, GeneralSecurityException, IOException {
        String name = digestName(hash);
        byte[] digest = MessageDigest.getInstance(name).digest(toSign);
        // PKCS #1 writes the digest algorithm's parameters as NULL.
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm(), DERNull.INSTANCE);
        byte[] digestInfo = new DigestInfo(alg, digest).getEncoded();
        // PSO COMPUTE DIGITAL SIGNATURE. The PIN must already be verified in this card session, or
        // 6982 gives E_WRONG_PIN.
        ResponseApdu res = transmit(command(0x2A, 0x9E, 0x9A, digestInfo, true));
        checkStatus(res, ErrorCode.E_SIGN_GENERATE_SIGNATURE_ERROR);
        return res.getPayload();
    }

    /**
     * Signs the Base64 data with the selected certificate's key (PKCS #1 v1.5 over its hash) and
     * answers with the Base64 signature.
     */
    public String sign(String data, String pin, String hash) {
        // The selection and Base64 checks come before the PIN, so bad input spends no PIN try.
        if (selected == null) {
            return ErrorCode.E_CERTIFICATE_NOT_SELECTED.toString();
        }
        byte[] input;
        try {
            input = Base64Encoder.decode(data);
        } catch (IllegalArgumentException e) {
            return ErrorCode.E_INPUT_DATA_NOT_B64.toString();
        }
        try {
            verifyPin(pin);
            return Base64Encoder.encode(signDigest(input, hash));
        } catch (CardError e) {
            return e.code;
        } catch (GeneralSecurityException | IOException e) {
            return ErrorCode.E_SIGN_GENERATE_HASH_ERROR.toString();
        }
    }

    /**
     * A CMS SignedData (Base64) over the Base64 data with the selected certificate, the content
     * attached when attach is set.
     */
    public String cmsSign(String data, boolean attach, String pin, String hash) {
        if (selected == null) {
            return ErrorCode.E_CERTIFICATE_NOT_SELECTED.toString();
        }
        byte[] input;
        try {
            input = Base64Encoder.decode(data);
        } catch (IllegalArgumentException e) {
            return ErrorCode.E_INPUT_DATA_NOT_B64.toString();
        }
        try {
            verifyPin(pin);
            String name = digestName(hash);
            // For example, SHA-256 gives SHA256withRSA.
            AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(name.replace("-", "") + "withRSA");
            CardSigner signer = new CardSigner(sigAlg, name);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(signer, new JcaX509CertificateHolder(selected.getCertificate())));
            gen.addCertificates(new JcaCertStore(Collections.singletonList(selected.getCertificate())));
            // generate calls getSignature, which cannot throw a card error, so that error is read
            // back from the signer only after generate returns.
            byte[] cms = gen.generate(new CMSProcessableByteArray(input), attach).getEncoded();
            if (signer.error != null) {
                return signer.error.code;
            }
            return Base64Encoder.encode(cms);
        } catch (CardError e) {
            return e.code;
        } catch (Exception e) {
            return ErrorCode.E_CMSSIGN_SIGN_ERROR.toString();
        }
    }

    /* Hands what CMS signs (the signed attributes) to the card. */
    private class CardSigner implements ContentSigner {
        private final AlgorithmIdentifier algorithm;
        private final String hash;
        /**
         * CMS writes the encoded signed attributes here, and signDigest hashes them once more for
         * the card.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        CardError error;

        CardSigner(AlgorithmIdentifier algorithm, String hash) {
            this.algorithm = algorithm;
            this.hash = hash;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithm;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public byte[] getSignature() {
            try {
                return signDigest(out.toByteArray(), hash);
            } catch (CardError e) {
                error = e;
            } catch (GeneralSecurityException | IOException e) {
                error = new CardError(ErrorCode.E_CMSSIGN_SIGN_ERROR);
            }
            // An empty signature lets generate finish; cmsSign then returns the stored error
            // instead.
            return new byte[0];
        }
    }

    /**
     * Opens a CMS EnvelopedData (Base64) sent to the card's key: the card deciphers the content
     * key, this side the content. Answers with the content in Base64.
     */
    public String cmsDecrypt(String cipher, String pin) {
        try {
            verifyPin(pin);
            Base64Encoder.initialize();
            CMSEnvelopedData enveloped = new CMSEnvelopedData(Base64Encoder.decode(cipher));
            // Only the first recipient is tried. With no recipient, the exception ends in
            // E_CMSDECRYPT_DECRYPT_ERROR.
            RecipientInformation recipient = enveloped.getRecipientInfos().getRecipients().iterator().next();
            CardRecipient cardRecipient = new CardRecipient();
            byte[] content = recipient.getContent(cardRecipient);
            return Base64Encoder.encode(content);
        } catch (CardError e) {
            return e.code;
        } catch (CMSException e) {
            // CardRecipient carries a card error as the cause, so the card's own code reaches the
            // caller.
            if (e.getCause() instanceof CardError) {
                return ((CardError) e.getCause()).code;
            }
            return ErrorCode.E_CMSDECRYPT_DECRYPT_ERROR.toString();
        } catch (Exception e) {
            return ErrorCode.E_CMSDECRYPT_DECRYPT_ERROR.toString();
        }
    }

    /* The card deciphers the content key (PSO DECIPHER, PKCS #1 v1.5). */
    private class CardRecipient implements KeyTransRecipient {
        @Override
        public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncAlg, AlgorithmIdentifier contentEncAlg, byte[] encryptedKey) throws CMSException {
            try {
                // PSO DECIPHER, with the padding indicator byte 00 in front of the encrypted key.
                // The reply is the content key.
                ResponseApdu res = transmit(command(0x2A, 0x80, 0x86, Base64Encoder.combine(new byte[]{0x00}, encryptedKey), true));
                checkStatus(res, ErrorCode.E_CMSDECRYPT_DECRYPT_ERROR);
                Cipher content = Cipher.getInstance(contentEncAlg.getAlgorithm().getId(), "BC");
                // Any algorithm other than 3DES is keyed as AES.
                String keyAlg = CMSAlgorithm.DES_EDE3_CBC.equals(contentEncAlg.getAlgorithm()) ? "DESede" : "AES";
                // The parameters must be a bare IV octet string. Other parameter forms throw a
                // runtime exception, which ends in E_CMSDECRYPT_DECRYPT_ERROR.
                byte[] iv = ASN1OctetString.getInstance(contentEncAlg.getParameters()).getOctets();
                content.init(Cipher.DECRYPT_MODE, new SecretKeySpec(res.getPayload(), keyAlg), new IvParameterSpec(iv));
                return new RecipientOperator(new InputDecryptor() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return contentEncAlg;
                    }

                    @Override
                    public InputStream getInputStream(InputStream in) {
                        return new CipherInputStream(in, content);
                    }
                });
            } catch (CardError e) {
                throw new CMSException(e.code, e);
            } catch (GeneralSecurityException e) {
                throw new CMSException("content key", e);
            }
        }
    }

    //endregion

    //region card data

    /* The Base64 content of a data file that the PIN opens, or the error code. */
    private String readWithPin(int fid, String pin, ErrorCode notFound) {
        try {
            // The PIN is verified again before every read, and each wrong one spends a try.
            verifyPin(pin);
            byte[] content = readFile(fid);
            return content == null ? notFound.toString() : Base64Encoder.encode(content);
        } catch (CardError e) {
            return e.code;
        }
    }

    public String readPrintedData(String pin) {
        return readWithPin(EF_PRINTED_DATA, pin, ErrorCode.E_UNKNOWN);
    }

    public String readExtendedPrintedData(String pin) {
        return readWithPin(EF_EXTENDED_PRINTED_DATA, pin, ErrorCode.E_UNKNOWN);
    }

    public String readValidationData(String pin) {
        return readWithPin(EF_VALIDATION_DATA, pin, ErrorCode.E_UNKNOWN);
    }

    public String readCardData(String pin) {
        return readWithPin(EF_CARD_DATA, pin, ErrorCode.E_UNKNOWN);
    }

    /* Custom fields are numbered from 1; each is its own file. */
    public String readCustomField(String index, String pin) {
        int i;
        try {
            // A null or non-numeric index is reported as file not found.
            i = Integer.parseInt(index.trim());
        } catch (Exception e) {
            return ErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND.toString();
        }
        if (i < 1 || i > 0xFF) {
            return ErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND.toString();
        }
        // For example, index 3 reads file 0x0403.
        return readWithPin(EF_CUSTOM_FIELD + i, pin, ErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND);
    }

    public String readFaceImage(String pin) {
        return readWithPin(EF_FACE_IMAGE, pin, ErrorCode.E_READFACEIMAGE_FILE_NOT_FOUND);
    }

    public String readFingerprintImage(String pin) {
        return readWithPin(EF_FINGERPRINT_IMAGE, pin, ErrorCode.E_READFINGERPRINTIMAGE_FILE_NOT_FOUND);
    }

    public String readSignatureImage(String pin) {
        return readWithPin(EF_SIGNATURE_IMAGE, pin, ErrorCode.E_READSIGNATUREIMAGE_FILE_NOT_FOUND);
    }

    /* The card's serial: the first data object of the master file's FCI, in hex. */
    public String getSerialNumber() {
        try {
            return new TokenId(selectMasterFile()).getHexValue();
        } catch (CardError e) {
            return e.code;
        }
    }

    //endregion

    //region statics

    /* A text to sign, as sign takes it: the Base64 of its UTF-16LE bytes. */
    public static String prepareMessage(String message) {
        // Two bytes per character, with no byte order mark.
        return Base64Encoder.encode(message.getBytes(StandardCharsets.UTF_16LE));
    }

    /* The text of a token's Base64url payload. */
    public static String processPayload(String payload) {
        // Only the URL-safe alphabet is accepted, with or without padding. Other input throws
        // IllegalArgumentException.
        return new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
    }

    /* This device's id, which marks the messages of its own local server. */
    public static String getLocalId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /* The signed bytes of a configuration text: its UTF-16LE bytes. */
    public static byte[] prepareData(String data) {
        return data.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Checks an SHA1withRSA signature (Base64) of data against an RSA public key given as the
     * Base64 of its PKCS #1 RSAPublicKey. Anything malformed does not verify.
     */
    public static boolean verifySignature(byte[] data, String signature, String publicKey) {
        try {
            // The key must be a bare PKCS #1 RSAPublicKey. A SubjectPublicKeyInfo key does not
            // parse, so the method returns false.
            org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(Base64Encoder.decode(publicKey));
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(pub);
            verifier.update(data);
            return verifier.verify(Base64Encoder.decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    //endregion
}
