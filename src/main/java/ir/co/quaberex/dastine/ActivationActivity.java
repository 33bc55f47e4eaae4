/*
 * Runs the activation screen: it checks the device and app signature, lets the user enter a mobile
 * number and national ID, validates them, and sends an activation request tied to an RSA key pair
 * kept in the Android Keystore. When a Firebase messaging token has arrived, the request goes out
 * as JSON through Retrofit; otherwise an XML form post goes out through Volley. Either reply
 * carries an active key, which is verified as a signature over the sysInfo value; only then is the
 * license saved and the SMS verification screen opened. The flow is validateForm, then the
 * validator callbacks, then onActivateClicked, and it relies on sysInfo, guid, publicKey,
 * googleToken and progressDialog being set in that order. Most failure paths delete the keystore
 * alias so the next attempt starts from a new key pair.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;

import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.ActivationBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpResponse;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.DeviceChecks;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.util.ObjectXmlSerializer;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.SignerProfile;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.dialogs.XiaomiPermissionDialog;
import app.model.DateModel;
import app.model.DateModelListener;
import app.transport.FontHelper;
import app.ui.OverlayPermissionHelper;

import rootcheck.RootDetector;
import deviceinfo.DeviceInfo;
import snackbar.SnackbarHelper;
import dates.DateConverter;
import dates.JalaliDate;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import retrofit2.Call;
import retrofit2.Callback;
import xml.XmlUtils;
import prirobex.CryptoUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import okhttp3.ResponseBody;

import taldabex.RequestSingleton;

/**
 * Acts as its own Saripaar validation listener, so validator.validate() reports back through
 * onValidationSucceeded or onValidationFailed on this activity.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    String logTag = "APP";
    Validator validator;
    /**
     * Saripaar reads these annotations when validate() runs; the length rule accepts exactly 11
     * characters, and its message reaches the field through onValidationFailed.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(message = "شماره تلفن همراه باید 11 رقم باشد", max = 11, min = 11)
    EditText txtMobileNo;
    /**
     * Exactly 10 characters pass the length rule; the national code checksum is checked separately
     * in onValidationSucceeded.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(message = "کد ملی باید 10 رقم باشد", max = 10, min = 10)
    EditText txtNationalId;
    TextView versionLabel;

    /**
     * Holds the value that both request formats send as sysinfo and that verifyActiveKey checks
     * the returned signature against; refreshSysInfo fills it.
     */
    private String sysInfo;
    private final String licenseCode = "10570017867";
    boolean hintCompleted = false;
    String selectedDate;
    String selectedBirthDate;

    ActivationOtpRequest otpRequest;

    /**
     * Stays empty until onGoogleTokenReceived stores a successful token; onActivateClicked uses it
     * to choose between the JSON and XML request paths.
     */
    String googleToken = "";
    public String licenseKey = "APP_LICENSE";
    /**
     * Serves both as the SharedPreferences file name and as the key inside it; a stored value of
     * "2" is what isActivated treats as activated.
     */
    public static String ACTIVATED_KEY = "USER_ACTIVATED";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    JalaliDate persianDate;
    DateConverter dateSetter;
    PersianDatePickerDialog datePicker;

    CoordinatorLayout rootLayout;
    /**
     * Created in onCreate only after the integrity check passes; the activation and response
     * handlers call it without null checks, so they rely on onCreate having reached that point.
     */
    ProgressDialog progressDialog;
    ObjectXmlSerializer sessionStore;
    PublicKey publicKey;
    /**
     * Created lazily in getSysInfo. When a stored license already supplies sysInfo, getSysInfo
     * returns before creating it, so guid can still be null when a request body is built.
     */
    String guid;
    /**
     * Holds the last XML request built by ensurePublicKey; openSmsVerify forwards it to the next
     * screen under the "activationInfo" key.
     */
    String activationInfo;

    /**
     * Uses the given view's window token, so any view attached to this window works; flag 0
     * requests an ordinary hide.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The progress dialog is cancelled before finish() so it is not left showing over a finished
     * activity.
     */
    private void openMainAndFinish() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();
    }


    /**
     * Resolves in three steps: the cached field, then the sysinfo of a license saved by
     * StorageHelper, then a value derived from guid. The derived value is not stored here;
     * refreshSysInfo stores it. Example: a random UUID string has 36 characters, which become 72
     * bytes in UTF-16LE, and the subBytes call spans all 72 before Base64 encoding.
     */
    private String getSysInfo() throws NoSuchAlgorithmException {
        if (sysInfo != null) {
            return sysInfo;
        }
        Body cachedBody = StorageHelper.getLicenseBody(this);
        if (cachedBody != null) {
            sysInfo = cachedBody.getSysinfo();
        }
        if (sysInfo != null) {
            return sysInfo;
        }
        // The GUID is made only once per activity instance, so repeated calls derive the same
        // value and the GUID sent in a request matches it.
        if (guid == null || guid.equals("")) {
            guid = UUID.randomUUID().toString();
        }
        // Without a stored license the sysinfo is derived from the GUID
        return CryptoUtils.toBase64(CryptoUtils.subBytes(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
    }

    /**
     * Must run before a request is built, because sendActivationRequest and ensurePublicKey read
     * the sysInfo field directly instead of calling getSysInfo.
     */
    private void refreshSysInfo() throws NoSuchAlgorithmException {
        sysInfo = getSysInfo();
    }

    /**
     * The activationInfo parameter is stored under "email", while the field this.activationInfo
     * goes under "activationInfo"; both callers pass an empty string for the parameter. The OTP
     * request object is included so the next screen can reuse it.
     */
    private void openSmsVerify(String licence, String activationInfo,String customerCode,String url) {
        Intent activationIntent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle activationData = new Bundle();
        activationData.putSerializable("license", licence);
        activationData.putSerializable("email", activationInfo);
        activationData.putSerializable("customerCode", customerCode);
        activationData.putSerializable("url",url);
        activationData.putSerializable("activationInfo", this.activationInfo);
        activationData.putSerializable("activationBody", otpRequest);
        activationIntent.putExtras(activationData);
        startActivity(activationIntent);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();
    }


    /**
     * getEncoded on a Java public key returns its X.509 SubjectPublicKeyInfo bytes, which are
     * Base64 encoded here for both request formats.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        byte[] publicKeyBytes = publicKey.getEncoded();
        return CryptoUtils.toBase64(publicKeyBytes);
    }

    /**
     * Checks the server's active key as a signature over sysInfo, using the certificate from
     * SignerProfile. An empty sysInfo returns false without calling verifySignature.
     */
    private boolean verifyActiveKey(String key) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException,
            CertificateException {
        boolean isVerified = false;
        String data = getSysInfo();
        if (data.equals("")) return isVerified;
        return CryptoUtils.verifySignature(key, data, SignerProfile.Companion.getCertificateBase64());
    }

    /**
     * Changes both the JVM default locale and the application resources' configuration.
     * getOrCreateKeyPair calls it around keystore work.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Disables the view for 500 ms. The re-enable runs through the view's own post queue, so it
     * happens on the UI thread.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * When nothing is stored, getString returns null and the equals call throws. The catch turns
     * that into false, as it does for any other failure.
     */
    public boolean isActivated() {
        boolean activated = false;
        try {
            SharedPreferences sharedPref = getSharedPreferences(ACTIVATED_KEY, 0);
            activated = sharedPref.getString(ACTIVATED_KEY, null).equals("2");
        } catch (Exception exception) {
        }
        return activated;
    }

    /**
     * Sends a fixed XML request whose application and id values are hard-coded; the reply is
     * handled asynchronously by postHelpLinkRequest, and failures here are only printed.
     */
    public void requestHelpLink() {
        try {
            String finalXml = "<request>\n\t<application>" + "7"
                    + "</application>\n\t<action>gethelplink</action>\n\t<customercode>0</customercode>\n\t<body>\n\t\t<id>5010</id>\n\t</body>\n</request>";
            String url = "https://activation.vendor.example/api/activation/xmlrequest";
            postHelpLinkRequest(url, finalXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the network as usable only when an active network exists and is both available and
     * connected; any exception gives false.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            isAvailable = info != null && info.isAvailable() && info.isConnected();
        } catch (Exception exception) {
            isAvailable = false;
            exception.getMessage();
        }
        return isAvailable;
    }

    /**
     * Entry point after successful validation. It shows the progress dialog, refreshes sysInfo,
     * and then takes the XML path when no token has arrived or the Retrofit path when one has.
     */
    public void onActivateClicked() {
        try {
            // Stops here while the overlay permission prompt is being shown; the user must tap the
            // button again after granting it.
            if (!checkOverlayPermission()) {
                return;
            }
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.setIndeterminate(true);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setDimAmount(0.3f);
            }
            progressDialog.show();
            refreshSysInfo();
            // The dialog is cancelled before ensurePublicKey, so the XML path runs without the
            // progress dialog showing.
            if (googleToken == null || googleToken == "") {
                progressDialog.cancel();
                ensurePublicKey();
            } else {
                // Sets the field from the keystore. A null result covers both a failed generation
                // and an alias holding something other than a private key entry.
                publicKey = getOrCreateKeyPair();
                if (publicKey == null) {
                    progressDialog.cancel();
                    SnackbarHelper.show(this, "خطا در تولید کلید!", rootLayout, DrawableRes.snackbar_red_bg);
                    // Removing the alias lets the next attempt generate a new pair, since
                    // getOrCreateKeyPair skips generation while the alias exists.
                    deleteMasterKey();
                } else {
                    sendActivationRequest();
                }
            }
        } catch (Exception exception) {
            // Any exception in the steps above, including from refreshSysInfo, ends with the
            // dialog closed and the key alias removed.
            progressDialog.cancel();
            SnackbarHelper.show(this, "خطا در فرایند اعطای مجوز", rootLayout, DrawableRes.snackbar_red_bg);
            deleteMasterKey();
        }
    }



    /**
     * Volley method 1 is POST; the XML goes in the form field named requestdata, and network
     * errors are ignored.
     */
    public void postHelpLinkRequest(final String url, final String requestData) {
        StringRequest helpLinkRequest = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // The start marker contains literal backslashes before each quote, so it
                    // matches only a response whose quotes are escaped that way.
                    String code = XmlUtils.getBetween(response, "<code id=\\\"0\\\">", "</code>");
                    boolean success = code != null && code.equals("success");
                    if (success) {
                        String link = XmlUtils.getBetween(response, "<link>", "</link>");
                        // Only a reply whose code text is exactly "success" leads to the link
                        // being handed to AppPreferences.
                        AppPreferences.putString(getApplicationContext(), link);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(helpLinkRequest);
    }

    /**
     * Posts the XML activation request. The success branch builds a Body, verifies its active key,
     * saves it and moves to SMS verification; other replies show the server's error text.
     */
    public void postActivationRequest(final String url, final String requestData) {
        StringRequest helpLinkRequest = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // Cancelled first so every outcome of the reply leaves the dialog closed.
                progressDialog.cancel();
                try {
                    String code = XmlUtils.getBetween(response, "<code id=\\\"0\\\">", "</code>");
                    boolean success = code != null && code.equals("success");
                    if (success) {
                        String activeKey = XmlUtils.getBetween(response, "<activekey>", "</activekey>");
                        String customercode = XmlUtils.getBetween(response, "<customercode>", "</customercode>");
                        String customertype = XmlUtils.getBetween(response, "<customertype>", "</customertype>");
                        String email = XmlUtils.getBetween(response, "<email>", "</email>");
                        String nationalid = XmlUtils.getBetween(response, "<nationalid>", "</nationalid>");
                        String tel = XmlUtils.getBetween(response, "<tel>", "</tel>");
                        String license = XmlUtils.getBetween(response, "<license>", "</license>");
                        String sysinfo = XmlUtils.getBetween(response, "<sysinfo>", "</sysinfo>");
                        // The Body is built positionally from the extracted elements, so the
                        // argument order must follow its constructor.
                        Body body = new Body(
                                activeKey,
                                customercode,
                                customertype,
                                email,
                                nationalid,
                                tel,
                                license,
                                sysinfo
                        );
                        // Only a key that verifies against sysInfo leads to saving the license; an
                        // unverified reply saves nothing.
                        boolean isVerified = verifyActiveKey(activeKey);
                        if (isVerified) {
                            StorageHelper.saveLicense(body,ActivationActivity.this);
                            SnackbarHelper.show(ActivationActivity.this, "مجوز با موفقیت تایید شد", rootLayout, DrawableRes.snackbar_green_bg);
                            // A fixed customer code and the request URL are forwarded to the SMS
                            // verification screen.
                            openSmsVerify(license, "", "14002022404", url);
                        } else {
                            SnackbarHelper.show(ActivationActivity.this, "کد مشتری نامعتبر است", rootLayout, DrawableRes.snackbar_red_bg);
                        }
                    } else {
                        // Turns the raw code element into readable text. Example: id=\"12\">Bad
                        // input loses its backslashes, then its quotes, and then ">" becomes a
                        // space, giving id=12 Bad input.
                        String serverError = XmlUtils.getBetween(response, "<code ", "</code>");
                        serverError = serverError.replaceAll("\\\\", "");
                        serverError = serverError.replaceAll("\"", "");
                        serverError = serverError.replaceAll(">", " ");
                        SnackbarHelper.show(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + serverError, rootLayout, DrawableRes.snackbar_red_bg);
                        final ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", serverError, "متوجه شدم");
                        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show();
                    }
                } catch (Exception e) {
                    // Any parsing or verification exception shows the generic error; unlike the
                    // Retrofit path, the key alias is left in place here.
                    SnackbarHelper.show(ActivationActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, DrawableRes.snackbar_red_bg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors also close the dialog, and the Volley message is appended to
                // the text.
                progressDialog.cancel();
                SnackbarHelper.show(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + error.getMessage(), rootLayout, DrawableRes.snackbar_red_bg);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these params as the POST body, so the server receives the
                // XML as one URL-encoded field.
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(helpLinkRequest);
    }

    public int padTwoDigits(int i) {
        if (i < 10) {
            String value = "0" + Integer.toString(i);
            i = Integer.parseInt(value);
        }
        return i;
    }

    /**
     * Shared by checkOverlayPermission and onResume; the isShowing checks in both keep a second
     * prompt from stacking on one already visible.
     */
    SuccessTwoButtonDialog permissionDialog;
    XiaomiPermissionDialog xiaomiDialog;

    /**
     * Returns false only in the branch that builds and shows a new prompt. If the permission is
     * missing but a prompt is already visible, it falls through to true.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermissionHelper.needsOverlayPermission()) {
            if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
                // A prompt appears only when the helper reports the permission as needed and
                // missing and Settings.canDrawOverlays also reports no permission.
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        permissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                        permissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                                permissionDialog.dismiss();
                            }
                        });
                        permissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                permissionDialog.dismiss();
                            }
                        });
                        permissionDialog.show();
                        return false;
                    }
                } else {
                    // Once the permission is granted, any prompt left over from before is
                    // dismissed.
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                }

            }
        }
        return true;
    }

    /**
     * Sets up the window, fonts, signature and device checks, views, validator, token fetch, date
     * picker and hint audio, stopping early when the activity is not the task root or the device
     * check fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so this activity is created with the light theme forced.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Prevent malicious app from covering your UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later this hides non-system overlay windows while this window is
            // shown.
            getWindow().setHideOverlayWindows(true);
        }

        // The font interceptor is installed before setContentView, the step that inflates the
        // layout.
        CalligraphyConfig configFont = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        CalligraphyInterceptor config = new CalligraphyInterceptor(configFont);
        FontHelper.install(FontHelper.newBuilder().addInterceptor(config).build());
        setContentView(R.layout.activity_activation);

        // When another activity is below it in the task, the screen closes at once and no checks
        // or network calls run.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Checks the app's signing certificate against the value from SecHelper; a failed check
        // ends the whole process through System.exit(0) instead of just finishing.
        PiracyChecker checker = new PiracyChecker(this);
        checker.enableSigningCertificates(SecHelper.getSKey());
        checker
                .doNotAllowCallback(new DoNotAllowCallback() {
                    @Override
                    public void doNotAllow(PiracyCheckerError error, PirateApp app) {
                        System.exit(0);
                    }
                })
                .start();

        // This runs before the views are looked up, so rootLayout is still null for its snackbar.
        // finish() does not stop onCreate by itself, so it returns here on a rejected device.
        checkDeviceIntegrity();
        if (isFinishing()) return;
        rootLayout = (CoordinatorLayout) findViewById(IdRes.activation_root);
        sessionStore = new ObjectXmlSerializer();
        // Created only after the device check passes, since the activation paths below depend on
        // it.
        progressDialog = new ProgressDialog(this);
        txtMobileNo = (EditText) findViewById(IdRes.txtmobileNo);
        // Tapping a filled field selects all of its text, so one keystroke replaces it.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });
        // The keyboard action on the mobile field submits the form; returning true marks the
        // action as handled.
        txtMobileNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                hideKeyboard(textView);
                validateForm(textView);
                return true;
            }
        });
        txtNationalId = (EditText) findViewById(IdRes.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });
        // Binds Saripaar to the annotated fields of this activity, with results reported back to
        // this activity.
        validator = new Validator(this);
        validator.setValidationListener(this);
        versionLabel = (TextView) findViewById(IdRes.lblVersion);
        if (isActivated()) {
            openMainAndFinish();

        } else {
            versionLabel.setText("Version: 2.9.0-72");
            // Sets sysInfo early so it is ready before the user submits.
            try {
                refreshSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                FirebaseApp.initializeApp(getApplicationContext());
                // The token arrives asynchronously; a submit before it completes, or after it
                // fails, takes the XML path because googleToken is still empty.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onGoogleTokenReceived(task));
            } catch (Exception exception) {
                String err = exception.toString();
            }
        }
        persianDate = new JalaliDate();
        dateSetter = new DateConverter();
        // Configures a Jalali calendar picker limited to years 1300 to 1390, starting at 1360/1/1,
        // shown as a bottom sheet.
        datePicker = new PersianDatePickerDialog(this)
                .setPositiveButtonString("تأیید")
                .setBackgroundColor(20)
                .setPickerBackgroundColor(20)
                .setNegativeButton("انصراف")
                .setMinYear(1300)
                .setMaxYear(1390)
                .setInitDate(1360, 1, 1)
                .setActionTextColor(getResources().getColor(ColorIds.black))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new DateModelListener() {
                    @Override
                    public void onDateReady(DateModel model) {
                        int year = model.getDayOfWeek();
                        int month = model.getYear();
                        int day = model.getDay();
                        // Pads month and day to two characters in the text form; for example month
                        // 3 and day 7 end in "/03/07".
                        selectedDate = year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day);
                        persianDate.setYear(year);
                        persianDate.setMonth(padTwoDigits(month));
                        persianDate.setDay(padTwoDigits(day));
                        dateSetter.setDate(persianDate);
                        selectedBirthDate = persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay();
                        // After a date is chosen, focus moves to the mobile field and the keyboard
                        // opens.
                        focusAndShowKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });
        checkPreviousActivation();
        // Fetches the help link in the background at every start; the result only updates
        // preferences.
        requestHelpLink();
        AppCompatImageView ivPlayHint = findViewById(IdRes.ivPlayHint);
        // The icon shows muted when auto-play was turned off the last time the user stopped the
        // hint.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            ivPlayHint.setImageResource(DrawableRes.volume_off);
        }
        // After 2000 ms the hint starts only if the view is still attached and the activity is
        // resumed, so a quick exit or backgrounding skips it; the icon is then disabled for a
        // while so a fast tap does not stop it right away.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    if (AppPreferences.getAutoPlayHint(getApplicationContext())) {
                        ivPlayHint.performClick();
                        DeviceUtils.disableViewFor4000ms(ivPlayHint);
                    }
                }
            }
        }, 2000);
    }

    private void checkPreviousActivation() {
        if (isActivated()) {

        } else {

        }
    }

    /**
     * Finishes the activity when any listed environment check matches; an exception in any check
     * also finishes it, so the screen never continues without a completed check.
     */
    private void checkDeviceIntegrity() {
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            String radioVersion = Build.getRadioVersion();
            String buildProduct = Build.PRODUCT;
            // A product name containing "vbox" counts as an emulator on its own.
            boolean isGenericEmulator = buildProduct.contains("vbox");
            String buildFingerPrint = Build.FINGERPRINT;
            // A test-keys fingerprint counts only together with the manufacturer check below, not
            // on its own.
            boolean isTestKey = buildFingerPrint.endsWith("test-keys");
            String hardware = Build.HARDWARE;
            boolean isGoldFishEmulator = hardware.toLowerCase().contains("intel") || hardware.toLowerCase().contains("vbox");
            String manufacturer = Build.MANUFACTURER;
            boolean isGenyMotionEmulator = manufacturer.equals("Genymotion");
            // A missing or empty radio version, or one equal to the listed value, is also treated
            // as an emulator.
            if (deviceInfo.isUnsafe()
                    || RootDetector.isRooted(this)
                    || radioVersion == null
                    || radioVersion.isEmpty()
                    || radioVersion.equals("1.0.0.0")
                    || isGoldFishEmulator
                    || (isTestKey && isGenyMotionEmulator)
                    || isGenericEmulator
                    || DeviceChecks.isUnsafeEnvironment()
            ) {
                SnackbarHelper.show(
                        this,
                        getString(R.string.execution_error),
                        rootLayout,
                        DrawableRes.snackbar_red_bg
                );
                finish();
            }
        } catch (Exception exception) {
            // The error is printed and a fixed message shown before the activity finishes.
            exception.printStackTrace();
            SnackbarHelper.show(
                    this,
                    "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!",
                    rootLayout,
                    DrawableRes.snackbar_red_bg
            );
            finish();
        }
    }

    /**
     * A failed task leaves googleToken empty, which keeps later submits on the XML path.
     */
    private void onGoogleTokenReceived(Task<String> task) {
        if(!task.isSuccessful()) {
            return;
        }
        googleToken = task.getResult();
    }

    /**
     * Sends the JSON activation request through Retrofit. Every outcome except a verified success
     * deletes the key alias so the next attempt regenerates it.
     */
    private void sendActivationRequest() {
        String vType = SignerProfile.Companion.getSignerTypeCode();
        String customerCode = SignerProfile.Companion.getSignerIdNumber();

        // National ID and mobile are read at send time, after onValidationSucceeded wrote the
        // converted digits back into the fields.
        ActivationBody activationBody = new ActivationBody(
                "",
                sysInfo,
                googleToken,
                guid,
                encodePublicKey(publicKey),
                txtNationalId.getText().toString(),
                txtMobileNo.getText().toString(),
                "",
                "True"
        );

        // Kept in a field because openSmsVerify passes it on to the next screen.
        otpRequest = new ActivationOtpRequest(
                vType,
                "activation",
                customerCode,
                activationBody
        );

        // The call is enqueued asynchronously; on Android, Retrofit delivers these callbacks on
        // the main thread, so the UI calls below run there.
        ActivationApi postInterface = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
        postInterface.activationOtpRequest(otpRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Guarded with isShowing because the dialog may already be closed.
                if(progressDialog.isShowing()){
                    progressDialog.cancel();
                }
                try {
                    if(response != null && response.isSuccessful()) {
                        // The response body can be read only once, so it is kept as a string
                        // before parsing.
                        String responseBody = response.body().string();
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);
                        // A missing element makes get return null and the chained getAsString
                        // throw, which ends in the catch below with the key deleted.
                        String application = jsonObject.get("application").getAsString();
                        String vCustomerCode = jsonObject.get("customercode").getAsString();
                        String action = jsonObject.get("action").getAsString();
                        Code code = gson.fromJson(jsonObject.get("code"), Code.class);
                        Body body = null;
                        // body stays null when the element is absent, JSON null or not an object.
                        if (jsonObject.has("body") && !jsonObject.get("body").isJsonNull() && jsonObject.get("body").isJsonObject()) {
                            body = gson.fromJson(jsonObject.get("body"), Body.class);
                        }

                        ActivationOtpResponse otpResponse = new ActivationOtpResponse(
                                application,
                                vCustomerCode,
                                action,
                                code,
                                body
                        );

                        // An id of 0 marks success. If body was null, the chained call on
                        // getBody() throws at the latest at getActivekey and lands in the catch.
                        if(otpResponse.getCode().getId() == 0) {
                            ObjectXmlSerializer.checkBody(otpResponse.getBody());
                            boolean isVerified = verifyActiveKey(otpResponse.getBody().getActivekey());

                            if (isVerified) {
                                // The local body is the same object wrapped in otpResponse, so the
                                // saved license is the one just verified.
                                StorageHelper.saveLicense(body,ActivationActivity.this);
                                // The XML endpoint URL is passed on even though this request used
                                // Retrofit, matching what the XML path forwards.
                                openSmsVerify(otpResponse.getBody().getLicense(), "", customerCode, "https://activation.vendor.example/api/activation/xmlrequest");
                            } else {
                                SnackbarHelper.show(ActivationActivity.this,"خطا در فرایند بررسی مجوز", rootLayout, DrawableRes.snackbar_red_bg);
                                deleteMasterKey();
                            }
                        }
                        else {
                            // For a non-zero id the server's own message is shown.
                            SnackbarHelper.show(ActivationActivity.this, otpResponse.getCode().getMessage(), rootLayout, DrawableRes.snackbar_red_bg);
                            deleteMasterKey();
                        }

                    }
                    else {
                        SnackbarHelper.show(ActivationActivity.this,"خطا در فرایند بررسی مجوز" , rootLayout, DrawableRes.snackbar_red_bg);
                        deleteMasterKey();
                    }
                }
                catch (Exception e){
                    SnackbarHelper.show(ActivationActivity.this,"خطا در فرایند بررسی مجوز",rootLayout, DrawableRes.snackbar_red_bg);
                    deleteMasterKey();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(progressDialog.isShowing()){
                    progressDialog.cancel();
                }
                SnackbarHelper.show(ActivationActivity.this,"خطا در فرایند بررسی مجوز",rootLayout, DrawableRes.snackbar_red_bg);
                deleteMasterKey();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing in both onPause and onDestroy stops hint audio whenever the screen leaves the
        // foreground.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CRITICAL_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {

                }
                break;
            }
        }
    }

    private final int PERMISSIONS_REQUEST_CRITICAL_PERMISSIONS = 1;

    /**
     * Shaped like a prepared listener so it can be passed as a method reference; it starts
     * HintPlayer's shared player, not the instance it is given.
     */
    private static void startHintPlayback(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Makes the manufacturer-specific permission prompt appear at most once per activity instance,
     * on the first onResume.
     */
    boolean permissionPromptShown = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!permissionPromptShown) {
            permissionPromptShown = true;
            showXiaomiPermissionDialog();
        }
        // Repeats the overlay prompt logic of checkOverlayPermission on every resume, so returning
        // from settings without the permission shows it again.
        if (OverlayPermissionHelper.needsOverlayPermission()) {
            if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        permissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                        permissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeviceUtils.disableViewFor500ms(view);
                                OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                                permissionDialog.dismiss();
                            }
                        });
                        permissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeviceUtils.disableViewFor500ms(view);
                                permissionDialog.dismiss();
                            }
                        });
                        permissionDialog.show();
                    }
                } else {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Only on devices whose manufacturer string matches offers a shortcut to the vendor permission
     * editor; exceptions while building the dialog are swallowed.
     */
    private void showXiaomiPermissionDialog() {
        try {
            if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).equals("xiaomi")) {
                if (xiaomiDialog == null || !xiaomiDialog.isShowing()) {
                    // The intent is built up front but started only when the user taps OK.
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    xiaomiDialog = new XiaomiPermissionDialog(this);
                    xiaomiDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            startActivity(intent);
                            xiaomiDialog.dismiss();
                        }
                    });
                    xiaomiDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            xiaomiDialog.dismiss();
                        }
                    });
                    xiaomiDialog.show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Focus is requested at once, and the keyboard is requested 200 ms later, after the field has
     * taken focus.
     */
    public static void focusAndShowKeyboard(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * EditText failures are shown inline on the field; failures on any other view go to a
     * snackbar.
     */
    @Override
    public void onValidationFailed(List list) {

        for (Object o : list) {
            ValidationError error = (ValidationError) o;
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                SnackbarHelper.show(this, message, rootLayout, DrawableRes.snackbar_red_bg);
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Digits are converted and written back before checking, so both the checks and the
        // request body use the converted text.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));
        // Checks run in order: national code checksum, then a mobile number starting with "09",
        // then network, and only then activation.
        if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
        } else {
            if (!txtMobileNo.getText().toString().startsWith("09")) {
                txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            } else {
                // Connectivity is checked again through DeviceUtils, since the network may drop
                // between validateForm and this callback.
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    SnackbarHelper.show(this, getResources().getString(R.string.connection_error), rootLayout, DrawableRes.snackbar_red_bg);
                    return;
                }
                onActivateClicked();
            }
        }
    }



    /**
     * Removes only the RSA_MASTER alias. Errors are swallowed, so callers cannot tell whether the
     * entry is gone.
     */
    public void deleteMasterKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> names = ks.aliases();
            while (names.hasMoreElements()) {
                String curr = names.nextElement();
                if (curr.equals("RSA_MASTER")) {
                    ks.deleteEntry("RSA_MASTER");
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Toggles the spoken hint. Stopping also turns auto-play off; starting plays one clip, then a
     * second clip once, and turns auto-play on.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView targetImageView = (AppCompatImageView) view;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            targetImageView.setImageResource(DrawableRes.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            // The first clip starts through startHintPlayback; its completion listener chains the
            // second clip.
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", ActivationActivity::startHintPlayback, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // hintCompleted is set only here and never cleared, so the second clip plays
                    // at most once per activity instance.
                    if (hintCompleted) return;
                    hintCompleted = true;
                    HintPlayer.stopPlayback();
                    HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            HintPlayer.getMediaPlayer().start();
                        }
                    });
                    AppPreferences.setAutoPlayHint(getApplicationContext(), true);
                }
            });
            targetImageView.setImageResource(DrawableRes.volume_high);
        }
    }

    /**
     * Called from the editor action and presumably from layout click handling; it checks
     * connectivity first and only then runs the validator, whose result arrives in the listener
     * callbacks.
     */
    public void validateForm(View view) {
        hideKeyboard(view);
        if (!isNetworkAvailable()) {
            SnackbarHelper.show(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, DrawableRes.snackbar_red_bg);
        } else {
            validator.validate();
        }

    }

    /**
     * Gets or creates the key pair, then builds and posts the XML activation request when no
     * Google token is available.
     */
    private void ensurePublicKey() {
        publicKey = getOrCreateKeyPair();
        if (publicKey == null) {
            progressDialog.cancel();
            SnackbarHelper.show(this, "خطا در تولید کلید!", rootLayout, DrawableRes.snackbar_red_bg);
        } else {
            // Fallback request without a Google token
            String finalXml = "<request>\n\t<application>7</application>\n\t<action>activation</action>\n\t<customercode>14002022404</customercode>\n\t<body>\n\t\t<email></email>\n\t\t<sysinfo>"
                    + sysInfo + "</sysinfo>\n\t\t<googletoken>" + null + "</googletoken>\n\t\t<GUID>" + guid
                    + "</GUID>\n\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n\t\t<nationalid>"
                    + txtNationalId.getText().toString() + "</nationalid>\n\t\t<tel>" + txtMobileNo.getText().toString()
                    + "</tel>\n\t\t<birthdate></birthdate>\n\t\t<otprequired>True</otprequired>\n\t</body>\n</request>";
            activationInfo = finalXml;
            // The request is posted only with a non-empty sysInfo; otherwise the user is asked to
            // grant permissions.
            if (sysInfo != null && !sysInfo.isEmpty()) {
                String url = "https://activation.vendor.example/api/activation/xmlrequest";
                postActivationRequest(url, finalXml);
            }
            else {
                progressDialog.cancel();
                SnackbarHelper.show(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", rootLayout,DrawableRes.snackbar_red_bg);
            }
        }
    }

    /**
     * Returns the public key under RSA_MASTER, creating the pair when the alias does not exist.
     * Returns null when the alias holds another kind of entry or when anything throws, and the
     * catch also deletes the alias.
     */
    public PublicKey getOrCreateKeyPair() {
        PublicKey publicKey = null;
        Locale defaultLocale = Locale.getDefault();
        String aliasName = "RSA_MASTER";
        try {
            // The default locale is switched to English during keystore work and restored after
            // generation or on failure.
            setAppLocale(Locale.ENGLISH);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            boolean isKeyEntry = false;
            PrivateKey privateKey = null;
            Enumeration<String> names = ks.aliases();
            while (names.hasMoreElements()) {
                String curr = names.nextElement();
                if (curr.equals(aliasName)) {
                    KeyStore.Entry entry = ks.getEntry(aliasName, null);
                    // A non-private-key entry under the alias sets the flag, which blocks
                    // generation below, so the method returns null for that case.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        isKeyEntry = true;
                        continue;
                    }
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    // An existing pair returns from inside the loop, and the field is set here as
                    // well as returned.
                    this.publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair kp = new KeyPair(this.publicKey, privateKey);
                    return this.publicKey;
                }
            }
            // Generate a new key pair only when no entry with the alias exists
            if (!isKeyEntry) {
                // Generates a 1024-bit RSA pair in the Android Keystore with subject CN=RSA_MASTER
                // and serial 1337.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until one year from now, counted with
                // Calendar.
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias(aliasName).setKeySize(1024)
                        .setSubject(new X500Principal("CN=" + aliasName))
                        .setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpg.initialize(spec);
                KeyPair kp = kpg.generateKeyPair();
                setAppLocale(defaultLocale);
                privateKey = kp.getPrivate();
                // Only the local variable holds the new key; callers assign it to the field
                // themselves.
                publicKey = kp.getPublic();
            }
        } catch (Exception e) {
            deleteMasterKey();
            setAppLocale(defaultLocale);
            publicKey = null;
        }
        return publicKey;
    }


}
