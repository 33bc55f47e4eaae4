package services;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the certificate service (/api/RevokeCertificate): keeps the certificates it issued,
 * signed by the replacement's test CA, under their tracking codes, and which of them are revoked.
 * RevokeCertificate revokes a certificate it issued when the revocation text is signed with that
 * certificate's key; a second revoke answers 1114, already revoked.
 */
public final class CertificateService {

    private static final Map<String, X509Certificate> issued = new HashMap<>();
    private static final Set<BigInteger> revoked = new HashSet<>();

    private CertificateService() {
    }

    static void register() {
        issued.clear();
        revoked.clear();
        ReplacementServices.route("/api/RevokeCertificate", exchange -> {
            JsonObject request = ReplacementServices.GSON.fromJson(ReplacementServices.body(exchange), JsonObject.class);
            try {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(request.get("certificate").getAsString().trim())));
                ReplacementServices.reply(exchange, 200, revoke(certificate, request.get("revokerequest").getAsString(),
                        request.get("revokerequestsign").getAsString()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
    }

    /** Issues a certificate for a key, valid for the given days, under a tracking code, as an earlier issuance did. */
    public static synchronized X509Certificate issue(String trackingCode, String subject, PublicKey key, int days) throws Exception {
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                ReplacementServices.certificate.getSubjectX500Principal(), new BigInteger(63, new SecureRandom()),
                now, new Date(now.getTime() + days * 24L * 3600 * 1000), new X500Principal(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ReplacementServices.key)));
        issued.put(trackingCode, certificate);
        return certificate;
    }

    private static synchronized Map<String, Object> revoke(X509Certificate certificate, String text, String signature) throws GeneralSecurityException {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!issued.containsValue(certificate)) {
            return refusal(answer, 1, "Not a certificate of this service");
        }
        if (revoked.contains(certificate.getSerialNumber())) {
            return refusal(answer, 1114, "The certificate is already revoked");
        }
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(certificate.getPublicKey());
        check.update(text.getBytes(StandardCharsets.UTF_16LE));
        if (!check.verify(Base64.getDecoder().decode(signature))) {
            return refusal(answer, 2, "The revocation request is not signed with the certificate's key");
        }
        revoked.add(certificate.getSerialNumber());
        answer.put("IsSuccess", true);
        answer.put("Description", "Revoked: " + certificate.getSerialNumber().toString(16));
        answer.put("ErrorCode", 0);
        answer.put("ErrorMessage", "");
        return answer;
    }

    private static Map<String, Object> refusal(Map<String, Object> answer, int code, String message) {
        answer.put("IsSuccess", false);
        answer.put("Description", message);
        answer.put("ErrorCode", code);
        answer.put("ErrorMessage", message);
        return answer;
    }
}
