package certs;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * What a certificate row shows: the subject's and the issuer's common names, the end of the
 * validity and whether the certificate is valid today.
 */
public final class CertUtil {

    private CertUtil() {
    }

    public static String getSubject(X509Certificate certificate) {
        // The encoded name is parsed again by Bouncy Castle to read the CN.
        return commonName(certificate.getSubjectX500Principal().getEncoded());
    }

    public static String getIssuer(X509Certificate certificate) {
        return commonName(certificate.getIssuerX500Principal().getEncoded());
    }

    public static String getValidDate(X509Certificate certificate) {
        // Locale.US keeps the digits ASCII; the date is Gregorian, in the device's time zone.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(certificate.getNotAfter());
    }

    public static boolean isValid(X509Certificate certificate) {
        try {
            // Checked against the device clock; an expired and a not yet valid certificate both
            // throw.
            certificate.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The CN of a name, or the whole name when it has none.
     */
    private static String commonName(byte[] encodedName) {
        X500Name name = X500Name.getInstance(encodedName);
        RDN[] cn = name.getRDNs(BCStyle.CN);
        // Only the first CN counts when there are several.
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : name.toString();
    }
}
