/*
 * Volley HTTP stack that opens each connection as HTTPS and, before returning it, installs the
 * pinned-key socket factory that the shared RequestSingleton supplies.
 */
package taldabex;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CustomHurlStack extends HurlStack {
    Context ctx;
    CustomHurlStack(Context ctxx){
        ctx = ctxx;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {

        HttpsURLConnection httpsUrlConnection = null;
        // The cast assumes an https URL; a plain http URL makes it throw ClassCastException.
        httpsUrlConnection = (HttpsURLConnection) super.createConnection(url);

        try {
            httpsUrlConnection.setSSLSocketFactory(RequestSingleton.getInstance(ctx).pinnedSSLSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return httpsUrlConnection;
    }
}
