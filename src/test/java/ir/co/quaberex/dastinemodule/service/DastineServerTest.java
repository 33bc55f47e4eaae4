/*
 * Starts the websocket signing service under Robolectric, connects to it over TLS and checks its
 * JSON replies, the PIN and choice screens it opens, its per-connection state and its shutdown.
 * Each test begins in startServer, which starts the service and retries connect until the client
 * is open. Each test ends in stopServer, which takes out the simulated card and sends the close
 * command. call sends one command and returns the next reply's Result, so replies are matched to
 * requests only by their order. Commands that wait on a screen are sent with client.send, the
 * screen is driven through screen(), and the answer is then read with reply(), which drains the
 * queue that onMessage fills.
 */
package ir.co.quaberex.dastinemodule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.receivers.BootReceiver;
import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.CertificateChooseActivity;
import ir.co.quaberex.dastinemodule.ChangePinActivity;
import ir.co.quaberex.dastinemodule.GeneralEnterPinActivity;
import ir.co.quaberex.dastinemodule.MainActivity;
import ir.co.quaberex.dastinemodule.UnblockPinActivity;

import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.resources.ViewIds;

import reader.ccid.SimulatedIdCard;
import reader.ccid.UsbCcidReader;

/** The local signing server as the app starts it, through a websocket client that trusts the shipped certificate. */
@RunWith(RobolectricTestRunner.class)
public class DastineServerTest {
    /**
     * Filled by onMessage on the websocket client's thread and drained by reply() on the test
     * thread; a blocking queue lets reply() wait with a timeout instead of spinning.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each connect attempt in startServer, and left non-open if every attempt fails.
     */
    private WebSocketClient client;

    @Before
    public void startServer() throws Exception {
        // The retry loop below makes at most 50 attempts 100 ms apart, which is about 5 s of
        // sleeping plus up to 10 s for each connectBlocking; the sleep sits in the update clause,
        // so it also runs once after the attempt that opens the socket.
        startService(new Intent(app, DastineServerService.class));
        // the server binds its port on its own thread
        for (int tries = 0; tries < 50 && (client == null || !client.isOpen()); tries++, Thread.sleep(100))
            client = connect();
    }

    @After
    public void stopServer() {
        // Takes the simulated card out first, so no test inherits a card left in the reader by the
        // test before it.
        UsbCcidReader.insert(null);
        // The close command goes through a new service instance like any other command;
        // answersRefusesForgetsAndCloses shows that it ends the server and clears each
        // connection's data.
        startService(new Intent(app, DastineServerService.class).putExtra("cmd", "close"));
    }

    private void startService(Intent intent) {
        // create() and then startCommand with flags 0 and start id 1 deliver the intent through
        // onStartCommand; every call builds a new service object.
        Robolectric.buildService(DastineServerService.class, intent).create().startCommand(0, 1);
    }

    private WebSocketClient connect() throws Exception {
        // An empty keystore that holds only the shipped server certificate, so the handshake
        // succeeds only for a server that presents that certificate or one it signed.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        // The path is relative, so the test must run with the module directory as its working
        // directory to find the asset.
        try (FileInputStream pem = new FileInputStream("src/main/assets/" + DastineServer.CERTIFICATE_ASSET)) {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        WebSocketClient socket = new WebSocketClient(new URI("wss://localhost:" + DastineServer.PORT)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            // Every text frame goes to the shared queue, whichever command it answers; the other
            // callbacks are empty, so a close or an error shows up only as a missing reply.
            @Override public void onMessage(String message) { replies.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        socket.setSocketFactory(tls.getSocketFactory());
        // The boolean result is ignored and callers test isOpen instead;
        // answersRefusesForgetsAndCloses relies on getting back a closed client after shutdown.
        socket.connectBlocking(10, TimeUnit.SECONDS);
        return socket;
    }

    /** Waits for a reply while the main looper runs, as Android's would. */
    private JsonObject reply() throws Exception {
        // Polls every 20 ms for up to 30 s; idling the main looper before each poll runs whatever
        // was posted to it, which a reply may need before it can be sent.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = replies.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null)
                return JsonParser.parseString(reply).getAsJsonObject();
        }
        // Reached only when the deadline passes and the queue is still empty.
        throw new AssertionError("no reply");
    }

    private String call(String json) throws Exception {
        client.send(json);
        JsonObject reply = reply();
        // A reply with no Result member makes get return null, and this line then throws.
        return reply.get("Result").getAsString();
    }

    /** The screen that a command started, up and running. */
    private Activity screen(Class<? extends Activity> type) throws Exception {
        // Polls the started intents every 20 ms for up to 10 s; getNextStartedActivity removes
        // each intent it returns, so intents for other screens are dropped while waiting.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent started = shadowOf(app).getNextStartedActivity();
            // Built from the very intent that the command started, so the screen sees the same
            // extras.
            if (started != null && started.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildActivity(type, started).setup().get();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void answersRefusesForgetsAndCloses() throws Exception {
        // Each call waits for its own reply before the next send, which keeps replies in step with
        // requests.
        assertEquals("1.0", call("{\"command\": \"GetVersion\"}"));
        // ImportIssuedCertificate gets the same code as an unknown command.
        assertEquals("19", call("{\"command\": \"ImportIssuedCertificate\"}"));
        assertEquals("19", call("{\"command\": \"NoSuchCommand\"}"));

        // a config whose admin signature does not verify under the built-in keys: every later command on that connection is refused
        String dedicated = Base64.getEncoder().encodeToString("<AdminConfig><Logo/></AdminConfig><AdminSignature>AAAA</AdminSignature><PublicKey>AAAA</PublicKey>".getBytes(StandardCharsets.UTF_8));
        call("{\"command\": \"SetConfig\", \"config\": \"<Configuration><DedicatedConfig>" + dedicated + "</DedicatedConfig></Configuration><Signature>AAAA</Signature>\"}");
        // The connection that sent SetConfig now gets 86 even for GetVersion, which answered 1.0
        // above.
        assertEquals("86", call("{\"command\": \"GetVersion\"}"));

        // The server-side socket for this client is the one whose remote port equals the client's
        // local port, since both ports name the same TCP connection.
        WebSocket served = DastineServer.getInstance().getConnections().stream()
                .filter(c -> c.getRemoteSocketAddress().getPort() == client.getLocalSocketAddress().getPort()).findFirst().get();
        // The server holds data for this connection while the page is connected.
        assertNotNull(App.getConnectionData(served));
        // the server's close forgets each page; a page's own close goes unseen at times (the websocket
        // library's TLS channel reads no end of stream after close_notify, and its flush-and-close can miss a write)
        startService(new Intent(app, DastineServerService.class).putExtra("cmd", "close"));
        // Waits up to 30 s, in 20 ms steps, for that data to be cleared.
        for (long end = System.currentTimeMillis() + 30000; App.getConnectionData(served) != null && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertNull(App.getConnectionData(served));
        // The close also drops the server instance, and a new connection attempt no longer opens.
        assertNull(DastineServer.getInstance());
        assertFalse(connect().isOpen());
    }

    private SimulatedIdCard insertCard() throws Exception {
        // The subject DN, then the PIN typed into the screens below, then the code that the
        // unblock screen takes as PUK.
        SimulatedIdCard card = new SimulatedIdCard("CN=Test Holder,O=Test", "1234", "87654321");
        UsbCcidReader.insert(card);
        // The attach broadcast makes the crypto layer look for the reader, and handleIntent must
        // report that it handled it.
        assertTrue(App.crypto.getIntentHandler().handleIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        return card;
    }

    @Test
    public void signsWithThePinOfTheScreen() throws Exception {
        SimulatedIdCard card = insertCard();
        // Certificates travel as standard Base64 of their DER encoding.
        String certificate = Base64.getEncoder().encodeToString(card.certificate.getEncoded());
        assertEquals(certificate, call("{\"command\": \"FindCertificateFromToken\"}"));

        String data = Base64.getEncoder().encodeToString("data to sign".getBytes(StandardCharsets.UTF_8));
        // Sent without call because the reply comes only after the PIN screen is answered, so
        // screen() runs first and reply() is read after the click.
        client.send("{\"command\": \"Sign\", \"hash\": \"SHA256\", \"data\": \"" + data + "\"}");
        Activity pin = screen(GeneralEnterPinActivity.class);
        ((EditText) pin.findViewById(ViewIds.et_pass)).setText("1234");
        pin.findViewById(ViewIds.btn_ok).performClick();
        // The Result is a plain SHA256withRSA signature over the decoded data bytes, and it is
        // checked with the card's public key.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(card.certificate.getPublicKey());
        verifier.update(Base64.getDecoder().decode(data));
        assertTrue(verifier.verify(Base64.getDecoder().decode(reply().get("Result").getAsString())));

        // the PIN stays cached for the connection: no screen this time
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(call("{\"command\": \"CmsSign\", \"attach\": true, \"hash\": \"SHA256\", \"data\": \"" + data + "\"}")));
        // The signer info verifies against the card certificate; because no screen appears, call
        // can wait for the reply directly.
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(card.certificate)));
        // a request without its data is answered with a failure, not with success and no signature
        assertEquals("10", call("{\"command\": \"Sign\"}"));
        assertEquals("10", call("{\"command\": \"CmsSign\"}"));
        // An AES-128-CBC envelope addressed to the card's certificate; CmsDecrypt must return the
        // original bytes in the same Base64 form as data.
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(card.certificate));
        byte[] cipher = envelope.generate(new CMSProcessableByteArray(Base64.getDecoder().decode(data)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        assertEquals(data, call("{\"command\": \"CmsDecrypt\", \"cipher\": \"" + Base64.getEncoder().encodeToString(cipher) + "\"}"));
        // The serial number comes from the simulated card, not from any of its three constructor
        // arguments.
        assertEquals("12345678", call("{\"command\": \"ReadSerialNumber\"}"));
        // Card file 0x0201 is the file that ReadPrintedData returns.
        card.files.put(0x0201, new byte[]{1, 2, 3});
        // The bytes 1, 2, 3 in Base64: the bit groups 000000 010000 001000 000011 give A, Q, I, D.
        assertEquals("AQID", call("{\"command\": \"ReadPrintedData\"}"));
        // Looking up the only certificate by its subject DN returns the same encoding as
        // FindCertificateFromToken.
        assertEquals(certificate, call("{\"command\": \"SelectCertificateFromTokenBySubject\", \"subjectDn\": \"CN=Test Holder,O=Test\"}"));
    }

    @Test
    public void pinAndChoiceScreensAnswerLater() throws Exception {
        SimulatedIdCard card = insertCard();
        // The reply waits on the screen, so this test uses a plain send and screen(), as the Sign
        // request does.
        client.send("{\"command\": \"ChangePIN\"}");
        Activity change = screen(ChangePinActivity.class);
        ((EditText) change.findViewById(ViewIds.et_oldpin)).setText("0000");
        ((EditText) change.findViewById(ViewIds.et_newpin)).setText("4321");
        ((EditText) change.findViewById(ViewIds.et_confirmpin)).setText("4321");
        // The old PIN 0000 does not match the card's 1234.
        change.findViewById(ViewIds.btn_ok).performClick();
        // a wrong PIN is answered too, with the tries left
        assertEquals("92", reply().get("Result").getAsString());
        ((EditText) change.findViewById(ViewIds.et_oldpin)).setText("1234");
        ((EditText) change.findViewById(ViewIds.et_newpin)).setText("4321");
        ((EditText) change.findViewById(ViewIds.et_confirmpin)).setText("4321");
        // The same screen stays usable after the failure and takes a second try without a new
        // command.
        change.findViewById(ViewIds.btn_ok).performClick();
        // With the right old PIN the change succeeds with 0.
        assertEquals("0", reply().get("Result").getAsString());

        client.send("{\"command\": \"UnblockPIN\"}");
        Activity unblock = screen(UnblockPinActivity.class);
        ((EditText) unblock.findViewById(ViewIds.et_puk)).setText("87654321");
        ((EditText) unblock.findViewById(ViewIds.et_newpin)).setText("1111");
        ((EditText) unblock.findViewById(ViewIds.et_confirmpin)).setText("1111");
        // Unblocking takes the card's PUK and a new PIN, with the new PIN typed twice as on the
        // change screen.
        unblock.findViewById(ViewIds.btn_ok).performClick();
        assertEquals("0", reply().get("Result").getAsString());

        client.send("{\"command\": \"SelectCertificateFromTokenByUI\"}");
        RecyclerView list = screen(CertificateChooseActivity.class).findViewById(ViewIds.recycleView);
        // The list has no child views until it is measured and laid out, so getChildAt(0) needs
        // these two calls.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // Clicking the first row picks the card's only certificate.
        list.getChildAt(0).performClick();
        JsonObject chosen = reply();
        // This reply also names the command it answers.
        assertEquals("SelectCertificateFromTokenByUI", chosen.get("command").getAsString());
        assertEquals("0", chosen.get("Result").getAsString());
        // The choice outlives the screen: GetSelectedCertificate returns it on the same
        // connection.
        assertEquals(Base64.getEncoder().encodeToString(card.certificate.getEncoded()), call("{\"command\": \"GetSelectedCertificate\"}"));
    }

    @Test
    public void mainScreenListsTheCardsCertificates() throws Exception {
        insertCard();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card carries one certificate, so the main screen's list shows one row.
        assertEquals(1, ((RecyclerView) main.findViewById(ViewIds.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void bootStartsTheServer() {
        // The intent is delivered straight to the receiver, and its effect is read from the
        // services the application was asked to start.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
