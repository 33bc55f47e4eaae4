/*
 * Shows a single page inside a WebView: onCreate reads the address from the launching intent's url
 * extra, setupWebView configures and loads it, and the nested client hands each link the page
 * follows to an outside app rather than loading it in place. A button opens a fixed login page in
 * the default browser.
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
import androidx.appcompat.widget.AppCompatButton;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

public class CustomWebview extends AppCompatActivity {

    WebView webView;
    AppCompatButton openBrowserButton;
    String url;

    /**
     * Opens a fixed address, not the url shown in the WebView, through an ACTION_VIEW intent.
     */
    private void openInBrowser(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://my.zenmevio.ir/usr/login"));
        startActivity(intent);
    }

    /**
     * Needs webView and url assigned first, as onCreate does before calling it. JavaScript is on,
     * and pinch zoom works through the built-in controls while the on-screen zoom buttons stay
     * hidden.
     */
    public void setupWebView() {
        webView.requestFocus();
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(AttrIds.fontPath).build())).build());

        setContentView(R.layout.activity_custom_webview);
        webView = (WebView) findViewById(IdRes.custom_webview);
        openBrowserButton = (AppCompatButton) findViewById(IdRes.btn_open_default_browser);

        // The launching intent must carry extras; getExtras returns null when it has none, and
        // this line would then throw.
        url = getIntent().getExtras().getString("url");

        setupWebView();
        openBrowserButton.setOnClickListener(view -> openInBrowser(view));
    }

    /**
     * Only shouldOverrideUrlLoading changes behavior; the other overrides pass straight through to
     * WebViewClient.
     */
    public final class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // the default handling cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Returning true tells the WebView not to load the link itself. The first page from
         * loadUrl does not pass through here, so only navigations the page starts are sent out.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // open every link in the default browser
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            startActivity(intent);
            return true;
        }
    }
}
