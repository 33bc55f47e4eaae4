// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. The host (the
// runner and the tests) installs it; keys are kept in memory for the life of the process.
package hostkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class AndroidKeyStoreProvider extends Provider {

    /**
     * Keys live only in this static map for the life of the process and are shared by every
     * KeyStore instance, whereas Android keeps them in its keystore service across restarts.
     */
    static final Map<String, Slot> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "in-memory stand-in for AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Adds the provider once. */
    public static synchronized void install() {
        // Providers are JVM-wide; one installed by another Robolectric sandbox knows that sandbox's spec classes only.
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Private key and self-signed certificate of one alias. */
    static final class Slot {
        final PrivateKey key;
        final Certificate cert;

        Slot(PrivateKey key, Certificate cert) {
            this.key = key;
            this.cert = cert;
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Slot e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Slot e = ENTRIES.get(alias);
            return e == null ? null : new Certificate[]{e.cert};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Slot e = ENTRIES.get(alias);
            return e == null ? null : e.cert;
        }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
            Slot e = ENTRIES.get(alias);
            return e == null ? null : new java.security.KeyStore.PrivateKeyEntry(e.key, new Certificate[]{e.cert});
        }
        /**
         * Gives the time of the call, not the time the entry was made, unlike Android, which
         * reports the stored creation date.
         */
        @Override public Date engineGetCreationDate(String alias) {
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Slot((PrivateKey) key, chain[0]));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Certificate-only entries are refused here, while Android's keystore can hold a trusted
         * certificate under an alias.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public int engineSize() {
            return ENTRIES.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Slot> e : ENTRIES.entrySet()) {
                    if (e.getValue().cert.equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }
        /**
         * Storing to a stream does nothing here, where Android's keystore throws
         * UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Generates with the JVM's own generator and stores the pair under the spec's alias. */
    abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private AlgorithmParameterSpec params;
        private int size;
        private X500Principal subject;
        private BigInteger serial = BigInteger.ONE;
        private Date start = new Date();
        private Date end = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs an alias: initialize with a spec");
        }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            if (spec instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec s = (KeyPairGeneratorSpec) spec;
                alias = s.getKeystoreAlias();
                size = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getSubjectDN();
                serial = s.getSerialNumber();
                start = s.getStartDate();
                end = s.getEndDate();
            } else if (spec instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
                alias = s.getKeystoreAlias();
                size = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getCertificateSubject();
                serial = s.getCertificateSerialNumber();
                start = s.getCertificateNotBefore();
                end = s.getCertificateNotAfter();
            } else {
                throw new IllegalArgumentException("unsupported spec " + spec);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // The pair comes from the JVM's SunRsaSign or SunEC provider, so the private key
                // is an ordinary key with readable material, unlike an Android keystore key, whose
                // getEncoded gives null.
                KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm, "RSA".equals(algorithm) ? "SunRsaSign" : "SunEC");
                if (params != null) {
                    g.initialize(params);
                } else if (size > 0) {
                    // Given only a key size, EC always gets the secp256r1 curve here, whereas
                    // Android picks the curve from the size, for example P-384 for 384.
                    g.initialize("RSA".equals(algorithm) ? new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4) : new ECGenParameterSpec("secp256r1"));
                } else {
                    g.initialize("RSA".equals(algorithm) ? 2048 : 256);
                }
                KeyPair pair = g.generateKeyPair();
                X500Name name = new X500Name(subject == null ? "CN=" + alias : subject.getName());
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, serial, start, end, name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("RSA".equals(algorithm) ? "SHA256withRSA" : "SHA256withECDSA").build(pair.getPrivate())));
                ENTRIES.put(alias, new Slot(pair.getPrivate(), cert));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class RsaGenerator extends Generator {
        public RsaGenerator() {
            super("RSA");
        }
    }

    public static final class EcGenerator extends Generator {
        public EcGenerator() {
            super("EC");
        }
    }
}
