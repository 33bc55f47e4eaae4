/*
 * Runs the certificate-issuing wizard screen and picks which step fragment fills the
 * issueCertPlaceholder container, based on how the activity was started or re-delivered. NFC tag
 * intents go to the NFC reader of the shared Crypto object. For intents that carry a
 * face-authentication token, the token's middle segment is decoded as JSON and the whole token is
 * checked against a signature using a certificate bundled as a raw resource. A successful check
 * leads to the issue step, and in onNewIntent it also posts an approval request over Volley;
 * failures fall back to the face-auth step. The fragmentManager and fragmentTransaction fields are
 * shared: each entry point begins a fresh transaction before any helper that commits through the
 * field.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;

import app.dialogs.SuccessTwoButtonDialog;

import encoding.Base64Util;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.PaymentSettings;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastinelib.Base64Encoder;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import snackbar.SnackbarHelper;

public class IssueCertificateWizardActivity extends DrawerActivity {
    /**
     * Holds the value passed under CertificateActivity.hasNfcKey. It is "false" when the launching
     * intent has no extras, and it is null when extras exist but lack the key.
     */
    private String hasNfcKeyValue;
    public String hasNfcFlag = "false";
    public String hasCard = "false";
    public String certType;
    public String faceAuthFlag;
    /**
     * Created lazily in handleFaceAuthToken on first use and reused afterwards.
     */
    PaymentManager paymentManager;
    Handler handler;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Copied from App.crypto in onCreate; handleNfcIntent reads its NFC reader, so NFC handling
     * relies on onCreate having run first.
     */
    Crypto crypto;
    GetPaymentTokenResult paymentTokenResult = null;
    FragmentManager fragmentManager;
    /**
     * Shared transaction used by showCaSelection and handleFaceAuthToken. A transaction can be
     * committed only once, so onCreate and onNewIntent begin a new one before those calls.
     */
    FragmentTransaction fragmentTransaction;
    CaSelectionFragment caSelectionFragment;
    AppCompatButton moreButton;
    public String sourceTag;
    /**
     * Replaced on each showProgress call; dismissProgress cancels whichever dialog was shown last.
     */
    ProgressDialog progressDialog;

    /**
     * Builds an X.509 certificate from encoded bytes through the standard CertificateFactory;
     * malformed input raises CertificateException.
     */
    protected static X509Certificate parseCertificate(byte[] cert) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        CertificateFactory certificateFactory2 = certificateFactory;
        return (X509Certificate) certificateFactory2.generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * Returns the decoded bytes between the first startTag and the following endTag. The text is
     * split on startTag and element [1] is kept, then split on endTag and element [0] is kept, so
     * anything after the end marker is dropped. If startTag does not occur, the split yields one
     * element and index [1] throws ArrayIndexOutOfBoundsException. Both tags are treated as
     * regular expressions by split.
     */
    protected static byte[] extractBase64Section(byte[] inputBytes, String startTag, String endTag) {
        String[] strArr = new String(inputBytes).split(startTag);
        String base64str = strArr[1].split(endTag)[0];
        // API 26 and above use android.util.Base64 with default flags; older devices decode the
        // string's bytes through Base64Util.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return Base64.decode(base64str, 0);
        else
            return Base64Util.decode(base64str.getBytes());
    }

    /**
     * Back only shows a confirmation dialog; the inherited back handling is not called here.
     */
    @Override
    public void onBackPressed() {
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(this,
                "\u062a\u0648\u062c\u0647",
                "\u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u0628\u0647 \u0635\u0641\u062d\u0647 \u0645\u062f\u06cc\u0631\u06cc\u062a \u06af\u0648\u0627\u0647\u06cc \u0647\u0627 \u0645\u0646\u062a\u0642\u0644 \u0634\u0648\u06cc\u062f\u061f",
                "\u062e\u06cc\u0631", "\u0628\u0644\u0647");

        // Confirming opens CertificateActivity and finishes this activity, so the wizard leaves
        // the back stack.
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), CertificateActivity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        // Cancelling only closes the dialog and leaves the wizard on its current step.
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_certificate_wizard);
        super.bindViews();

        // Installs a global ViewPump with a Calligraphy interceptor, so views inflated afterwards
        // get the default font from assets unless their fontPath attribute names another.
        final ViewPump fontComponent = ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()))
                .build();

        ViewPump.init(fontComponent);

        drawerLayout = findViewById(IdRes.drawerLayout);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        crypto = App.crypto;

        // On first creation the NFC flag comes from the launching intent's extras; after
        // recreation it is restored from the saved state under the same key.
        if (savedInstanceState == null) {
            Bundle extra = getIntent().getExtras();
            if (extra == null) {
                hasNfcKeyValue = "false";
            } else {
                hasNfcKeyValue = extra.getString(CertificateActivity.hasNfcKey);
            }
        } else {
            hasNfcKeyValue = (String) savedInstanceState.getSerializable(CertificateActivity.hasNfcKey);
        }

        Intent intent = getIntent();

        // The intent's action picks the step: NFC tech discovery, an action equal to this app's
        // package name for a returned face-auth result, or otherwise CA selection. Any exception
        // escaping these branches shows the face-auth step.
        try {
            // Intent for NFC only
            if (getIntent().getAction() != null && getIntent().getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                // A successful NFC read moves straight to IdinCertificates and finishes this
                // activity; a failed read commits no fragment here.
                if (handleNfcIntent(intent))
                    openIdinCertificates();
            } else if (intent != null && getApplicationContext().getPackageName().equals(intent.getAction())) {
                // Intent for EKYC only
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String token = bundle.getString("token");
                        (new StringBuilder()).append("Returned token: ").append(token);
                        // A missing token or a missing signature sends the user back to face
                        // authentication.
                        if (token == null) {
                            showFaceAuth();
                            return;
                        }

                        // The token is dot-separated and only its middle part is decoded; for
                        // "h.p.s", parts[1] is "p". A token without a dot makes parts[1] throw,
                        // and the surrounding catch turns that into the face-auth step.
                        String[] parts = token.split("\\.");

                        Crypto.processPayload(parts[1]);
                        byte[] decodedBytes;
                        // The payload is decoded as URL-safe Base64 on API 26+, otherwise through
                        // Base64Util, and is then read as UTF-8 JSON.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                            decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                        else
                            decodedBytes = Base64Util.decode(parts[1].getBytes());
                        String decodedToken = new String(decodedBytes, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(decodedToken);

                        // getString throws JSONException when ResultCode or ResultMessage is
                        // absent, which also ends in the face-auth step.
                        String resultCode = jsonObject.getString("ResultCode");
                        String resultMessage = jsonObject.getString("ResultMessage");

                        String tokenSignature = bundle.getString("tokenSignature");
                        if (tokenSignature == null) {
                            showFaceAuth();
                            return;
                        }

                        // The signature is checked against the full token text, not only the
                        // payload, using the bundled face certificate.
                        X509Certificate cert = loadFaceCertificate();
                        (new StringBuilder()).append("Certificate:").append(cert.toString());
                        boolean tokenVerificationResult = verifyTokenSignature(token, tokenSignature, cert);
                        (new StringBuilder()).append("tokenVerificationResult: ").append(tokenVerificationResult);
                        if (!tokenVerificationResult) {
                            SnackbarHelper.show(this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062d\u0631\u0627\u0632 \u0635\u062d\u062a \u067e\u06cc\u0627\u0645", drawerLayout, DrawableRes.snackbar_red_bg);
                            showFaceAuth();
                            return;
                        }

                        // Only ResultCode "1" counts as success; any other code shows
                        // ResultMessage in a red snackbar and restarts face authentication.
                        if ("1".equals(resultCode)) {
                            showIssueCertificate();
                        } else {
                            SnackbarHelper.show(this, resultMessage, drawerLayout, DrawableRes.snackbar_red_bg);
                            showFaceAuth();
                        }
                    } else {
                        showFaceAuth();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    showFaceAuth();
                }
            } else {
                // Commits through the transaction begun earlier in this method.
                showCaSelection();
            }
        } catch (Exception ex) {
            showFaceAuth();
        }

        navigationView = findViewById(IdRes.navigationView);
        // The more button toggles the navigation drawer
        moreButton = findViewById(IdRes.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer with animation.
                drawerLayout.openDrawer(navigationView, true);
            }
        });
    }

    /**
     * Handles intents delivered to the running activity. setIntent comes first because every later
     * check reads getIntent(), which would otherwise still return the original launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        (new StringBuilder()).append("On New INTENT: ").append(intent);

        // A new transaction is begun because the shared field may already have been committed.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        if (getIntent() != null) {
            try {
                Bundle bundle = getIntent().getExtras();
                if (getIntent().getAction() != null && getIntent().getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                    // Unlike onCreate, a successful NFC read here shows the card-recognition step.
                    if (handleNfcIntent(intent))
                        showCardRecognition();
                } else {
                    // EKYC result carrying a token
                    if (getIntent().getExtras() != null && getIntent().getExtras().getString("token") != null) {
                        String token = bundle.getString("token");
                        (new StringBuilder()).append("EKYC token: ").append(token);
                        String tokenSignature = bundle.getString("tokenSignature");
                        // When the signature extra is the literal text "{tokenSignature}", the
                        // token is handed to handleFaceAuthToken instead of to the verification
                        // below. A null tokenSignature makes this call throw, and the outer catch
                        // shows the face-auth step.
                        if (tokenSignature.equals("{tokenSignature}")) {
                            try {
                                handleFaceAuthToken(token);
                            } catch (Exception ex) {
                                PaymentFragment paymentFragment = new PaymentFragment();
                                fragmentTransaction.replace(IdRes.issueCertPlaceholder, paymentFragment);
                                fragmentTransaction.commit();
                            }
                            return;
                        }

                        if (token == null) {
                            FaceAuthFragment faceAuthFragment = new FaceAuthFragment();
                            fragmentTransaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
                            fragmentTransaction.commit();
                            return;
                        }

                        // Decoded the same way as in onCreate: the middle dot-separated segment is
                        // URL-safe Base64 JSON holding ResultCode and ResultMessage.
                        String[] parts = token.split("\\.");

                        Crypto.processPayload(parts[1]);
                        byte[] decodedBytes;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                        else
                            decodedBytes = Base64Util.decode(parts[1].getBytes());
                        String decodedToken = new String(decodedBytes, StandardCharsets.UTF_8);
                        JSONObject jsonObject = new JSONObject(decodedToken);
                        (new StringBuilder()).append("Face auth response: ").append(jsonObject);

                        String resultCode = jsonObject.getString("ResultCode");
                        String resultMessage = jsonObject.getString("ResultMessage");

                        X509Certificate cert = loadFaceCertificate();

                        boolean tokenVerificationResult = verifyTokenSignature(token, tokenSignature, cert);
                        (new StringBuilder()).append("tokenVerificationResult: ").append(tokenVerificationResult);
                        if (!tokenVerificationResult) {
                            SnackbarHelper.show(this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062d\u0631\u0627\u0632 \u0635\u062d\u062a \u067e\u06cc\u0627\u0645", drawerLayout, DrawableRes.snackbar_red_bg);
                            FaceAuthFragment faceAuthFragment = new FaceAuthFragment();
                            fragmentTransaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
                            fragmentTransaction.commit();
                            return;
                        }

                        // The verified payload carries a nested token under "Token". Its middle
                        // segment is decoded the same way to get the orderId for the approval
                        // request, and a missing key throws JSONException, which ends in the
                        // face-auth step.
                        token = jsonObject.getString("Token");
                        parts = token.split("\\.");
                        Crypto.processPayload(parts[1]);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                        else
                            decodedBytes = Base64Util.decode(parts[1].getBytes());
                        decodedToken = new String(decodedBytes, StandardCharsets.UTF_8);
                        jsonObject = new JSONObject(decodedToken);

                        (new StringBuilder()).append("Inbox token: ").append(jsonObject);
                        String orderId = jsonObject.getString("orderId");
                        (new StringBuilder()).append("OrderId: ").append(orderId);

                        // The tracking code is read from local storage through StorageHelper, not
                        // from the token.
                        String trackingCode = StorageHelper.getTrackingCode(this);
                        (new StringBuilder()).append("Tracking Code: ").append(trackingCode);

                        (new StringBuilder()).append("resultCode: ").append(resultCode);
                        // On success the approval request is sent and the issue step is shown at
                        // once, without waiting for the network response.
                        if ("1".equals(resultCode)) {
                            String nid = StorageHelper.getUserData(this).getNationalCode();
                            (new StringBuilder()).append("NID: ").append(nid);

                            (new StringBuilder()).append("trackingCode: ").append(trackingCode);

                            requestApprove(nid, trackingCode, orderId);

                            IssueCertificateFragment issueCertificateFragment = new IssueCertificateFragment();
                            fragmentTransaction.replace(IdRes.issueCertPlaceholder, issueCertificateFragment);
                            fragmentTransaction.commit();
                        } else {
                            SnackbarHelper.show(this, resultMessage, drawerLayout, DrawableRes.snackbar_red_bg);
                            FaceAuthFragment faceAuthFragment = new FaceAuthFragment();
                            fragmentTransaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
                            fragmentTransaction.commit();
                        }
                    } else
                        showCaSelection();
                }
            } catch (Exception exception) {
                // Errors from decoding, verification or fragment work land here and show face
                // auth; the inner catch calls showFaceAuth again if the first attempt throws.
                try {
                    exception.printStackTrace();
                    showFaceAuth();
                } catch (Exception ex) {
                    showFaceAuth();
                }
            }
        } else {
            try {
                showCertificateInfo();
            } catch (Exception ex) {
                showFaceAuth();
            }
        }
    }

    /**
     * Handles a returned token that carries a payment outcome. The middle segment is decoded to
     * JSON. Status "0" confirms the payment through PaymentManager with the stored payment key
     * plus the token's OrderId and Token values, and any other status shows the payment step
     * again. Any exception, including a missing JSON key, returns to CertificateActivity and
     * finishes this activity. It commits through the shared fragmentTransaction field, so the
     * caller must have begun a new one.
     */
    private void handleFaceAuthToken(String token) {
        try {
            String[] parts = token.split("\\.");
            Crypto.processPayload(parts[1]);
            byte[] decodedBytes;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            else
                decodedBytes = Base64Util.decode(parts[1].getBytes());
            String decodedToken = new String(decodedBytes, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(decodedToken);
            (new StringBuilder()).append("Face auth response: ").append(jsonObject);

            if (paymentManager == null)
                paymentManager = new PaymentManager("YOUR_PAYMENT_CLIENT_ID", this, handler);
            if ("0".equals(jsonObject.getString("status"))) {
                paymentManager.confirmPayment(PaymentSettings.INSTANCE.getPaymentKey(), jsonObject.getString("OrderId"), jsonObject.getString("Token"));
            } else {
                PaymentFragment paymentFragment = new PaymentFragment();
                fragmentTransaction.replace(IdRes.issueCertPlaceholder, paymentFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            final Intent intent = new Intent(getApplicationContext(), CertificateActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, over a lightly dimmed background.
     * The user cannot close it, so each caller must later call dismissProgress.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setDimAmount(0.3f);
        }
        progressDialog.show();
    }

    /**
     * Cancels the dialog from the last showProgress; calling it before any showProgress leaves
     * progressDialog null and throws NullPointerException.
     */
    private void dismissProgress() {
        progressDialog.cancel();
    }

    /**
     * Disables the view and re-enables it 500 ms later via postDelayed, so a second tap inside
     * that window is ignored. For example, taps at 0 ms and 300 ms count once, and a tap at 600 ms
     * counts again.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Begins its own transaction, as do showFaceAuth, showCardRecognition and
     * showIssueCertificate, so these can be called repeatedly and in any order.
     */
    public void showCertificateInfo() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CertificateInfoFragment yakhtehFragment = new CertificateInfoFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, yakhtehFragment);
        fragmentTransaction.commit();
    }

    public void showFaceAuth() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FaceAuthFragment faceAuthFragment = new FaceAuthFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
        fragmentTransaction.commit();
    }

    /**
     * Commits through the shared fragmentTransaction field rather than a fresh one. A new
     * transaction must have been begun since the last commit on that field; otherwise the second
     * commit throws IllegalStateException.
     */
    public void showCaSelection() {
        caSelectionFragment = new CaSelectionFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, caSelectionFragment);
        fragmentTransaction.commit();
    }

    public void showCardRecognition() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CardRecognitionFragment cardRecognitionFragment = new CardRecognitionFragment();
        Bundle bundle = new Bundle();
        // SOURCE "NFC_DETECTED" and HAS_CARD "true" are passed to the card-recognition fragment as
        // serializable String arguments.
        bundle.putSerializable("SOURCE", "NFC_DETECTED");
        bundle.putSerializable("HAS_CARD", "true");
        cardRecognitionFragment.setArguments(bundle);
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, cardRecognitionFragment);
        fragmentTransaction.commit();
    }

    public void showIssueCertificate() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        IssueCertificateFragment issueCertificateFragment = new IssueCertificateFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, issueCertificateFragment);
        fragmentTransaction.commit();
    }

    /**
     * Starts IdinCertificates and finishes this activity, so back does not return to the wizard.
     */
    public void openIdinCertificates() {
        Intent intent = new Intent(this, IdinCertificates.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the PEM certificate stored in the raw resource face. A single read call fills a
     * 2048-byte buffer, and extractBase64Section discards bytes after the END marker, including
     * unused zero bytes. The whole PEM block must therefore arrive within that first read.
     */
    public X509Certificate loadFaceCertificate() throws IOException, CertificateException {
        Resources res = App.instance.getResources();
        InputStream in_s = res.openRawResource(R.raw.face);
        byte[] b = new byte[2048];
        in_s.read(b);
        byte[] cert = extractBase64Section(b, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
        return parseCertificate(cert);
    }

    /**
     * Makes the intent current and delegates parsing to the NFC reader of the shared Crypto
     * object; the boolean result decides the next step in both callers.
     */
    public boolean handleNfcIntent(Intent intent) {
        setIntent(intent);
        return crypto.getNfcReader().handleIntent(intent);
    }

    /**
     * Verifies a SHA-1 RSA signature over the Base64 text of the payload's UTF-16LE bytes, not
     * over the payload itself. For payload "ab", the bytes 61 00 62 00 are encoded by
     * Base64Encoder, and that text's bytes are what is checked. The signature string is
     * Base64-decoded first. An unsuitable key throws InvalidKeyException, and a malformed
     * signature can throw SignatureException instead of returning false.
     */
    public boolean verifyTokenSignature(String payload, String tokenSignature, X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] contentBinary = Base64Encoder.encode(payload.getBytes(StandardCharsets.UTF_16LE)).getBytes();
        byte[] signatureBinary = Base64Encoder.decode(tokenSignature);

        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(cert);
        signature.update(contentBinary);

        return signature.verify(signatureBinary);
    }

    /**
     * Posts the approval record for the current user, shown with a progress dialog that either
     * listener closes. The signed message is the plain concatenation nid + trackingCode +
     * approver; for example, "123", "T9" and "Name - x" give "123T9Name - x".
     */
    public void requestApprove(String nid, String trackingCode, String orderId) throws JSONException {
        showProgress("\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u0648\u0636\u0639\u06cc\u062a \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a...");
        String url = "https://api.certservice.example" + "/api/RequestApprove";

        // The approver label is the app name followed by a fixed suffix. The same label goes into
        // both the signed message and the body field, so the two stay consistent.
        String approver = DeviceUtils.getAppName(getApplicationContext()) + " - 2.9.0";
        String messageToSign = nid + trackingCode + approver;
        (new StringBuilder()).append("messageToSign: ").append(messageToSign);
        String sign = new DeviceUtils().signSha1Rsa(messageToSign.getBytes(StandardCharsets.UTF_8));

        // customercode combines a fixed prefix with the customer code read from storage.
        String orderNumber = "YOUR_CUSTOMER_CODE-" + StorageHelper.getCustomerCode(this);
        final JSONObject approveRequestBody = new JSONObject();
        approveRequestBody.put("customercode", orderNumber);
        approveRequestBody.put("nationalCode", nid);
        approveRequestBody.put("trackingCode", trackingCode);
        approveRequestBody.put("approver", approver);
        approveRequestBody.put("orderId", orderId);
        approveRequestBody.put("sign", sign);

        (new StringBuilder()).append("requestApprove req: ").append(approveRequestBody);
        // Method 1 is Volley's POST, and approveRequestBody is sent as the JSON body.
        Request req = new JsonObjectRequest(1, url, approveRequestBody, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // Closes the progress dialog; the response body is not used further.
                dismissProgress();
                (new StringBuilder()).append("onResponse requestApprove: ").append(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors, including a timeout after the retry, also just close the dialog.
                dismissProgress();
            }

        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                return headers;
            }
        };

        // A new request queue is created on each call.
        RequestQueue rq = Volley.newRequestQueue(this);

        // Retry policy for Volley
        int MY_SOCKET_TIMEOUT_MS = 90000;
        // Uses a 90-second initial timeout, one retry and a backoff multiplier of 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f));

        rq.add(req);
    }
}
