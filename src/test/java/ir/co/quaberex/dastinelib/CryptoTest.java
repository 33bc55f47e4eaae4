/*
 * Runs Crypto's card operations end to end over the simulated CCID reader. Before each test a
 * SimulatedIdCard is inserted into UsbCcidReader with a subject, a PIN of 1234 and a second code
 * of 87654321. A USB attach intent then lets Crypto reach the card. After each test the reader is
 * emptied by inserting null, so no card state carries over. Results are checked with the standard
 * JCA and BouncyCastle verifiers against the card's own certificate and key pair. Failures surface
 * as numeric code strings rather than exceptions.
 */
package ir.co.quaberex.dastinelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ccid.SimulatedIdCard;
import reader.ccid.UsbCcidReader;

/** Crypto against the card stand-in, through the CCID reader and T=1. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String SUBJECT = "CN=Test Holder,O=Test";
    private SimulatedIdCard card;
    private Crypto crypto;

    @Before
    public void insertCard() throws Exception {
        card = new SimulatedIdCard(SUBJECT, "1234", "87654321");
        UsbCcidReader.insert(card);
        crypto = new Crypto(RuntimeEnvironment.getApplication(), "", 1);
        // The attach intent must be accepted, since every later call goes through the reader that
        // this connects.
        assertTrue(crypto.getIntentHandler().handleIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @After
    public void removeCard() {
        // Inserting null leaves the reader without a card, so the next test's insertCard starts
        // from nothing.
        UsbCcidReader.insert(null);
    }

    private byte[] data() {
        return "data to sign".getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void listsAndSelectsCertificates() throws Exception {
        // With empty filters the card's single certificate is listed; filtering by the
        // Key_CertSign usage name drops it.
        assertEquals(1, crypto.getCertificates("", "").size());
        assertEquals(0, crypto.getCertificates("", "Key_CertSign").size());
        // An unknown serial such as 10 returns the code 23, while the card's own serial returns 0.
        assertEquals("23", crypto.selectCertificate(BigInteger.TEN));
        assertEquals("0", crypto.selectCertificate(card.certificate.getSerialNumber()));
        // Lookup by subject returns the certificate itself, Base64 of its DER encoding.
        assertEquals(Base64Encoder.encode(card.certificate.getEncoded()), crypto.selectCertificateBySubject(SUBJECT));
    }

    @Test
    public void signVerifiesWithCertificateKey() throws Exception {
        crypto.findCertificateFromToken();
        // Input is the Base64 of the raw data and the result is the Base64 signature. The check
        // below uses plain SHA256withRSA over the raw bytes, so sign must hash the data itself.
        String sig = crypto.sign(Base64Encoder.encode(data()), "1234", "SHA256");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(card.certificate.getPublicKey());
        verifier.update(data());
        assertTrue(verifier.verify(Base64Encoder.decode(sig)));
    }

    @Test
    public void cmsSignVerifies() throws Exception {
        crypto.findCertificateFromToken();
        // Passing true keeps the data inside the SignedData; the assert on getSignedContent below
        // depends on that.
        CMSSignedData cms = new CMSSignedData(Base64Encoder.decode(crypto.cmsSign(Base64Encoder.encode(data()), true, "1234", "SHA-1")));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(card.certificate)));
        assertArrayEquals(data(), (byte[]) cms.getSignedContent().getContent());
    }

    @Test
    public void cmsDecryptOpensEnvelope() throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // The envelope is made for the card's certificate with AES-128-CBC, so only the card's
        // private key can open it after the PIN.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(card.certificate));
        byte[] enveloped = gen.generate(new CMSProcessableByteArray(data()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        assertArrayEquals(data(), Base64Encoder.decode(crypto.cmsDecrypt(Base64Encoder.encode(enveloped), "1234")));
    }

    @Test
    public void readsCardData() {
        card.files.put(Crypto.EF_PRINTED_DATA, new byte[300]);
        // FaceImage.convert must return only the part from the FF D8 FF marker onward, dropping
        // the two bytes before it.
        card.files.put(Crypto.EF_FACE_IMAGE, new byte[]{1, 2, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 7});
        // Only 8 and 9 survive SignatureImage; the second byte, 2, matches the count of bytes
        // kept.
        card.files.put(Crypto.EF_SIGNATURE_IMAGE, new byte[]{0x5F, 2, 8, 9});
        assertEquals(Base64Encoder.encode(new byte[300]), crypto.readPrintedData("1234"));
        // The serial number is read without any PIN.
        assertEquals("12345678", crypto.getSerialNumber());
        assertEquals(Base64Encoder.encode(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 7}),
                new FaceImage(Base64Encoder.decode(crypto.readFaceImage("1234"))).convert());
        assertEquals(Base64Encoder.encode(new byte[]{8, 9}),
                new SignatureImage(Base64Encoder.decode(crypto.readSignatureImage("1234"))).getImage());
        // Custom field 3 yields the code string 83 instead of Base64 data.
        assertEquals("83", crypto.readCustomField("3", "1234"));
    }

    @Test
    public void wrongPinCountsTriesAndPukUnblocks() {
        // Two wrong PINs, one on a read and one on changePin, return different codes. After them
        // both the wrong and the right PIN get 29, so the right PIN is refused until unblockPin
        // succeeds with the card's second code.
        assertEquals("92", crypto.readPrintedData("0000"));
        assertEquals("91", crypto.changePin("0000", "1111"));
        assertEquals("29", crypto.readPrintedData("0000"));
        assertEquals("29", crypto.readPrintedData("1234"));
        assertEquals("192", crypto.unblockPin("00000000", "4321"));
        assertEquals("0", crypto.unblockPin("87654321", "4321"));
        assertEquals("0", crypto.changePin("4321", "1111"));
        // The new PIN 1111 passes. The fingerprint read returns 82, and the try counter afterwards
        // reads 3.
        assertEquals("82", crypto.readFingerprintImage("1111"));
        assertEquals(3, card.pinTries);
    }

    @Test
    public void configSignatureVerifiesOnlyForItsData() throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(card.keyPair.getPrivate());
        signer.update(Crypto.prepareData("<config/>"));
        String sig = Base64Encoder.encode(signer.sign());
        // parsePublicKey unwraps SubjectPublicKeyInfo, so verifySignature is given the bare RSA
        // public key structure rather than the full X.509 key info.
        String pub = Base64Encoder.encode(SubjectPublicKeyInfo.getInstance(card.keyPair.getPublic().getEncoded()).parsePublicKey().getEncoded());
        assertTrue(Crypto.verifySignature(Crypto.prepareData("<config/>"), sig, pub));
        // A single added space changes the prepared bytes, so the same signature must fail.
        assertFalse(Crypto.verifySignature(Crypto.prepareData("<config />"), sig, pub));
    }

    @Test
    public void insertAndRemoveEventsReachHandlers() {
        List<Integer> seen = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        };
        assertEquals("0", crypto.registerInsertEvent(handler));
        // Registering the same handler twice returns 17 the second time, and no second
        // registration is kept.
        assertEquals("17", crypto.registerInsertEvent(handler));
        crypto.registerRemoveEvent(handler);
        crypto.getReaderManager().handleIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        crypto.getReaderManager().handleIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Messages are posted to the main looper, so it is idled before the list is read. Exactly
        // 1 then 2 arrive, one per event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2), seen);
        // After the detach the card is gone, and getSerialNumber returns the code 89 instead of a
        // serial.
        assertEquals("89", crypto.getSerialNumber());
    }
}
