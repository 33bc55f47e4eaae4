/*
 * Tests the applet by sending hex APDUs as text lines over a local socket to TCPClient and reading
 * back one hex line for each, ending in the status word. connect installs the keystore provider,
 * picks a free port, starts TCPClient on it and connects as the PC. tx writes one command and
 * reads one line, so the exchanges happen strictly in turn. Some tests also reach into
 * GidsApplet.getInstance(context) to set keys or to call it directly, and the socket's later
 * answers depend on those changes.
 */
package prirobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import connection.TCPClient;
import hostkeystore.AndroidKeyStoreProvider;

/**
 * The applet driven over its link to the PC (TCPClient), one hex APDU a line.
 */
@RunWith(RobolectricTestRunner.class)
public class GidsAppletTest {

    /**
     * The spaces are only there for reading; tx removes them before sending.
     */
    private static final String KEY_FILE_B081 = "00E0000049624782011883 02B0818C058F10101000A537B8098001068301819501 40B809800186830181950140B809800146830181950140B6098001168301819501 40B609800156830181950140";

    private Context context;
    private TCPClient client;
    /**
     * The test's end of the link, playing the PC.
     */
    private Socket pc;
    private BufferedReader in;
    private OutputStream out;

    @Before
    public void connect() throws Exception {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 makes the system pick a free port, and the probe is closed at once so
        // TCPClient can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        client = new TCPClient(context, port, null, null, null);
        // Connects as the PC once TCPClient has been handed the port.
        pc = new Socket("127.0.0.1", port);
        in = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        out = pc.getOutputStream();
        // Each test runs only after this first exchange returns 9000, so a link that does not
        // answer fails in setup.
        assertEquals("9000", tx("00DE000000"));
    }

    @After
    public void close() throws Exception {
        pc.close();
        client.stopClient();
    }

    private String tx(String apdu) throws Exception {
        // Strips the spaces and adds a newline, so each command is one line, encoded in the
        // platform's default charset.
        out.write((apdu.replace(" ", "") + "\n").getBytes());
        out.flush();
        // Blocks until the applet's line arrives, and returns null if the link closes first.
        return in.readLine();
    }

    private static byte[] sha1Key(String secret) throws Exception {
        // 24 bytes for three-key DESede: the 20-byte SHA-1 digest fills bytes 0 to 19, and bytes
        // 20 to 23 stay zero.
        byte[] key = new byte[24];
        System.arraycopy(java.security.MessageDigest.getInstance("SHA-1").digest(secret.getBytes()), 0, key, 0, 20);
        return key;
    }

    @Test
    public void pinVerifyCountsTriesAndBlocks() throws Exception {
        // Before any PIN file exists, verification is refused with 6985.
        assertEquals("6985", tx("0020008004 31323334"));
        assertEquals("9000", tx("00E0000009 6207820139 8302A010"));
        // Sets the PIN to 1234; a second attempt to set it, with 5555, is then refused.
        assertEquals("9000", tx("0024018004 31323334"));
        assertEquals("6985", tx("0024018004 35353535"));
        // A wrong PIN gives 63C4, and the right PIN straight after it gives 9000.
        assertEquals("63C4", tx("0020008004 30303030"));
        assertEquals("9000", tx("0020008004 31323334"));
        // A VERIFY with no data answers 9000 right after a successful one.
        assertEquals("9000", tx("0020008000"));
        // The counter is back to full after the good PIN: wrong tries now give 63C4, 63C3, 63C2
        // and 63C1, so the fifth wrong try blocks.
        for (int left = 4; left > 0; left--) {
            assertEquals(String.format("63C%d", left), tx("0020008004 30303030"));
        }
        assertEquals("6983", tx("0020008004 30303030"));
        // Once the PIN is blocked, even the right PIN gets 6983.
        assertEquals("6983", tx("0020008004 31323334"));
    }

    @Test
    public void resetRetryCounterNeedsTheAdminKey() throws Exception {
        // Creates the key file that the admin key below is put into.
        assertEquals("9000", tx("00E0000013 6211820118 8302B080 A508A406800102830180"));
        byte[] admin = sha1Key("admin");
        // Sets the admin key directly on every CRTKeyFile in the applet, without going over the
        // link.
        for (File f : GidsApplet.getInstance(context).getAllFiles()) {
            if (f instanceof CRTKeyFile) {
                ((CRTKeyFile) f).setSymetricKey(admin);
            }
        }
        // Resetting the retry counter is refused with 6982 before the admin key has been proved.
        assertEquals("6982", tx("002C028004 35353535"));
        assertEquals("9000", tx("0022C1A406 800102 830180"));
        // The reply is the 7C0A8108 header, then eight challenge bytes, then 9000.
        String challenge = tx("0087000004 7C028100");
        assertTrue(challenge, challenge.startsWith("7C0A8108") && challenge.endsWith("9000"));
        // An answer of all zero bytes is refused.
        assertEquals("6982", tx("008700000C 7C0A8208 0000000000000000"));

        // A new challenge is taken for the real answer.
        challenge = tx("0087000004 7C028100");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(admin, "DESede"));
        // Hex characters 8 to 24 are the eight challenge bytes after the 8-character header, which
        // is exactly one DESede block, as NoPadding requires.
        byte[] answer = des.doFinal(CryptoUtils.fromHex(challenge.substring(8, 24)));
        assertEquals("9000", tx("008700000C 7C0A8208" + CryptoUtils.toHex(answer)));
        // After the right answer, the counter reset with PIN 5555 is accepted, and 5555 then
        // verifies.
        assertEquals("9000", tx("002C028004 35353535"));
        assertEquals("9000", tx("0020008004 35353535"));
    }

    @Test
    public void filesAreCreatedSelectedWrittenReadAndDeleted() throws Exception {
        assertEquals("9000", tx("00E0000009 6207820139 8302A010"));
        // Creating the same file id again gives 6A89.
        assertEquals("6A89", tx("00E0000009 6207820139 8302A010"));
        // Selecting A010 returns the data given when the file was created, 62078201398302A010,
        // followed by 9000.
        assertEquals("62078201398302A0109000", tx("00A4000002A010"));
        // Writing data is refused with 6982 until the PIN has been set and verified.
        assertEquals("6982", tx("00DBA01005 DF22020102"));
        assertEquals("9000", tx("0024018004 31323334"));
        assertEquals("9000", tx("0020008004 31323334"));
        assertEquals("9000", tx("00DBA01005 DF22020102"));
        // Calling processGetData directly returns the bytes just written.
        assertArrayEquals(CryptoUtils.fromHex("DF22020102"),
                GidsApplet.getInstance(context).processGetData(CryptoUtils.fromHex("00CBA010045C02DF2200")));
        // GET DATA from the PC first compares the command with a blanked constant: no answer
        assertEquals("6F00", tx("00CBA010045C02DF2200"));
        // Deletes A010; selecting it again then gives 6A82.
        assertEquals("9000", tx("00E4000002A010"));
        assertEquals("6A82", tx("00A4000002A010"));
    }

    @Test
    public void keyGenerationStopsAtTheBlankedSubjectButSignAndDecipherRun() throws Exception {
        // Creates the key file from the constant, and the next two lines set and verify PIN 1234.
        assertEquals("9000", tx(KEY_FILE_B081));
        assertEquals("9000", tx("0024018004 31323334"));
        assertEquals("9000", tx("0020008004 31323334"));
        // new X500Principal("" + alias) has lost its prefix: the generator is never initialised
        assertEquals("6F00", tx("0047000008 AC06 800106 830181"));
        assertThrows(IllegalArgumentException.class, () -> GidsApplet.getInstance(context)
                .generateKeyPair(CryptoUtils.fromHex("0047000008AC06800106830181")));

        // A 1024-bit signing key made directly in the keystore under alias k1, through the
        // provider installed in connect.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder("k1", KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        KeyPair pair = g.generateKeyPair();
        // Binds alias k1 to every CRTKeyFile.
        for (File f : GidsApplet.getInstance(context).getAllFiles()) {
            if (f instanceof CRTKeyFile) {
                ((CRTKeyFile) f).SaveKey("k1");
            }
        }
        // Setting up signing with an unknown algorithm byte is refused with 6A84.
        assertEquals("6A84", tx("0022 41B6 06 800199 840181"));
        assertEquals("9000", tx("0022 41B6 06 800156 840181"));
        // The reply is the signature in hex, followed by the four status digits.
        String sig = tx("002A9E9A 04 01020304");
        assertTrue(sig.endsWith("9000"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPublic());
        // Opening the signature with the public key under PKCS#1 padding gives back 01020304
        // unchanged, so no digest was added before signing.
        assertEquals("01020304", CryptoUtils.toHex(rsa.doFinal(CryptoUtils.fromHex(sig.substring(0, sig.length() - 4)))));
        // algorithm 0x10: the data is signed as it comes, and the signature is answered
        assertEquals("9000", tx("0022 41B6 06 800116 840181"));
        sig = tx("002A9E9A 04 01020304");
        assertEquals("01020304", CryptoUtils.toHex(rsa.doFinal(CryptoUtils.fromHex(sig.substring(0, sig.length() - 4)))));

        // 41B8 sets up deciphering with the same key reference.
        assertEquals("9000", tx("0022 41B8 06 800146 840181"));
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] secret = rsa.doFinal(new byte[]{5, 6, 7});
        // Lc 80 is 128 bytes, the length of a 1024-bit RSA ciphertext; the reply is the plain
        // bytes 050607 followed by 9000.
        assertEquals("0506079000", tx("002A8086 80" + CryptoUtils.toHex(secret)));
    }
}
