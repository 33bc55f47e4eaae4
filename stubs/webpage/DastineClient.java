// Stand-in for the web page's part of the local signing server (the page's JavaScript websocket):
// a client on this machine. It trusts the server's shipped certificate
// (src/main/assets/localhost.vendor.example.pem), connects to the URL in its first argument
// (wss://localhost.vendor.example:51357 when none), sends each line of standard input as one JSON
// command and prints each reply; it waits for a reply to each before closing.
package webpage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class DastineClient {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "wss://localhost.vendor.example:51357";
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream pem = new FileInputStream("src/main/assets/localhost.vendor.example.pem")) {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);

        Semaphore replies = new Semaphore(0);
        WebSocketClient client = new WebSocketClient(new URI(url)) {
            @Override public void onOpen(ServerHandshake handshake) { System.out.println("open " + url); }
            @Override public void onMessage(String message) { System.out.println("< " + message); replies.release(); }
            @Override public void onClose(int code, String reason, boolean remote) { System.out.println("closed " + code + " " + reason); }
            @Override public void onError(Exception ex) { System.out.println("error " + ex); }
        };
        client.setSocketFactory(tls.getSocketFactory());
        if (!client.connectBlocking(10, TimeUnit.SECONDS))
            System.exit(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int sent = 0;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty())
                continue;
            System.out.println("> " + line);
            client.send(line);
            sent++;
            // a PIN or choice screen may hold a reply up to the PIN window's timeout
            replies.tryAcquire(60, TimeUnit.SECONDS);
        }
        client.closeBlocking();
    }
}
