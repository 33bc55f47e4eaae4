/*
 * Checks CryptoUtils without Android. The first test makes a self-signed RSA certificate and signs
 * the UTF-16LE bytes of a text with SHA1withRSA. It then expects verifySignature to accept that
 * text and refuse any other, with getSubjectName giving just the CN value. The second test
 * round-trips a small record through compress and decompress and checks the byte search and short
 * read on it.
 */
package prirobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CryptoUtilsTest {

    @Test
    public void activationReplyIsCheckedAgainstTheSignerCertificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; the certificate is valid for one day from now,
        // 86400000 ms.
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        X500Name name = new X500Name("CN=Signer");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(pair.getPrivate());
        // verifySignature must encode the text as UTF-16LE before checking, or even sysinfo itself
        // would fail.
        s.update("sysinfo".getBytes(StandardCharsets.UTF_16LE));
        String signature = CryptoUtils.toBase64(s.sign());
        String certificate = CryptoUtils.toBase64(cert.getEncoded());

        assertTrue(CryptoUtils.verifySignature(signature, "sysinfo", certificate));
        assertFalse(CryptoUtils.verifySignature(signature, "other", certificate));
        // Only the CN value, Signer, comes back, not the full distinguished name.
        assertEquals("Signer", CryptoUtils.getSubjectName(cert));
    }

    @Test
    public void certificateRecordsRoundTrip() throws Exception {
        // The 14-byte record has the 16-bit value 0x000A at offset 2, followed by ten bytes, 01
        // through 0A.
        byte[] der = CryptoUtils.fromHex("3082000A0102030405060708090A");
        byte[] packed = CryptoUtils.compress(der, 0, der.length);
        // The packed form starts with 0x78, the usual first byte of a zlib stream header.
        assertEquals(0x78, packed[0] & 0xff);
        assertArrayEquals(der, CryptoUtils.decompress(packed, 0, packed.length));
        // The pair 00 0A first occurs at bytes 2 and 3, so indexOf returns 2.
        assertEquals(2, CryptoUtils.indexOf(der, 0, der.length, new byte[]{0, 0x0A}));
        // readShort is big-endian: bytes 00 then 0A at offset 2 give 0x000A.
        assertEquals((short) 0x000A, CryptoUtils.readShort(der, (short) 2));
    }
}
