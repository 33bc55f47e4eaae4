/*
 * Manages key containers and certificates on an in-app smart-card applet, and keeps a list of
 * inactive certificates in SharedPreferences. Card state lives in tagged data objects. A method
 * reads one with applyCounter, takes its body with unwrapTlv, edits fixed-size records in place,
 * wraps it again with wrapWithTlv and writes it back through writeChunked. The records are 12-byte
 * container records under BLOCK_D_ID, 86-byte slots under BLOCK_B_ID and 28-byte entries under
 * BLOCK_C_ID. createCsr reserves a slot, picks a key id, generates the key and records it;
 * installCertificate later finds that container by matching a key handler's second byte against
 * the recorded ids, and revokeCertificate clears the same records. initializeStorage sends the
 * personalization commands and is the only place the preference objects used by the
 * inactive-certificate helpers are set.
 */
package prirobex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.bouncycastle.asn1.x500.style.BCStyle;

import util.Util;

public class KeyOneClient {
    /**
     * prefs and prefsEditor are assigned only inside initializeStorage; until then
     * loadInactiveCerts falls back to a new collection and saveInactiveCerts just prints the
     * resulting exception.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Tag and id pairs that address the card data objects edited here; the static block at the end
     * assigns them, and every read or write passes a tag followed by an id.
     */
    private static final byte[] BLOCK_A_TAG;
    private static final byte[] BLOCK_A_ID;
    private static final byte[] BLOCK_B_TAG;
    private static final byte[] BLOCK_B_ID;
    /**
     * Key id chosen by nextFreeIdB during createCsr; it is sent in the setup and key generation
     * commands, stored reversed in the container record and returned inside the CsrContainer.
     */
    byte[] keyId;
    private static final byte[] BLOCK_C_TAG;
    private static final byte[] BLOCK_C_ID;
    private static final byte[] BLOCK_D_TAG;
    private static final byte[] BLOCK_D_ID;
    /**
     * Set in the constructor; findCertKeyId and listCertificates fetch the instance again before
     * reading records.
     */
    GidsApplet applet = null;
    /**
     * Index of the 86-byte slot in the BLOCK_B_ID body that createCsr gets from allocateSlot and
     * passes to patchSlotByte and writeCounterRecord.
     */
    int cmapIndx;
    /**
     * These string fields hold hex command text that initializeStorage sends in a fixed order;
     * fieldSix is also parsed as the id of the file whose records hold certificates, in
     * findCertKeyId, listCertificates and revokeCertificate.
     */
    String bodyA = "";
    Context context;
    String userName = "";
    String bodyB = "";
    String tagOne = "";
    String headerPrefix = "";
    String tagTwo = "";
    String tagSeven = "";
    String tagThree = "";
    String tagFour = "";
    String tagFive = "";
    String tagEight = "";
    String tagSix = "";
    String headerSuffix = "";
    String fieldEight = "";
    String fieldOne = "";
    String fieldTwo = "";
    String fieldThree = "";
    String tagNine = "";
    String certAlias ="";
    String fieldFour = "";
    String fieldFive = "";
    String fieldSix = "";
    String fieldSeven = "";
    /**
     * Replaced and cleared by initializeStorage, then persisted under the "inactive_certs" key.
     */
    InactiveCertificates inactiveCerts = null;

    /**
     * cmapIndx begins at -1 and stays there until createCsr allocates a slot.
     */
    public KeyOneClient(Context context) {
        this.cmapIndx = -1;
        this.context = context;
        this.applet = GidsApplet.getInstance(context);
    }

    /**
     * Builds a fixed 78-byte command that carries b2 at index 27 and the second key id byte at
     * indexes 13, 30, 41, 52, 63 and 74, then sends it as hex through sendMessage; createCsr
     * issues it before generateKeyPair with the same key id and key-size byte.
     */
    private void sendSetupApdu(final byte[] array, final byte b, final byte b2) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] array2 = new byte[78];
        array2[0] = 0;
        array2[1] = -32;
        array2[2] = 0;
        array2[3] = 0;
        array2[4] = 73;
        array2[5] = 98;
        array2[6] = 71;
        array2[7] = -126;
        array2[8] = 1;
        array2[9] = 24;
        array2[10] = -125;
        array2[11] = 2;
        array2[12] = -80;
        array2[13] = array[1];
        array2[14] = -116;
        array2[15] = 5;
        array2[16] = -113;
        array2[17] = 16;
        array2[18] = 16;
        array2[19] = 16;
        array2[20] = 0;
        array2[21] = -91;
        array2[22] = 55;
        array2[23] = -72;
        array2[24] = 9;
        array2[25] = -128;
        array2[26] = 1;
        array2[27] = b2;
        array2[28] = -125;
        array2[29] = 1;
        array2[30] = array[1];
        array2[31] = -107;
        array2[32] = 1;
        array2[33] = 64;
        array2[34] = -72;
        array2[35] = 9;
        array2[36] = -128;
        array2[37] = 1;
        array2[38] = -122;
        array2[39] = -125;
        array2[40] = 1;
        array2[41] = array[1];
        array2[42] = -107;
        array2[43] = 1;
        array2[44] = 64;
        array2[45] = -72;
        array2[46] = 9;
        array2[47] = -128;
        array2[48] = 1;
        array2[49] = 70;
        array2[50] = -125;
        array2[51] = 1;
        array2[52] = array[1];
        array2[53] = -107;
        array2[54] = 1;
        array2[55] = 64;
        array2[56] = -74;
        array2[57] = 9;
        array2[58] = -128;
        array2[59] = 1;
        array2[60] = 22;
        array2[61] = -125;
        array2[62] = 1;
        array2[63] = array[1];
        array2[64] = -107;
        array2[65] = 1;
        array2[66] = 64;
        array2[67] = -74;
        array2[68] = 9;
        array2[69] = -128;
        array2[70] = 1;
        array2[71] = 86;
        array2[72] = -125;
        array2[73] = 1;
        array2[74] = array[1];
        array2[75] = -107;
        array2[76] = 1;
        array2[77] = 64;
        final byte[] array3 = new byte[64];
        array3[0] = -116;
        array3[1] = 5;
        array3[2] = -113;
        array3[3] = 16;
        array3[4] = 16;
        array3[5] = 16;
        array3[6] = 0;
        array3[7] = -91;
        array3[8] = 55;
        array3[9] = -72;
        array3[10] = 9;
        array3[11] = -128;
        array3[12] = 1;
        array3[13] = b2;
        array3[14] = -125;
        array3[15] = 1;
        array3[16] = array[1];
        array3[17] = -107;
        array3[18] = 1;
        array3[19] = 64;
        array3[20] = -72;
        array3[21] = 9;
        array3[22] = -128;
        array3[23] = 1;
        array3[24] = -121;
        array3[25] = -125;
        array3[26] = 1;
        array3[27] = array[1];
        array3[28] = -107;
        array3[29] = 1;
        array3[30] = 64;
        array3[31] = -72;
        array3[32] = 9;
        array3[33] = -128;
        array3[34] = 1;
        array3[35] = 71;
        array3[36] = -125;
        array3[37] = 1;
        array3[38] = -126;
        array3[39] = -107;
        array3[40] = 1;
        array3[41] = 64;
        array3[42] = -74;
        array3[43] = 9;
        array3[44] = -128;
        array3[45] = 1;
        array3[46] = 23;
        array3[47] = -125;
        array3[48] = 1;
        array3[49] = array[1];
        array3[50] = -107;
        array3[51] = 1;
        array3[52] = 64;
        array3[53] = -74;
        array3[54] = 9;
        array3[55] = -128;
        array3[56] = 1;
        array3[57] = 86;
        array3[58] = -125;
        array3[59] = 1;
        array3[60] = array[1];
        array3[61] = -107;
        array3[62] = 1;
        array3[63] = 64;
        byteArrayOutputStream.write(new byte[0]);
        byteArrayOutputStream.write(array);
        byteArrayOutputStream.write(array3);
        // sendMessage pads these 78 bytes with zeros up to the 255-byte command buffer it builds.
        this.sendMessage(CryptoUtils.toHex(array2));
    }

    /**
     * createCsr calls this right after sendSetupApdu and before generateKeyPair.
     */
    private void clearMessage() {
        this.sendMessage("");
    }

    /**
     * Reserves an 86-byte record in the BLOCK_B_ID body and returns its index. A run of 70 zero
     * bytes found by readSlotLength is reused when present; otherwise the record is appended. Each
     * record is a random UUID string in UTF-16LE (36 characters, 72 bytes), 8 zero bytes, the
     * bytes 1 and 0, then two short values.
     */
    private int allocateSlot() throws IOException {
        final byte[] data = this.applyCounter(KeyOneClient.BLOCK_B_TAG, KeyOneClient.BLOCK_B_ID);
        final byte[] array2 = unwrapTlv(data);
        final byte[] bytes = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_16LE);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // readSlotLength searches the unwrapped body, so this offset is relative to array2, the
        // same buffer the record is copied into.
        final int offset = this.readSlotLength(data);
        if (offset != -1) {
            byteArrayOutputStream.write(bytes);
            byteArrayOutputStream.write(new byte[8]);
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(CryptoUtils.shortToBytes((short)0));
            byteArrayOutputStream.write(CryptoUtils.shortToBytes((short)4));
            // 72 + 8 + 2 bytes plus the two shorts must reach the 86 bytes copied here; a free run
            // at offset 172 makes the returned index 172 / 86 = 2.
            System.arraycopy(byteArrayOutputStream.toByteArray(), 0, array2, offset, 86);
            this.writeChunked(KeyOneClient.BLOCK_B_TAG, KeyOneClient.BLOCK_B_ID, this.wrapWithTlv(KeyOneClient.BLOCK_B_ID, array2));
            return offset / 86;
        }
        // A reused slot ends with the short 4 and an appended one with 0; createCsr then writes 4
        // into the final byte through patchSlotByte in both cases.
        byteArrayOutputStream.write(array2);
        byteArrayOutputStream.write(bytes);
        byteArrayOutputStream.write(new byte[8]);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(CryptoUtils.shortToBytes((short)0));
        byteArrayOutputStream.write(CryptoUtils.shortToBytes((short)0));
        this.writeChunked(KeyOneClient.BLOCK_B_TAG, KeyOneClient.BLOCK_B_ID, this.wrapWithTlv(KeyOneClient.BLOCK_B_ID, byteArrayOutputStream.toByteArray()));
        // data still has its 3- to 5-byte TLV header, but while the old body is a multiple of 86
        // the quotient equals the number of earlier records, which is the new record's index: a
        // 172-byte body with a 4-byte header gives 176 / 86 = 2.
        return data.length / 86;
    }

    /**
     * Reads the BLOCK_C_ID object. When it holds a pair of -1 bytes, copies array2 to 24 bytes
     * before that pair; otherwise it strips the TLV header, appends array2 to the body and wraps
     * it again under BLOCK_C_ID. installCertificate stops and returns this value unless it is
     * -28672, which is also what writeChunked reports when every chunk is accepted.
     */
    private short writeCertRecord(final byte[] array, final String s) throws IOException {
        byte[] data = this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_C_ID);
        final byte keyHandlerByte = this.keyHandlerByte(data, s);
        final int freeOffset = CryptoUtils.indexOf(data, 0, data.length, new byte[] { -1, -1 });
        final byte[] array2 = new byte[0];
        if (freeOffset != -1) {
            System.arraycopy(array2, 0, data, freeOffset - 24, 28);
        }
        else {
            final byte[] stripTlvHeader = this.stripTlvHeader(data);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(stripTlvHeader);
            byteArrayOutputStream.write(array2);
            data = this.wrapWithTlv(KeyOneClient.BLOCK_C_ID, byteArrayOutputStream.toByteArray());
        }
        if (data != null) {
            this.writeChunked(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_C_ID, data);
            return -28672;
        }
        return 27268;
    }

    /**
     * Builds the stored form of a certificate: bytes 1 and 0, the uncompressed length with the two
     * bytes of shortToBytes swapped, then the compressed bytes, all wrapped under the given id.
     * For a body of 255 bytes or more the header is two id bytes plus three length bytes, so the
     * compressed data starts at offset 2 + 3 + 4 = 9, where findCertKeyId and listCertificates
     * test for 120 and start inflating.
     */
    private byte[] buildCertRecord(final byte[] array, final byte[] array2) throws IOException, DataFormatException {
        final byte[] compressed = CryptoUtils.compress(array2, 0, array2.length);
        final byte[] lengthBytes = CryptoUtils.shortToBytes((short)array2.length);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(lengthBytes[1]);
        byteArrayOutputStream.write(lengthBytes[0]);
        byteArrayOutputStream.write(compressed);
        return this.wrapWithTlv(array, byteArrayOutputStream.toByteArray());
    }

    /**
     * Prefixes body with the tag and a BER-style length: one byte below 128, byte 129 plus one
     * length byte for 128 to 254, and byte 130 plus a short otherwise. A 200-byte body gets tag,
     * 129, (byte)200; a body of exactly 255 bytes takes the three-byte form, which unwrapTlv reads
     * back.
     */
    private byte[] wrapWithTlv(final byte[] array, byte[] body) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(array);
            if (body.length < 128) {
                byteArrayOutputStream.write((byte)body.length);
            }
            else if ((body.length > 127 && body.length < 255)) {
                byteArrayOutputStream.write(129);
                byteArrayOutputStream.write((byte)body.length);
            }
            else {
                byteArrayOutputStream.write(130);
                byteArrayOutputStream.write(CryptoUtils.shortToBytes((short)body.length));
            }
            byteArrayOutputStream.write(body);
            body = byteArrayOutputStream.toByteArray();
            return body;
        } catch (Throwable t) {
            // Checked and unchecked failures alike are rethrown unchanged through sneakyThrow; the
            // same pattern appears in the other helpers.
            throw sneakyThrow(t);
        }
    }

    /**
     * Hex-decodes s and copies it to the start of a zero-filled 255-byte buffer that becomes one
     * ApduCommand for processCommand; decoded input longer than 255 bytes makes arraycopy throw,
     * and any exception is rethrown unchecked.
     */
    private void sendMessage(final String s) {
        try {
            final byte[] array = new byte[255];
            System.arraycopy(CryptoUtils.fromHex(s), 0, array, 0, CryptoUtils.fromHex(s).length);
            this.applet.processCommand(new ApduCommand(array), null);
        }
        catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * loadKeyFileList builds its list from the end of the object backwards, so size - 1 - i turns
     * the list index back into the record's position from the front: with three records, a match
     * at i = 0 gives 2. Returns -1 when no key id has b as its second byte.
     */
    private int findSlotIndex(final byte b) {
        final List loadKeyFileList = loadKeyFileList();
        for (int i = 0; i < loadKeyFileList.size(); ++i) {
            if (((KeyFileInfo) loadKeyFileList.get(i)).getId()[1] == b) {
                return loadKeyFileList.size() - 1 - i;
            }
        }
        return -1;
    }

    /**
     * Tries {-33, 36} through {-33, 50}, 15 candidates with the second byte incremented in place,
     * and returns the first that no KeyEntry in list uses; throws FileFullException when all are
     * taken.
     */
    private byte[] nextFreeIdA(final List list) throws FileFullException {
        final byte[] array = { -33, 36 };
        for (int i = 0; i < 15; ++i) {
            if (!this.containsHandle(list, array)) {
                return array;
            }
            final byte[] array2 = array;
            final int n = 1;
            ++array2[n];
        }
        throw FileFullException.create();
    }

    /**
     * Same search over key ids: the second byte runs from -127 to -28, 100 candidates checked
     * against the KeyFileInfo ids from loadKeyFileList, so it never wraps.
     */
    private byte[] nextFreeIdB(final List list) throws FileFullException {
        final byte[] array = { -80, -127 };
        for (int i = 0; i < 100; ++i) {
            if (!this.containsKeyId(list, array)) {
                return array;
            }
            final byte[] array2 = array;
            final int n = 1;
            ++array2[n];
        }
        throw FileFullException.create();
    }

    /**
     * Returns the offset of the first run of 70 zero bytes in the unwrapped body, or -1 if there
     * is none; allocateSlot treats that offset as a free 86-byte slot.
     */
    private int readSlotLength(final byte[] array) {
        final byte[] array2 = new byte[70];
        final byte[] unwrapTlv = this.unwrapTlv(array);
        return CryptoUtils.indexOf(unwrapTlv, 0, unwrapTlv.length, array2);
    }

    /**
     * Checks the first byte of each 12-byte record, starting after the body's lead byte at index
     * 1, and returns the first index that holds 0; inputs under 3 bytes give -1.
     */
    private int findEmptyOffset(final byte[] array) {
        if (array.length < 3) {
            return -1;
        }
        final byte[] unwrapTlv = this.unwrapTlv(array);
        if (unwrapTlv == null) {
            return -1;
        }
        for (int i = 1; i < unwrapTlv.length; i += 12) {
            if (unwrapTlv[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a PKCS#10 request for keyPair and returns it as Base64. The subject comes from
     * userData and the profile, and s is appended to the common name in the second branch.
     * Attributes and the key usage value are parsed from encoded constants, and the extended key
     * usage lists client authentication plus one more purpose.
     */
    private static String buildCsr(final KeyPair keyPair, final UserData userData, final String s, final CertificateProfile certificateProfile) {
        try {
            X500Name k;
            // The first profile type gets a fixed subject whose common name joins the first name,
            // last name and agency serial number, with an email made from the national code and a
            // fixed domain.
            if ("Namad".equals(certificateProfile.getProfileType())) {
                k = new X500NameBuilder(BCStyle.INSTANCE).addRDN(CertOids.COUNTRY, "").addRDN(CertOids.COMMON_NAME, userData.getFaFirstName() + " " + userData.getFaLastName() + " - " + userData.getAgencySerialNumber()).addRDN(CertOids.SERIAL_NUMBER, userData.getAgencySerialNumber()).addRDN(CertOids.SURNAME, userData.getFaLastName()).addRDN(CertOids.GIVEN_NAME, userData.getFaFirstName()).addRDN(CertOids.EMAIL, userData.getNationalCode() + "@iran.ir").build();
            }
            else {
                final X500NameBuilder l = new X500NameBuilder(BCStyle.INSTANCE)
                        .addRDN(CertOids.COUNTRY, (String) certificateProfile.getSubjectDnFields().get(""))
                        .addRDN(CertOids.ORGANIZATION, (String) certificateProfile.getSubjectDnFields().get(""))
                        .addRDN(CertOids.COMMON_NAME, userData.getLaFirstName() + " " + userData.getLaLastName() + " " + s)
                        .addRDN(CertOids.SERIAL_NUMBER, userData.getNationalCode())
                        .addRDN(CertOids.SURNAME, userData.getFaLastName())
                        .addRDN(CertOids.GIVEN_NAME, userData.getFaFirstName())
                        .addRDN(CertOids.STATE, userData.getState())
                        .addRDN(CertOids.LOCALITY, userData.getCity());
                // With the mobile input type the subject gains the hex SHA-256 digest of the
                // mobile number's UTF-16LE bytes, not the number itself.
                if (certificateProfile.getInputType() != null && certificateProfile.getInputType().equals("mobile")) {
                    l.addRDN(CertOids.MOBILE_HASH, CryptoUtils.toHex(Util.generateHash("SHA-256", userData.getMobileNo().getBytes(StandardCharsets.UTF_16LE))));
                }
                // The national code and the profile's email value are joined with nothing between
                // them, so that value must carry its own '@' and domain.
                if (certificateProfile.getEmail() != null && certificateProfile.getEmail().contains("@")) {
                    l.addRDN(CertOids.EMAIL, userData.getNationalCode() + certificateProfile.getEmail());
                }
                k = l.build();
            }
            // The request is signed with the private half of keyPair, which must match the public
            // key placed in the request below.
            final ContentSigner signer = new JcaContentSignerBuilder("").build(keyPair.getPrivate());
            final ASN1InputStream asn1Stream = new ASN1InputStream(CryptoUtils.decode(""));
            asn1Stream.readObject();
            asn1Stream.close();
            final PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(k, keyPair.getPublic());
            final ASN1InputStream asn1Stream2 = new ASN1InputStream(CryptoUtils.decode(""));
            b.addAttribute(CertOids.OS_VERSION_ATTR, asn1Stream2.readObject());
            asn1Stream2.close();
            final ASN1InputStream asn1Stream3 = new ASN1InputStream(CryptoUtils.decode(""));
            b.addAttribute(CertOids.CLIENT_INFO_ATTR, asn1Stream3.readObject());
            asn1Stream3.close();
            final ASN1InputStream asn1Stream4 = new ASN1InputStream(CryptoUtils.decode(""));
            b.addAttribute(CertOids.ENROLLMENT_CSP_ATTR, asn1Stream4.readObject());
            asn1Stream4.close();
            final ExtensionsGenerator k2 = new ExtensionsGenerator();
            final ASN1InputStream asn1Stream5 = new ASN1InputStream(CryptoUtils.decode(""));
            // Key usage is marked critical, as is the extended key usage below; both go into a
            // single extensionRequest attribute.
            k2.addExtension(Extension.keyUsage, true, asn1Stream5.readObject());
            asn1Stream5.close();
            k2.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[]{ KeyPurposeId.getInstance(new ASN1ObjectIdentifier("")), KeyPurposeId.id_kp_clientAuth }));
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, k2.generate());
            // Any CR or LF characters are removed so the request comes back as a single line.
            return CryptoUtils.toBase64(b.build(signer).getEncoded()).replace("\n", "").replace("\r", "");
        }
        catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Builds a 13-byte command that carries b2 at index 9 and the second key id byte at index 12,
     * and asks the applet to generate the pair; createCsr passes 6 for 1024-bit and 7 for 2048-bit
     * keys as b2.
     */
    private KeyPair generateKeyPair(final byte[] array, final byte b, final byte b2) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, CardDataException, FileNotFoundException {
        final byte[] array2 = new byte[13];
        array2[0] = 0;
        array2[1] = 71;
        array2[2] = 0;
        array2[3] = 0;
        array2[4] = 8;
        array2[5] = -84;
        array2[6] = 6;
        array2[7] = -128;
        array2[8] = 1;
        array2[9] = b2;
        array2[10] = -125;
        array2[11] = 1;
        array2[12] = array[1];
        return this.applet.generateKeyPair(array2);
    }

    /**
     * Maps a hex key handler to one byte: 48 when its first byte is not -80, otherwise the second
     * byte minus 81 cast to a byte. For example, {-80, -127} gives -208, which wraps to 48, and
     * {-80, -126} gives 49, so ids from nextFreeIdB map to 48, 49 and upward.
     */
    private byte keyHandlerByte(final byte[] array, final String s) {
        final byte[] handlerBytes = CryptoUtils.fromHex(s);
        if (handlerBytes[0] != -80) {
            return 48;
        }
        return (byte)(handlerBytes[1] - 81);
    }

    /**
     * Returns the value bytes of a TLV whose first byte is -33 and throws otherwise. Byte 2
     * selects the length form: -126 means a short in bytes 3 and 4 with data from 5, -127 a length
     * in byte 3 with data from 4, and anything else a length in byte 2 with data from 3. For
     * example, {-33, 35, -127, -56, ...} yields 200 bytes from index 4; copyOfRange pads with
     * zeros if the array is shorter than declared.
     */
    private byte[] unwrapTlv(final byte[] array) {
        try {
            if (array[0] != -33) {
                throw new Exception();
            }
            short n;
            int n2;
            if (array[2] == -126) {
                n = CryptoUtils.toShort(array[3], array[4]);
                n2 = 5;
            }
            else if (array[2] == -127) {
                n = CryptoUtils.unsignedByte(array[3]);
                n2 = 4;
            }
            else {
                n = CryptoUtils.unsignedByte(array[2]);
                n2 = 3;
            }
            return Arrays.copyOfRange(array, n2, n + n2);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Walks the raw object from its end in 28-byte steps and keeps each step whose byte 3 from the
     * end is -96. It builds a KeyEntry from the byte pairs 3-4 and 7-8 from the end, each pair
     * reversed, so the list runs from the last entry to the first.
     */
    private List parseKeyFiles(final byte[] array) {
        final ArrayList list = new ArrayList();
        for (int i = array.length; i > 0; i -= 28) {
            if (array[i - 3] == -96) {
                list.add(new KeyEntry(new byte[] { array[i - 3], array[i - 4] }, new byte[] { array[i - 7], array[i - 8] }));
            }
        }
        return list;
    }

    /**
     * Returns the first record of file s, parsed from hex, whose data starts with the two bytes of
     * array, or null.
     */
    private Record findRecord(final String s, final byte[] array) throws FileNotFoundException {
        final Record[] records = this.applet.getRecords((short)CryptoUtils.parseHex(s));
        for (int i = 0; i < records.length; ++i) {
            if (records[i] != null && records[i].GetData()[0] == array[0] && records[i].GetData()[1] == array[1]) {
                return records[i];
            }
        }
        return null;
    }

    /**
     * Drops the tag and length header using the same three forms as unwrapTlv, but keeps every
     * byte after it; it ignores the declared length and does not check the first byte.
     */
    private byte[] stripTlvHeader(final byte[] array) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (array[2] == -126) {
            byteArrayOutputStream.write(array, 5, array.length - 5);
        }
        else if (array[2] == -127) {
            byteArrayOutputStream.write(array, 4, array.length - 4);
        }
        else {
            byteArrayOutputStream.write(array, 3, array.length - 3);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads BLOCK_A_ID, increments byte 5 of the raw object with its header included, and writes
     * the object back; the byte wraps from 127 to -128.
     */
    private void bumpCounterFive() {
        final byte[] data = this.applyCounter(KeyOneClient.BLOCK_A_TAG, KeyOneClient.BLOCK_A_ID);
        final int n = 5;
        ++data[n];
        this.writeChunked(KeyOneClient.BLOCK_A_TAG, KeyOneClient.BLOCK_A_ID, data);
    }

    /**
     * Same as bumpCounterFive for byte 7; createCsr, installCertificate and revokeCertificate call
     * it between their writes.
     */
    private void bumpCounterSeven() {
        final byte[] data = this.applyCounter(KeyOneClient.BLOCK_A_TAG, KeyOneClient.BLOCK_A_ID);
        final int n = 7;
        ++data[n];
        this.writeChunked(KeyOneClient.BLOCK_A_TAG, KeyOneClient.BLOCK_A_ID, data);
    }

    /**
     * Exact two-byte comparison against each KeyFileInfo id; nextFreeIdB uses it.
     */
    private boolean containsKeyId(final List list, final byte[] array) {
        for (final KeyFileInfo keyFileInfo : (List<KeyFileInfo>) list) {
            if (Arrays.equals(keyFileInfo.getId(), array)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the candidate with each KeyEntry's getKeyBytes; nextFreeIdA uses it.
     */
    private boolean containsHandle(final List list, final byte[] array) {
        for (final KeyEntry keyEntry : (List<KeyEntry>) list) {
            if (Arrays.equals(keyEntry.getKeyBytes(), array)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java-serializes the collection; on IOException it prints the trace and returns null.
     */
    private byte[] serializeCerts(final InactiveCertificates inactiveCertificates) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(inactiveCertificates);
            objectOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                byteArrayOutputStream.close();
            }
            catch (IOException ex2) {}
        }
    }

    /**
     * Reads BLOCK_D_ID and walks back from the end in 12-byte steps while more than 12 bytes
     * remain, so objects of 12 bytes or less give an empty list. Each step takes the id from the
     * bytes 5 and 6 from the end, reversed, plus the byte 8 from the end; this undoes the order
     * writeCounterRecord stores. For example, 28 bytes give two records, read from bytes 23, 22,
     * 20 and 11, 10, 8.
     */
    private List loadKeyFileList() {
        final byte[] data = this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID);
        int n = (short)data.length;
        final ArrayList list = new ArrayList();
        if (n < 12) {
            return list;
        }
        while (n > 12) {
            list.add(new KeyFileInfo(new byte[] { data[n - 5], data[n - 6] }, data[n - 8]));
            n -= 12;
        }
        return list;
    }

    /**
     * Hex-decodes and deserializes the string stored under "inactive_certs"; any failure,
     * including a missing entry or prefs not yet set, yields a new InactiveCertificates.
     */
    private InactiveCertificates loadInactiveCerts() {
        try {
            final byte[] serialized = CryptoUtils.fromHex(this.prefs.getString("inactive_certs", (String)null));
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serialized);
            final InactiveCertificates inactiveCertificates = (InactiveCertificates) new ObjectInputStream(byteArrayInputStream).readObject();
            if (inactiveCertificates != null) {
                return inactiveCertificates;
            }
            return new InactiveCertificates();
        }
        catch (Exception ex) {
            return new InactiveCertificates();
        }
    }

    /**
     * Writes b into slot n of the BLOCK_B_ID body, n2 bytes before the slot's end, at index (n +
     * 1) * 86 - n2. For example, n = 2 and n2 = 1 writes index 257, the last byte of the third
     * slot, and n2 = 6 writes 252. An n of -1 from findSlotIndex gives a negative index and the
     * array access throws.
     */
    private void patchSlotByte(final int n, final int n2, final byte b) {
        final byte[] unwrapTlv = this.unwrapTlv(this.applyCounter(KeyOneClient.BLOCK_B_TAG, KeyOneClient.BLOCK_B_ID));
        unwrapTlv[(n + 1) * 86 - n2] = b;
        this.writeChunked(KeyOneClient.BLOCK_B_TAG, KeyOneClient.BLOCK_B_ID, this.wrapWithTlv(KeyOneClient.BLOCK_B_ID, unwrapTlv));
    }

    /**
     * Stores a 12-byte container record in BLOCK_D_ID: 1, 0, 0, 0, b2, -102, the key id reversed,
     * two -1 bytes and two zeros. The body starts with one lead byte, so record n occupies bytes
     * n*12+1 to n*12+12; an existing record at that place is replaced, otherwise the record is
     * appended.
     */
    public void writeCounterRecord(final byte b, final byte b2, final byte[] array, int n) throws IOException {
        final byte[] array2 = { 1, 0, 0, 0, b2, -102, array[1], array[0], -1, -1, 0, 0 };
        final byte[] current = this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID);
        byte[] unwrapTlv;
        // An object of 3 bytes or less has no body; that case is then treated as the lone lead
        // byte 1.
        if (current.length > 3) {
            unwrapTlv = this.unwrapTlv(current);
        }
        else {
            unwrapTlv = null;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (unwrapTlv == null) {
            unwrapTlv = new byte[] { 1 };
        }
        this.findEmptyOffset(current);
        StringBuilder sb = new StringBuilder();
        sb.append("cmapIndx: ");
        sb.append(n);
        sb.append(" body length: ");
        sb.append(unwrapTlv.length);

        // The first record into an empty list is just the lead byte followed by the record.
        if (n == 0 && unwrapTlv.length == 1) {
            byteArrayOutputStream.write(unwrapTlv);
            byteArrayOutputStream.write(array2);
            this.writeChunked(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID, this.wrapWithTlv(KeyOneClient.BLOCK_D_ID, byteArrayOutputStream.toByteArray()));
        }
        else {
            // For example, a 25-byte body (lead byte and two records) with n = 1 gives 12 < 24, so
            // bytes 13 to 24 are overwritten; n = 2 gives 24, which is not below 24, so the record
            // is appended.
            n *= 12;
            if (n < unwrapTlv.length - 1) {
                System.arraycopy(array2, 0, unwrapTlv, n + 1, 12);
                this.writeChunked(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID, this.wrapWithTlv(KeyOneClient.BLOCK_D_ID, unwrapTlv));
                this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID);
            }
            else {
                byteArrayOutputStream.write(unwrapTlv);
                byteArrayOutputStream.write(array2);
                this.writeChunked(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_D_ID, this.wrapWithTlv(KeyOneClient.BLOCK_D_ID, byteArrayOutputStream.toByteArray()));
            }
        }
    }

    /**
     * Returns -1 without contacting the applet when its file system is not ready; otherwise both
     * PINs go as UTF-8 bytes and the applet's result is returned.
     */
    public int changePin(final String s, final String s2) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!this.applet.isFileSystemReady()) {
            return -1;
        }
        return this.applet.changePin(s.getBytes(StandardCharsets.UTF_8), s2.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each key string is digested from its UTF-16LE bytes into a 24-byte buffer followed by four 1
     * bytes, so the digest can be at most 20 bytes. The new key is set only after the old one
     * verifies; otherwise the result is false.
     */
    public boolean changeAdminKey(final String s, final String s2) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!this.applet.isFileSystemReady()) {
            return false;
        }
        final byte[] array = new byte[24];
        final byte[] array2 = { 1, 1, 1, 1 };
        final byte[] digest = CryptoUtils.digest(s.getBytes(StandardCharsets.UTF_16LE), 0, s.getBytes(StandardCharsets.UTF_16LE).length);
        System.arraycopy(digest, 0, array, 0, digest.length);
        System.arraycopy(array2, 0, array, digest.length, 4);
        final byte[] array3 = new byte[24];
        // The copy length comes from the first digest, which relies on both digests having the
        // same size.
        System.arraycopy(CryptoUtils.digest(s2.getBytes(StandardCharsets.UTF_16LE), 0, s2.getBytes(StandardCharsets.UTF_16LE).length), 0, array3, 0, digest.length);
        System.arraycopy(array2, 0, array3, digest.length, 4);
        if (this.applet.verifyAdminKey(array)) {
            return this.applet.setAdminKey(array3);
        }
        return false;
    }

    /**
     * Removes a certificate and its container from the card objects. When the key id from
     * findCertKeyId passes the compareArrays check against two zero bytes, the certificate file
     * and its BLOCK_C_ID entry are blanked and the container is found through the key index stored
     * there; otherwise it is found from the key handler. Both branches clear the matching record
     * in BLOCK_D_ID, zero the 86-byte slot with the same index in BLOCK_B_ID, and write the
     * changed objects back.
     */
    public void revokeCertificate(final X509Certificate2 x509Certificate2) throws FileNotFoundException {
        final byte[] findCertKeyId = this.findCertKeyId(x509Certificate2.getCertificate());
        final Record record1 = this.findRecord("", new byte[] { -33, 31 });
        int n = 7;
        if (findCertKeyId != null && CryptoUtils.compareArrays(findCertKeyId, 0, new byte[] { 0, 0 }, 0, 2) != 1) {
            this.bumpCounterSeven();
            // The certificate's file is replaced by three bytes: its id and a 0.
            this.writeChunked(CryptoUtils.fromHex(this.fieldSix), findCertKeyId, new byte[] { findCertKeyId[0], findCertKeyId[1], 0 });
            // BLOCK_C_ID stores the id reversed, so the search looks for the reversed pair; the
            // byte 5 after it must be -96, the marker parseKeyFiles tests, or nothing more is
            // changed.
            final int offset = CryptoUtils.indexOf(record1.GetData(), 0, record1.GetData().length - 1, new byte[] { findCertKeyId[1], findCertKeyId[0] });
            final byte[] data = record1.GetData();
            final int markerOffset = offset + 5;
            if (data[markerOffset] != -96) {
                return;
            }
            record1.GetData()[offset] = 0;
            record1.GetData()[offset + 1] = 0;
            record1.GetData()[offset + 4] = -1;
            record1.GetData()[markerOffset] = -1;
            record1.GetData()[markerOffset] = -1;
            record1.GetData()[offset - 20] = 0;
            // Subtracting 48 here and adding 129 below undoes keyHandlerByte: a second id byte of
            // -127 gives 48, then 0, then 129, which as a byte is -127 again, so the search below
            // looks for the container's key id byte.
            final byte keyIndex = (byte)(record1.GetData()[offset - 7] - 48);
            this.sendMessage("" + CryptoUtils.toHex(new byte[] { (byte)(keyIndex + 129) }));
            this.sendMessage("");
            final byte[] unwrapTlv = this.unwrapTlv(this.findRecord("", new byte[] { -33, 32 }).GetData());
            // n starts at 7, the body index of the key id's second byte in the first record (lead
            // byte plus offset 6), and steps one record at a time.
            while (n < unwrapTlv.length && unwrapTlv[n] != (byte)(keyIndex + 129)) {
                n += 12;
            }
            if (n >= unwrapTlv.length) {
                return;
            }
            // In the matched record this sets both key id bytes to -1, clears the b2 byte and the
            // byte after it, and clears the record's first byte at n - 6.
            unwrapTlv[n] = -1;
            unwrapTlv[n + 1] = -1;
            unwrapTlv[n - 1] = 0;
            unwrapTlv[n - 2] = 0;
            unwrapTlv[n - 6] = 0;
            final byte[] wrapWithTlv = this.wrapWithTlv(new byte[] { -33, 32 }, unwrapTlv);
            // n is 12k + 7 for record k, so n / 12 recovers k; for example, n = 19 zeroes bytes 86
            // to 171 of the BLOCK_B_ID body.
            final int n2 = n / 12;
            final byte[] unwrapTlv2 = this.unwrapTlv(this.findRecord("", new byte[] { -33, 35 }).GetData());
            System.arraycopy(new byte[86], 0, unwrapTlv2, n2 * 86, 86);
            final byte[] wrapWithTlv2 = this.wrapWithTlv(new byte[] { -33, 35 }, unwrapTlv2);
            // The literal tags and ids here equal BLOCK_C_TAG with BLOCK_C_ID, BLOCK_C_TAG with
            // BLOCK_D_ID, and BLOCK_B_TAG with BLOCK_B_ID.
            this.writeChunked(new byte[] { -96, 0 }, new byte[] { -33, 31 }, record1.GetData());
            this.writeChunked(new byte[] { -96, 0 }, new byte[] { -33, 32 }, wrapWithTlv);
            this.writeChunked(new byte[] { -96, 16 }, new byte[] { -33, 35 }, wrapWithTlv2);
        }
        else {
            // Without a certificate record the container can only be found by the key handler, so
            // an empty handler ends the call.
            if ("".equals(x509Certificate2.getKeyHandler())) {
                return;
            }
            this.sendMessage("" + x509Certificate2.getKeyHandler());
            this.sendMessage("");
            final byte[] unwrapTlv = this.unwrapTlv(this.findRecord("", new byte[] { -33, 32 }).GetData());
            // Here the handler's second byte is compared directly with the stored key id byte,
            // with no keyHandlerByte round trip.
            final byte b1 = CryptoUtils.fromHex(x509Certificate2.getKeyHandler())[1];
            while (n < unwrapTlv.length && unwrapTlv[n] != b1) {
                n += 12;
            }
            if (n >= unwrapTlv.length) {
                return;
            }
            unwrapTlv[n] = -1;
            unwrapTlv[n + 1] = -1;
            unwrapTlv[n - 1] = 0;
            unwrapTlv[n - 2] = 0;
            unwrapTlv[n - 6] = 0;
            final byte[] wrapWithTlv = this.wrapWithTlv(KeyOneClient.BLOCK_D_ID, unwrapTlv);
            final int n2 = n / 12;
            final byte[] unwrapTlv2 = this.unwrapTlv(this.findRecord("", KeyOneClient.BLOCK_B_ID).GetData());
            System.arraycopy(new byte[86], 0, unwrapTlv2, n2 * 86, 86);
            final byte[] wrapWithTlv2 = this.wrapWithTlv(KeyOneClient.BLOCK_B_ID, unwrapTlv2);
            this.writeChunked(new byte[] { -96, 0 }, new byte[] { -33, 32 }, wrapWithTlv);
            this.writeChunked(new byte[] { -96, 16 }, KeyOneClient.BLOCK_B_ID, wrapWithTlv2);
        }
        CryptoUtils.toHex(findCertKeyId);
    }

    public void initApplet() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.applet.encryptAdminKeyFile();
    }

    public void finishApplet() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.applet.encryptPin();
    }

    /**
     * Returns the first two bytes of the record in file fieldSix whose stored certificate equals
     * x509Certificate. It returns {0, 0} when the file has 3 or fewer records, cannot be found, or
     * nothing matches. If several records match, the last one wins, since the loop does not stop.
     */
    public byte[] findCertKeyId(final X509Certificate x509Certificate) {
        final byte[] array = new byte[2];
        final Record[] records;
        try {
            (this.applet = GidsApplet.getInstance(this.context)).getAllFiles();
            records = this.applet.getRecords((short) CryptoUtils.parseHex(this.fieldSix));
            if (records.length <= 3) {
                return array;
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return array;
        }
        for (int n = 0; n < records.length; ++n) {
            final Record record = records[n];
            if (record == null) {
                continue;
            }
            try {
                final byte[] data = record.GetData();
                // 0x78 marks a zlib-compressed certificate body
                if (data[9] == 120) {
                    final byte[] inflated = CryptoUtils.decompress(data, 9, data.length - 9);
                    // The short at offset 2 plus 4 is taken as the certificate's full length, as
                    // for a DER sequence with a four-byte header: a stated length of 1200 copies
                    // 1204 bytes out of the inflated data.
                    final int n2 = CryptoUtils.readShort(inflated, (short)2) + 4;
                    final byte[] array2 = new byte[n2];
                    System.arraycopy(inflated, 0, array2, 0, n2);
                    if (((X509Certificate) CertificateFactory.getInstance("").generateCertificate(new ByteArrayInputStream(array2))).equals(x509Certificate)) {
                        System.arraycopy(data, 0, array, 0, 2);
                    }
                }
            }
            catch (Exception ex) {
            }
        }
        return array;
    }

    /**
     * Allocates a new key container, generates its key pair through the applet and returns a CSR
     * with the key id. Only 1024 and 2048 bit lengths are accepted, mapped to the byte 6 or 7 that
     * the setup, key generation and container commands carry. In order: read BLOCK_C_ID and
     * BLOCK_D_ID, reserve a slot, pick a key id, send setup, generate, register with
     * writeCounterRecord, bumping the BLOCK_A_ID counters between writes.
     */
    public CsrContainer createCsr(final CertificateProfile certificateProfile, final UserData userData) throws Exception {
        byte b;
        if (certificateProfile.getKeyLength() == 1024) {
            b = 6;
        }
        else {
            if (certificateProfile.getKeyLength() != 2048) {
                throw new Exception("Unknown key length");
            }
            b = 7;
        }
        final List keyFiles = this.parseKeyFiles(this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_C_ID));
        final List loadKeyFileList = this.loadKeyFileList();
        this.bumpCounterSeven();
        this.cmapIndx = this.allocateSlot();
        this.bumpCounterSeven();
        this.patchSlotByte(this.cmapIndx, 1, (byte)4);
        this.bumpCounterFive();
        // Throws FileFullException when every handle is taken, before any command for the new key
        // is sent.
        this.nextFreeIdA(keyFiles);
        this.keyId = this.nextFreeIdB(loadKeyFileList);
        this.sendSetupApdu(this.keyId, (byte)0, b);
        this.clearMessage();
        final KeyPair generateKeyPair = this.generateKeyPair(this.keyId, (byte)0, b);
        this.writeCounterRecord((byte)0, b, this.keyId, this.cmapIndx);
        this.bumpCounterSeven();
        // The DN value needs a '[' and at least four space-separated words: substring throws when
        // '[' is missing, and words 2 and 3 form the text added to the common name, so "a b c d"
        // gives "c d".
        final String s = (String) certificateProfile.getSubjectDnFields().get("");
        final String[] split = s.split(" ");
        s.substring(s.indexOf("["), s.indexOf("]") + 1);
        final StringBuilder sb = new StringBuilder();
        sb.append(split[2]);
        sb.append(" ");
        sb.append(split[3]);
        return new CsrContainer(buildCsr(generateKeyPair, userData, sb.toString(), certificateProfile), this.keyId);
    }

    /**
     * Finds the CRTKeyFile whose file id equals the short at the start of array; a file without an
     * in-memory key falls back to AndroidKeyStore by the file's key name. Returns null if no such
     * file exists.
     */
    public KeyPair loadKeyPair(final byte[] array) {
        final File[] files = this.applet.getAllFiles();
        for (int length = files.length, i = 0; i < length; ++i) {
            final File file = files[i];
            if (file != null && file.getFileID() == CryptoUtils.readShort(array, (short)0) && file instanceof CRTKeyFile) {
                final CRTKeyFile crtKeyFile = (CRTKeyFile)file;
                if (crtKeyFile.GetKey() == null) {
                    return this.loadKeyPairByAlias(crtKeyFile.getKeyName());
                }
                return crtKeyFile.GetKey();
            }
        }
        return null;
    }

    /**
     * Applies the same subject text rule as createCsr to an existing pair and key id, without
     * touching any card object.
     */
    public CsrContainer createCsrWithKey(final KeyPair keyPair, final byte[] array, final CertificateProfile certificateProfile, final UserData userData) {
        final String s = (String) certificateProfile.getSubjectDnFields().get("");
        s.substring(s.indexOf("["), s.indexOf("]") + 1);
        final String[] split = s.split(" ");
        final StringBuilder sb = new StringBuilder();
        sb.append(split[2]);
        sb.append(" ");
        sb.append(split[3]);
        return new CsrContainer(buildCsr(keyPair, userData, sb.toString(), certificateProfile), array);
    }

    /**
     * Walks the records the same way as findCertKeyId and collects every certificate that decodes;
     * records whose byte 9 is not 120, or that fail to inflate or parse, are left out.
     */
    public List listCertificates() {
        final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        final Record[] records;
        try {
            (this.applet = GidsApplet.getInstance(this.context)).getAllFiles();
            records = this.applet.getRecords((short) CryptoUtils.parseHex(this.fieldSix));
            if (records.length <= 3) {
                return list;
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return list;
        }
        for (int n = 0; n < records.length; ++n) {
            final Record record = records[n];
            if (record == null) {
                continue;
            }
            try {
                final byte[] data = record.GetData();
                // 0x78 marks a zlib-compressed certificate body
                if (data[9] == 120) {
                    final byte[] inflated = CryptoUtils.decompress(data, 9, data.length - 9);
                    final int n2 = CryptoUtils.readShort(inflated, (short)2) + 4;
                    final byte[] array = new byte[n2];
                    System.arraycopy(inflated, 0, array, 0, n2);
                    list.add((X509Certificate)CertificateFactory.getInstance("").generateCertificate(new ByteArrayInputStream(array)));
                }
            }
            catch (Exception ex) {
            }
        }
        return list;
    }

    /**
     * Reads a data object by sending the tag followed by the id to processGetData; callers treat
     * the result as a full TLV and pass it to unwrapTlv or index it with the header included.
     */
    public byte[] applyCounter(final byte[] array, final byte[] array2) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(new byte[0]);
            byteArrayOutputStream.write(array);
            byteArrayOutputStream.write(new byte[0]);
            byteArrayOutputStream.write(array2);
            return this.applet.processGetData(byteArrayOutputStream.toByteArray());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Either half is null when the alias is missing or has no private key entry.
     */
    public KeyPair loadKeyPairByAlias(final String s) {
        final PrivateKey privateKey = this.getPrivateKeyByAlias(s);
        final PublicKey publicKey = this.getPublicKeyByAlias(s);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Loads AndroidKeyStore and returns the private key of the entry named exactly s; any failure
     * is swallowed and gives null.
     */
    public PrivateKey getPrivateKeyByAlias(final String s) {
        try {
            final KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            final Enumeration<String> aliases = instance.aliases();
            while (aliases.hasMoreElements()) {
                final String s2 = aliases.nextElement();
                if (s2.equals(s)) {
                    final KeyStore.Entry entry = instance.getEntry(s, (KeyStore.ProtectionParameter)null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        continue;
                    }
                    return ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }

    /**
     * Finds a key store entry whose certificate has the same RSA modulus as x509Certificate; only
     * the modulus is compared, and the last match wins. A non-RSA certificate or any key store
     * error gives null.
     */
    public PrivateKey getPrivateKeyForCert(final X509Certificate x509Certificate) {
        try {
            final RSAKey rsaKey = (RSAPublicKey)x509Certificate.getPublicKey();
            final KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            final Enumeration<String> aliases = instance.aliases();
            PrivateKey privateKey = null;
            while (aliases.hasMoreElements()) {
                final String s = aliases.nextElement();
                final KeyStore.Entry entry = instance.getEntry(s, (KeyStore.ProtectionParameter)null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    if (((RSAPublicKey)((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey()).getModulus().equals(rsaKey.getModulus())) {
                        privateKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                    }
                }
            }
            return privateKey;
        }
        catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Stores a certificate on the card and marks its container. It takes a free handle from
     * nextFreeIdA, compresses the certificate into a record for it, updates BLOCK_C_ID and writes
     * the record. It then finds the container by the key handler's second byte and patches its
     * slot. A step's status is returned at once unless it is -28672, which is also what the whole
     * sequence returns on success.
     */
    public short installCertificate(final X509Certificate2 x509Certificate2) throws IOException, CertificateEncodingException, DataFormatException, FileFullException {
        this.bumpCounterSeven();
        final byte[] nextFreeIdA = this.nextFreeIdA(this.parseKeyFiles(this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_C_ID)));
        final byte[] buildCertRecord = this.buildCertRecord(nextFreeIdA, x509Certificate2.getCertificate().getEncoded());
        short writeChunked = this.writeCertRecord(nextFreeIdA, x509Certificate2.getKeyHandler());
        if (writeChunked != -28672) {
            return writeChunked;
        }
        this.applyCounter(KeyOneClient.BLOCK_C_TAG, KeyOneClient.BLOCK_C_ID);
        this.bumpCounterSeven();
        writeChunked = this.writeChunked(KeyOneClient.BLOCK_B_TAG, nextFreeIdA, buildCertRecord);
        if (writeChunked != -28672) {
            return writeChunked;
        }
        this.bumpCounterSeven();
        // The key handler's second byte must match a key id in BLOCK_D_ID; otherwise findSlotIndex
        // gives -1 and patchSlotByte throws.
        final int n = this.findSlotIndex(CryptoUtils.fromHex(x509Certificate2.getKeyHandler())[1]);
        // Sets the slot's last byte to 4 and the byte six from its end to 3.
        this.patchSlotByte(n, 1, (byte)4);
        this.patchSlotByte(n, 6, (byte)3);
        this.bumpCounterSeven();
        return -28672;
    }

    /**
     * The entry is cast to PrivateKeyEntry without a check, so any other entry type ends in the
     * swallowed exception and null.
     */
    public PublicKey getPublicKeyByAlias(final String s) {
        try {
            final KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            final Enumeration<String> aliases = instance.aliases();
            while (aliases.hasMoreElements()) {
                final String s2 = aliases.nextElement();
                if (s2.equals(s)) {
                    return ((KeyStore.PrivateKeyEntry) instance.getEntry(s, (KeyStore.ProtectionParameter)null)).getCertificate().getPublicKey();
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }

    /**
     * Personalizes the applet: sends the command strings in a fixed order with the encoded s and
     * s2 inserted, then resets the stored inactive certificates and saves the file system. s is
     * encoded the way changeAdminKey encodes keys; s2 goes as one length byte followed by its
     * UTF-8 bytes.
     */
    public void initializeStorage(final String s, final String s2) throws NoSuchAlgorithmException {
        final byte[] array = new byte[24];
        final byte[] array2 = { 1, 1, 1, 1 };
        final byte[] digest = CryptoUtils.digest(s.getBytes(StandardCharsets.UTF_16LE), 0, s.getBytes(StandardCharsets.UTF_16LE).length);
        System.arraycopy(digest, 0, array, 0, digest.length);
        System.arraycopy(array2, 0, array, digest.length, 4);
        // The length prefix is a single byte, so 128 or more UTF-8 bytes give a negative stored
        // byte, and more than 255 wrap.
        final byte[] array3 = new byte[s2.getBytes(StandardCharsets.UTF_8).length + 1];
        array3[0] = (byte)s2.getBytes(StandardCharsets.UTF_8).length;
        System.arraycopy(s2.getBytes(StandardCharsets.UTF_8), 0, array3, 1, s2.getBytes(StandardCharsets.UTF_8).length);
        this.sendMessage(this.userName);
        this.sendMessage(this.tagOne);
        final StringBuilder sb = new StringBuilder();
        sb.append(this.headerPrefix);
        sb.append(CryptoUtils.toHex(array3));
        sb.toString();
        final StringBuilder sb2 = new StringBuilder();
        sb2.append(this.headerPrefix);
        sb2.append(CryptoUtils.toHex(array3));
        this.sendMessage(sb2.toString());
        this.sendMessage(this.tagTwo);
        this.sendMessage(bodyB);
        this.sendMessage(tagSeven);
        this.sendMessage(bodyB);
        this.sendMessage(tagThree);
        this.sendMessage(bodyB);
        this.sendMessage(this.tagFour);
        this.sendMessage(bodyB);
        this.sendMessage(tagFive);
        this.sendMessage(bodyB);
        this.sendMessage(this.tagEight);
        this.sendMessage(bodyB);
        this.sendMessage(tagSix);
        this.sendMessage(bodyB);
        final StringBuilder sb3 = new StringBuilder();
        sb3.append(this.headerSuffix);
        sb3.append(CryptoUtils.toHex(array));
        sb3.append(this.fieldEight);
        sb3.toString();
        final StringBuilder sb4 = new StringBuilder();
        sb4.append(this.headerSuffix);
        sb4.append(CryptoUtils.toHex(array));
        sb4.append(this.fieldEight);
        this.sendMessage(sb4.toString());
        this.sendMessage(this.fieldOne);
        this.sendMessage(this.fieldTwo);
        this.sendMessage(this.fieldThree);
        this.sendMessage(this.tagNine);
        // Twenty fresh random bytes are appended to certAlias on each call, so repeated
        // initialization sends a different value.
        final byte[] array4 = new byte[20];
        new SecureRandom().nextBytes(array4);
        final StringBuilder sb5 = new StringBuilder();
        sb5.append(this.certAlias);
        sb5.append(CryptoUtils.toHex(array4));
        sb5.toString();
        final StringBuilder sb6 = new StringBuilder();
        sb6.append(this.certAlias);
        sb6.append(CryptoUtils.toHex(array4));
        this.sendMessage(sb6.toString());
        this.sendMessage(this.fieldFour);
        this.sendMessage(this.fieldFive);
        // prefs and prefsEditor are first set here; if getting them fails, the exception is
        // ignored and the save below only prints an error.
        try {
            this.prefs = this.context.getSharedPreferences("inactive_certs", 0);
            this.prefsEditor = this.prefs.edit();
        }
        catch (Exception ex) {
        }
        this.inactiveCerts = this.loadInactiveCerts();
        // Clears any stored inactive certificates and writes the empty collection back under the
        // same key.
        this.inactiveCerts.getCerts().clear();
        this.saveInactiveCerts(this.inactiveCerts, "inactive_certs");
        // The applet's file system is saved last, after every command has been sent.
        this.applet.saveFileSystem();
    }

    public boolean isAppletReady() {
        return this.applet.isFileSystemReady();
    }

    /**
     * Writes data in commands of at most 255 bytes, each made of the tag, a length byte and the
     * chunk; a full chunk's length byte is -1, which is 255 unsigned. For example, 600 bytes go
     * out as 255, 255 and 90. It returns the first status other than -28672, or -28672 when every
     * chunk is accepted or data is empty.
     */
    public short writeChunked(final byte[] array, final byte[] array2, final byte[] array3) {
        try {
            int i = array3.length;
            int n = 0;
            while (i > 0) {
                if (i > 255) {
                    final byte[] array4 = new byte[255];
                    System.arraycopy(array3, n, array4, 0, 255);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byteArrayOutputStream.write(new byte[0]);
                    byteArrayOutputStream.write(array);
                    byteArrayOutputStream.write(-1);
                    byteArrayOutputStream.write(array4);
                    final short status = this.applet.processPutDataStatus(new ApduCommand(byteArrayOutputStream.toByteArray()));
                    if (status != -28672) {
                        return status;
                    }
                    n += 255;
                    i -= 255;
                }
                else {
                    final byte[] array5 = new byte[i];
                    System.arraycopy(array3, n, array5, 0, i);
                    final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                    byteArrayOutputStream2.write(new byte[0]);
                    byteArrayOutputStream2.write(array);
                    byteArrayOutputStream2.write((byte)i);
                    byteArrayOutputStream2.write(array5);
                    final short status2 = this.applet.processPutDataStatus(new ApduCommand(byteArrayOutputStream2.toByteArray()));
                    if (status2 != -28672) {
                        return status2;
                    }
                    n += i;
                    i -= i;
                }
            }
            return -28672;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores the serialized collection as hex under key s and commits synchronously; failures,
     * including an editor that was never set, only print a stack trace.
     */
    public void saveInactiveCerts(final InactiveCertificates inactiveCertificates, final String s) {
        try {
            final String serialized = CryptoUtils.toHex(this.serializeCerts(inactiveCertificates));
            this.prefsEditor.putString(s, serialized);
            this.prefsEditor.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encodes s the same way changeAdminKey encodes keys and passes it to resetPin with the new
     * PIN in UTF-8; returns false when the applet's file system is not ready.
     */
    public boolean unblockPin(final String s, final String s2) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!this.applet.isFileSystemReady()) {
            return false;
        }
        final byte[] array = new byte[24];
        final byte[] array2 = { 1, 1, 1, 1 };
        final byte[] digest = CryptoUtils.digest(s.getBytes(StandardCharsets.UTF_16LE), 0, s.getBytes(StandardCharsets.UTF_16LE).length);
        System.arraycopy(digest, 0, array, 0, digest.length);
        System.arraycopy(array2, 0, array, digest.length, 4);
        return this.applet.resetPin(array, s2.getBytes(StandardCharsets.UTF_8));
    }

    public int verifyPin(final String s) {
        return this.applet.verifyPin(s);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable propagates;
        // the RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // accepts the path.
        throw (T) thrown;
    }

    static {
        // BLOCK_A_TAG and BLOCK_B_TAG hold the same bytes, and container records are read with
        // BLOCK_C_TAG paired with BLOCK_D_ID.
        BLOCK_A_TAG = new byte[] { -96, 16 };
        BLOCK_A_ID = new byte[] { -33, 34 };
        BLOCK_B_TAG = new byte[] { -96, 16 };
        BLOCK_B_ID = new byte[] { -33, 35 };
        BLOCK_C_TAG = new byte[] { -96, 0 };
        BLOCK_C_ID = new byte[] { -33, 31 };
        BLOCK_D_TAG = new byte[] { -96, 18 };
        BLOCK_D_ID = new byte[] { -33, 32 };
    }
}
