/*
 * Signs and decrypts data with a private key held on a token reached through KeyOneClient. Each
 * public operation first calls verifyPin and, on a non-zero code, returns that code as decimal
 * text instead of a result. Otherwise it fetches the private key matching the caller's certificate
 * and hands it to a private helper. signRaw RSA-signs a hash of Base64 input, signHash opens
 * hex-encoded CMS enveloped data, and signCms builds hex-encoded CMS SignedData.
 */
package ir.co.quaberex.dastinelib;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.bouncycastle.cert.jcajce.JcaCertStore;

import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSEnvelopedData;

import org.bouncycastle.cert.X509CertificateHolder;

import org.bouncycastle.util.encoders.Hex;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;

import prirobex.CertProvider;
import prirobex.X509Certificate2;

public class DastinSigner {

    /**
     * Shared by every call; it checks the PIN, maps a certificate to its private key and lists the
     * stored certificates.
     */
    prirobex.KeyOneClient tokenManager;
    Context context;

    public DastinSigner(Context context){
        tokenManager = new prirobex.KeyOneClient(context);
        this.context=context;
    }

    private String decryptWithKey(String data, PrivateKey key) {

        try {
            // The input is a hex string of DER CMS EnvelopedData; only the first recipient is
            // tried, and the decrypted content comes back as Base64.
            CMSEnvelopedData msgP = new CMSEnvelopedData(Hex.decode(data));
            RecipientInformation recipientInfo = findRecipient(msgP);

            return Base64Encoder.encode(recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(key)));
        } catch (CMSException e) {
            // The CMS failure is wrapped in IOException and thrown unchecked, so callers can
            // receive an IOException the method does not declare.
            throw sneakyThrow(new IOException(e));
        }
    }

    private String buildCmsSignature(String data, PrivateKey key, X509Certificate cert,String algo, boolean isDetached) {

        String signAlg = "";

        switch (algo) {
            case "SHA256":
                signAlg = "";
                break;
            case "SHA512":
                signAlg = "";
                break;
            case "SHA1":
                signAlg = "";
                break;
            case "SHA384":
                signAlg = "";
                break;
        }

        try {

            // The default locale is saved, and both the JVM default and the app resources are
            // switched to English while the generator runs; the saved locale is put back right
            // after encoding.
            Locale currentLocale = Locale.getDefault();
            setLocale(Locale.ENGLISH);

            List<X509Certificate> certList = new ArrayList<>();
            certList.add(cert);
            JcaCertStore certs = new JcaCertStore(certList);

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(signAlg).build(key);

            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()).build(signer, holder));
            gen.addCertificates(certs);

            // Input is hex-decoded; the boolean goes to BouncyCastle's generate as its encapsulate
            // flag, so true puts the content inside the SignedData and false leaves it out; the
            // DER result is hex-encoded.
            String ret = Hex.toHexString(gen.generate(new CMSProcessableByteArray(Hex.decode(data)), isDetached).getEncoded());
            setLocale(currentLocale);

            return ret;
        } catch (GeneralSecurityException | CMSException | OperatorCreationException | IOException e) {
            throw sneakyThrow(new IOException(e));
        }
    }

    private byte[] digest(String data, String algo) throws NoSuchAlgorithmException {

        MessageDigest digest;
        // Input is Base64; the hash and the per-algorithm prefix array go to
        // Base64Encoder.combine, whose output is what gets signed. An algo other than SHA1,
        // SHA256, SHA384 or SHA512 leaves ret null.
        byte[] input = Base64Encoder.decode(data);
        byte[] ret = null;
        byte[] digestInfoValueSha1 = {};
        byte[] digestInfoValueSha256 = {};
        byte[] digestInfoValueSha384 = {};
        byte[] digestInfoValueSha512 = {};

        switch (algo) {
            case "SHA1":
                digest = MessageDigest.getInstance("SHA-1");
                digest.update(input, 0, input.length);
                ret = Base64Encoder.combine(digestInfoValueSha1, digest.digest());
                break;
            case "SHA256":
                digest = MessageDigest.getInstance("SHA-256");
                digest.update(input, 0, input.length);
                ret = Base64Encoder.combine(digestInfoValueSha256, digest.digest());
                break;
            case "SHA384":
                digest = MessageDigest.getInstance("SHA-384");
                digest.update(input, 0, input.length);
                ret = Base64Encoder.combine(digestInfoValueSha384, digest.digest());
                break;
            case "SHA512":
                digest = MessageDigest.getInstance("SHA-512");
                digest.update(input, 0, input.length);
                ret = Base64Encoder.combine(digestInfoValueSha512, digest.digest());
                break;
        }

        return ret;
    }

    private static RecipientInformation findRecipient(CMSEnvelopedData msgParser) {
        Iterator it = msgParser.getRecipientInfos().getRecipients().iterator();
        // Only the first recipient is used; an envelope with no recipients raises a
        // RuntimeException.
        if (it.hasNext()) {
            return (RecipientInformation) it.next();
        } else {
            throw new RuntimeException("Could not find recipient");
        }
    }

    private void setLocale(Locale locale)
    {

        Resources res = context.getResources();
        android.content.res.Configuration conf = res.getConfiguration();
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());

    }

    public String signRaw(String data, X509Certificate2 cert, String pin, String algo) {

        try {
            int errorCode =  tokenManager.verifyPin(pin);

            if(errorCode!=0){
                // A PIN failure is reported in-band as the code's text, e.g. 3 becomes "3", so
                // callers must tell it apart from a Base64 result.
                return String.valueOf(errorCode);
            }

            PrivateKey key = tokenManager.getPrivateKeyForCert(cert.getCertificate());
            byte[] data_byte = digest(data, algo);
            // PKCS#1 v1.5 padding in encrypt mode with the private key yields an RSA signature
            // over the bytes from digest.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] result = cipher.doFinal(data_byte, 0, data_byte.length);

            String finalResult = Base64Encoder.encode(result);

            return finalResult;
        }catch (Exception ex){
        }

        // Any exception, including the one from a null digest for an unknown algo, ends in the
        // catch above, and the method returns an empty string.
        return "";
    }

    public String signHash(String data, X509Certificate2 cert,String pin) {

        int errorCode =  tokenManager.verifyPin(pin);

        if(errorCode!=0){
            return String.valueOf(errorCode);
        }

        PrivateKey key = tokenManager.getPrivateKeyForCert(cert.getCertificate());
        // Despite the name, this decrypts hex CMS enveloped data with the token key and returns
        // the Base64 plaintext.
        return decryptWithKey(data, key);

    }

    public String signCms(String data, X509Certificate2 cert,String pin, String algo, boolean isDetached) {

        Base64Encoder.initialize();

        int errorCode =  tokenManager.verifyPin(pin);

        if(errorCode!=0){
            return String.valueOf(errorCode);
        }

        PrivateKey key = tokenManager.getPrivateKeyForCert(cert.getCertificate());
        // The same certificate serves as the key lookup and as the signer certificate embedded in
        // the CMS output.
        return buildCmsSignature(data, key, cert.getCertificate(), algo, isDetached);
    }

    public List<X509Certificate2> listCertificates(String deviceProvider,String pin) {
        List<X509Certificate2> certList = new ArrayList<>();
        List<X509Certificate> certs = tokenManager.listCertificates();

        for(X509Certificate cer:certs){
            // Each token certificate is wrapped with provider MKEYONE and an empty string.
            X509Certificate2 cer2 = new X509Certificate2(CertProvider.MKEYONE,"",cer);
            certList.add(cer2);
        }
        return certList;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) for flow
        // analysis.
        throw (T) thrown;
    }
}
