/*
 * Drives KeyOneClient against the GidsApplet that holds the token inside the phone. setUp installs
 * the host's AndroidKeyStore provider, takes the applet from the application and sends it one
 * fixed command, then builds the client on the same context. The tests then reach the applet two
 * ways: through the client, and directly through raw APDUs and the applet's own admin-key calls.
 * This lets them check that the client derives and uses the admin key exactly as adminKey below
 * does.
 */
package prirobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import hostkeystore.AndroidKeyStoreProvider;
import smartcard.core.ErrorCode;

/**
 * The app's operations on the token held in the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyOneClientTest {

    private GidsApplet applet;
    private KeyOneClient client;

    @Before
    public void setUp() {
        // The AndroidKeyStore provider must be installed before any test asks for the
        // AndroidKeyStore KeyStore or KeyPairGenerator.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        applet = GidsApplet.getInstance(context);
        // Each test starts from the state this one command leaves the applet in; no response
        // handler is passed.
        applet.processCommand(new ApduCommand(CryptoUtils.fromHex("00DE000000")), null);
        client = new KeyOneClient(context);
    }

    private void send(String apdu) {
        // Spaces are stripped so the APDUs below can be written in readable groups.
        applet.processCommand(new ApduCommand(CryptoUtils.fromHex(apdu.replace(" ", ""))), null);
    }

    /** The admin key as KeyOneClient derives it: SHA-1 of the UTF-16LE text, then 01010101. */
    private static byte[] adminKey(String text) throws Exception {
        byte[] key = new byte[24];
        // Twenty digest bytes fill positions 0 to 19 and four 01 bytes fill 20 to 23, giving 24
        // bytes in all.
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_16LE)), 0, key, 0, 20);
        System.arraycopy(new byte[]{1, 1, 1, 1}, 0, key, 20, 4);
        return key;
    }

    @Test
    public void initializeStorageStopsAtTheBlankedCommands() throws Exception {
        // On its own, initializeStorage leaves the applet not ready. PIN change then returns -1
        // and unblock returns false, so the later test creates the files itself.
        client.initializeStorage("admin", "1234");
        assertFalse(client.isAppletReady());
        assertEquals(-1, client.changePin("1234", "5678"));
        assertFalse(client.unblockPin("admin", "1234"));
    }

    @Test
    public void pinAndAdminKeyOperations() throws Exception {
        // the files initializeStorage would create: six data files, then the admin key file
        for (int i = 0; i < 6; i++) {
            send("00E0000009 6207820139 8302A00" + i);
        }
        send("00E0000009 6207820118 8302B080");
        // With the seven files created the applet reports ready, which initializeStorage alone
        // never reached.
        assertTrue(client.isAppletReady());
        applet.setAdminKey(adminKey("admin"));

        assertTrue(client.unblockPin("admin", "1234"));
        assertFalse(client.unblockPin("wrong", "9999"));
        // A wrong current PIN returns the retry-4 code instead of a plain failure.
        assertEquals(ErrorCode.E_NOT_AUTHENTICATED_RETRY_4.getCode(), client.changePin("0000", "5678"));
        assertEquals(ErrorCode.SUCCESSFUL.getCode(), client.changePin("1234", "5678"));
        assertEquals(ErrorCode.SUCCESSFUL.getCode(), client.verifyPin("5678"));

        assertFalse(client.changeAdminKey("wrong", "other"));
        // The old admin text must match before the key changes; afterwards the applet accepts only
        // the key derived from admin2.
        assertTrue(client.changeAdminKey("admin", "admin2"));
        assertTrue(applet.verifyAdminKey(adminKey("admin2")));

        // finish and init keep the PIN and the admin key, now encrypted
        client.finishApplet();
        // The PIN and admin key are checked after the finish and init cycle, so both must survive
        // it.
        client.initApplet();
        assertEquals(ErrorCode.SUCCESSFUL.getCode(), client.verifyPin("5678"));
        assertTrue(applet.verifyAdminKey(adminKey("admin2")));
        assertFalse(applet.verifyAdminKey(adminKey("admin")));
    }

    @Test
    public void privateKeyIsFoundByItsCertificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder("cert-key", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        KeyPair pair = g.generateKeyPair();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded, with a null parameter, before getCertificate can be
        // called.
        store.load(null);
        X509Certificate cert = (X509Certificate) store.getCertificate("cert-key");

        // The client finds the private key by matching the given certificate, not by alias.
        assertEquals(pair.getPrivate(), client.getPrivateKeyForCert(cert));
        assertEquals(pair.getPublic(), client.loadKeyPairByAlias("cert-key").getPublic());
    }
}
