package ir.co.quaberex.dastinelib;

import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Base64 text of bytes and certificates, byte joining, and the certificate date checks that the
 * certificate lists use.
 */
public class Base64Encoder {

    /* A certificate ending within this many days counts as expiring soon. */
    private static final long EXPIRING_DAYS = 30;

    /**
     * Every byte array gives text, and an empty array gives an empty string.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /*
    * A certificate that cannot be encoded gives null, which matches no stored certificate.
    * */
    public static String encode(X509Certificate certificate) {
        try {
            return encode(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    public static byte[] decode(String data) {
        // The MIME decoder skips line breaks and any character outside the Base64 alphabet, so
        // wrapped text decodes too.
        return Base64.getMimeDecoder().decode(data);
    }

    public static byte[] combine(byte[] first, byte[] second) {
        // The result is the two arrays back to back; two 8-byte PIN blocks give 16 bytes.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /*
    * Installs the BouncyCastle provider that the CMS and certificate code use, once.
    * */
    public static void initialize() {
        // A provider already registered under the BouncyCastle name but of another class is
        // removed and replaced, so "BC" lookups reach this library's classes.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null
                || Security.getProvider(BouncyCastleProvider.PROVIDER_NAME).getClass() != BouncyCastleProvider.class) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            // addProvider puts it last, so it serves only lookups that name it.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static boolean isNotExpired(X509Certificate certificate) {
        // At the exact notAfter instant this is already false.
        return new Date().before(certificate.getNotAfter());
    }

    public static boolean isExpiringSoon(X509Certificate certificate) {
        // This is also true for certificates already past notAfter, since the difference is
        // negative. 30 days is 2,592,000,000 ms.
        return certificate.getNotAfter().getTime() - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(EXPIRING_DAYS);
    }
}
