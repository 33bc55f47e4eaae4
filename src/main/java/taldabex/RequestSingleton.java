/*
 * Keeps one process-wide Volley request queue whose HTTPS connections are checked against two
 * embedded RSA public keys. The first getInstance call stores its context in a static field and
 * builds the queue around a CustomHurlStack, which calls back into
 * getInstance(ctx).pinnedSSLSocketFactory() for every connection it opens. That factory parses
 * both PEM keys and installs a trust manager that compares the server's leaf key with them.
 */
package taldabex;

import android.content.Context;

import com.android.volley.toolbox.Volley;

import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import encoding.Base64Util;

public class RequestSingleton {
    private static RequestSingleton instance;
    private RequestQueue requestQueue;
    /**
     * Static, so it keeps whichever context created the instance; the context passed to later
     * getInstance calls is ignored.
     */
    private static Context ctx;

    private RequestSingleton(Context context) {
        // ctx has to be set before getRequestQueue runs, because that method dereferences it to
        // build the queue.
        ctx = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context argument
     * matters only on the first call.
     */
    public static synchronized RequestSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RequestSingleton(context);
        }
        return instance;
    }

    /**
     * Strips the PEM header and footer, Base64-decodes the rest with Base64Util and reads the
     * bytes as an X.509 SubjectPublicKeyInfo RSA key; a malformed key surfaces as
     * InvalidKeySpecException or as whatever the decoder throws.
     */
    private PublicKey publicKeyFromString(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        key = key.replace("-----BEGIN PUBLIC KEY-----","");
        key = key.replace("-----END PUBLIC KEY-----","");

        byte[] publicBytes = Base64Util.decode(key.getBytes());
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);

        return pubKey;
    }

    public <T> void addToRequestQueue(Request req) {
        getRequestQueue().add(req);
    }

    /**
     * Built lazily; the queue receives the application context, while the stack keeps ctx for its
     * later calls back into this class.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new CustomHurlStack(ctx));
        }
        return requestQueue;
    }

    /**
     * Each call builds a new TLS SSLContext and parses both keys again, so every connection that
     * CustomHurlStack opens repeats this work. The local variable named instance shadows the
     * static singleton field.
     */
    public SSLSocketFactory pinnedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");

        final PublicKey pinnedPublicKey;
        final PublicKey newPinnedPublicKey;
        try {
            pinnedPublicKey = publicKeyFromString("-----BEGIN PUBLIC KEY-----\n" +
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA3TsvlE64YLegppHzsLw2\n" +
                    "tNTgwYZxJf/pyWHaLgxB7q9bRI1skXXyvczd08QioJMUvxUcDrW3ly3uymtrHjXM\n" +
                    "QaonGwWUlKwRGHC5VmuEWa3WcSKmIc+46CRTD+8KJYmsvNN/426Rpjf5oNbs+7Tu\n" +
                    "6Ul9oKufesPGA7eqMuyKCsOoPGBDTfc2hbojsymX9Hpf6FZ2jI5Ja1hTczhrkNrA\n" +
                    "I5QjEMIlw/UniH75bqjF4oT++uXSUx9NIj0dgvTqtdtiE5X8Ql0tdrL88b3WiHQv\n" +
                    "2eGCSIIcsduIIWQrZVYsFblNOIWXHgcQVyuqi09mtM0xWfUWSuoSVs1dAwMjdIps\n" +
                    "r+FCmbYForDKaIepG0aeh5oZGmN698t5MC8P6WA8E8K/n+tiNMQPEplj0/I5ROVu\n" +
                    "wgbw5+fFVARZ69AqTyy9FG4haMFAt9sNz0l3chYDK7HKQi2JF9R546HoRX3bs5yn\n" +
                    "ZWx9MP1UC0YQB19a2OQwgqUI0TmARVrgYVKe4fawT4bqUTkl3/hsNOxW9JskxebY\n" +
                    "HQqSr2OR8JzrE05ogtPox9JPc1oh93JxL2ya4DQvNwAETBaHh/NwubRGbrKxE82z\n" +
                    "DV4RyfsLyuVDxnlVyu5BK//yNdlMnQpBRx86SZKJ2t8v6NCBXWDUGv6ORbvFEUSV\n" +
                    "3qQJv996OhA3HptoHQe6/dcCAwEAAQ==\n" +
                    "-----END PUBLIC KEY-----");

            newPinnedPublicKey = publicKeyFromString("-----BEGIN PUBLIC KEY-----\n" +
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApGJNQd55DhELV86MDg2f\n" +
                    "4Keb70uXERgUD8Qj6kejCWuZ3yhrZ7VvGlaxQ8D9U1i5xrzbqvRdh5DIbw1POoc0\n" +
                    "yYG0l56z7Oq78b5AqT7Vi3ML1Iv6oKCDgjNf3MUBnw2/gWwDpdG5IXvQ8B/3OIMk\n" +
                    "hOZx7BfK6NOxu3jVTEQx5NaeGHKFrEhLI93ok51i3ZF+6ce5mgo3FghCtp4VHERA\n" +
                    "h8+k27UsaGKHM/NCPiSI6E62VN8tCcUG3LbJA6KpXeO2U52F315H1Q5YTChPNey7\n" +
                    "lgI9uYBZDZGAJHS3RA+bhxgdJRsOLwx90fgKu5W21eZN8Do/Mwu4QSxj48Vz3mPt\n" +
                    "RRhgaHmXYktIBUADSeNzuWeiqDrSV0x4L65axUiKf1GM9OukHbdGCcOQQDYMtBXd\n" +
                    "/vv2CK4yhM3mK/D4DOPkbXTnsSH07XapPZvhHKky/wjmnfU39YPtERtrxkrhifQ4\n" +
                    "c48Wc+NolxYuDnlwBzpm7uhlTCFS9AoJWryRpdrdDbVc7R59WhF9YJy/iwJiWQGz\n" +
                    "PuhzVG5C5nP3hzAw8bDV8LZWLhHrRMMHk7SOVkmgnyShlit7i4UU5WETdS0DO5cT\n" +
                    "bIDCkIxbNjuBlO9DnWC9aBs7ynJatXpV5b8ztuHOXWhyvz0IDpZmz207IlIGnpLB\n" +
                    "3T4T+YGtiHz/PpeMKKrdRkUCAwEAAQ==\n" +
                    "-----END PUBLIC KEY-----\n");
        }
        catch (Exception exception) {
            // A parse failure in either key is rethrown unchecked, with the original exception
            // kept as its cause.
            throw new RuntimeException("Failed to decode public key: " + exception.getMessage(), exception);
        }

        // The platform default trust manager, initialised from the default trust store through a
        // null KeyStore, is used here only to answer getAcceptedIssuers.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        // Assumes that the first trust manager returned is an X509TrustManager; otherwise the cast
        // throws ClassCastException.
        final X509TrustManager origTrustmanager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // Accepts the server only if its leaf certificate carries one of the pinned public keys
        instance.init(null, new TrustManager[] {new X509TrustManager() {
            // Left empty, so no client certificate is examined.
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            // Rejects a null or empty chain, then accepts when the public key of chain[0] equals
            // either pinned key; the rest of the chain and authType are not consulted. Example: a
            // leaf whose key equals pinnedPublicKey makes the second negation false, so the OR-ed
            // condition is false and no exception is thrown.
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0 ||
                        (!chain[0].getPublicKey().equals(newPinnedPublicKey)
                                && !chain[0].getPublicKey().equals(pinnedPublicKey))) {
                    throw new CertificateException("Failed to verify SSL certificate");
                }
            }

            // Reports the issuers of the default trust store, not the pinned keys.
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return origTrustmanager.getAcceptedIssuers();
            }
        }}, new SecureRandom());
        return instance.getSocketFactory();

    }
}
