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

import ir.co.quaberex.dastinemodule.App;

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
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebSocketClient client;

    @Before
    public void startServer() throws Exception {
        startService(new Intent(app, DastineServerService.class));
        client = connect();
    }

    @After
    public void stopServer() {
        UsbCcidReader.insert(null);
        startService(new Intent(app, DastineServerService.class).putExtra("cmd", "close"));
    }

    private void startService(Intent intent) {
        Robolectric.buildService(DastineServerService.class, intent).create().startCommand(0, 1);
    }

    private WebSocketClient connect() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream pem = new FileInputStream("src/main/assets/" + DastineServer.CERTIFICATE_ASSET)) {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        WebSocketClient socket = new WebSocketClient(new URI("wss://localhost:" + DastineServer.PORT)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { replies.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        socket.setSocketFactory(tls.getSocketFactory());
        socket.connectBlocking(10, TimeUnit.SECONDS);
        return socket;
    }

    /** Waits for a reply while the main looper runs, as Android's would. */
    private JsonObject reply() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = replies.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null)
                return JsonParser.parseString(reply).getAsJsonObject();
        }
        throw new AssertionError("no reply");
    }

    private String call(String json) throws Exception {
        client.send(json);
        JsonObject reply = reply();
        return reply.get("Result").getAsString();
    }

    /** The screen that a command started, up and running. */
    private Activity screen(Class<? extends Activity> type) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildActivity(type, started).setup().get();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void answersRefusesForgetsAndCloses() throws Exception {
        assertEquals("1.0", call("{\"command\": \"GetVersion\"}"));
        assertEquals("19", call("{\"command\": \"ImportIssuedCertificate\"}"));
        assertEquals("19", call("{\"command\": \"NoSuchCommand\"}"));

        // a config whose signature does not verify: every later command on that connection is refused
        call("{\"command\": \"SetConfig\", \"config\": \"<Configuration><PINWindowTimeout>5</PINWindowTimeout></Configuration><Signature>AAAA</Signature>\"}");
        assertEquals("86", call("{\"command\": \"GetVersion\"}"));

        WebSocket served = DastineServer.getInstance().getConnections().iterator().next();
        assertNotNull(App.getConnectionData(served));
        client.closeBlocking();
        for (long end = System.currentTimeMillis() + 5000; App.getConnectionData(served) != null && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertNull(App.getConnectionData(served));

        startService(new Intent(app, DastineServerService.class).putExtra("cmd", "close"));
        assertNull(DastineServer.getInstance());
        assertFalse(connect().isOpen());
    }

    @Test
    public void signsWithThePinOfTheScreen() throws Exception {
        SimulatedIdCard card = new SimulatedIdCard("CN=Test Holder,O=Test", "1234", "87654321");
        UsbCcidReader.insert(card);
        assertTrue(App.crypto.getIntentHandler().handleIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        assertEquals(Base64.getEncoder().encodeToString(card.certificate.getEncoded()), call("{\"command\": \"FindCertificateFromToken\"}"));

        byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
        client.send("{\"command\": \"Sign\", \"hash\": \"SHA256\", \"data\": \"" + Base64.getEncoder().encodeToString(data) + "\"}");
        Activity pin = screen(ir.co.quaberex.dastinemodule.GeneralEnterPinActivity.class);
        ((EditText) pin.findViewById(ViewIds.et_pass)).setText("1234");
        pin.findViewById(ViewIds.btn_ok).performClick();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(card.certificate.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(reply().get("Result").getAsString())));
    }
}
