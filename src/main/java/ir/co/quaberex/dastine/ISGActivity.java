/*
 * Shows the URL from the "url" extra in a WebView with JavaScript and pinch zoom, and sends the
 * links the page navigates to out through an ACTION_VIEW intent. onCreate must store the extra
 * before setupWebView runs, because setupWebView loads the url field. The nested client logs
 * nothing and blocks no requests, but it cancels loads whose certificate is untrusted. Pressing
 * back starts MKeyoneActivity and finishes this screen.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

public class ISGActivity extends AppCompatActivity {
    WebView webView;
    String url;

    // initialize the WebView
    public void setupWebView() {
        // Needs the layout already set and url already read, since it looks up the view by id and
        // loads url at the end.
        webView = findViewById(IdRes.webview);
        webView.requestFocus();
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // The page can run JavaScript; every other setting here only affects display and zoom.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Installs the nested client, whose URL override keeps links the page navigates to out of
        // this WebView.
        webView.setWebViewClient(new ISGActivity.LoggingWebViewClient());

        // Pinch zoom is on while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);

        webView.loadUrl(url);
    }

    /**
     * Hooks into WebView callbacks for errors, SSL problems, requests and navigation; only the SSL
     * and navigation hooks change the default behavior.
     */
    public final class LoggingWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            super.onReceivedError(view, request, error);
            new StringBuilder().append("onReceivedError: ").append(error.toString());
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse);
            new StringBuilder().append("onReceivedError: ").append(errorResponse.toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            new StringBuilder().append("onReceivedSslError: ").append(error.toString());
            // An SSL_UNTRUSTED error stops the page load through the handler.
            if(error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                    handler.cancel();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request
        ) {

            new StringBuilder().append("shouldInterceptRequest: ").append(request.getRequestHeaders());
            // Returning the default result lets the WebView fetch every request normally.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true tells the WebView not to load the link itself; the system picks an
            // app to handle the ACTION_VIEW intent instead.
            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            startActivity(openBrowserIntent);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; this activity closes and MKeyoneActivity
        // starts.
        Intent intent = new Intent(
                getApplicationContext(),
                MKeyoneActivity.class
        );

        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // نصب نگارشگر
        FontHelper.init(
                FontHelper.builder().addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder().setDefaultFontPath(
                                                "fonts/desired_font.ttf"
                                        ).setFontAttrId(AttrIds.fontPath).build()
                                )
                        )
                        .build()
        );
        setContentView(R.layout.activity_isgactivity);
        // getExtras returns null when the intent has no extras, so this screen must be started
        // with the "url" extra, as DrawerActivity.openIsgActivity does.
        url = (String) getIntent().getExtras().getString("url");
        setupWebView();
    }

    /**
     * Takes a View so it can act as a click handler; it opens the current url in an external app
     * and closes this screen.
     */
    public void openInBrowser(View view) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        );
        finish();
    }
}
