/*
 * Gates the app behind a device-integrity check and a stored activation flag, and otherwise runs a
 * form that registers this device with an activation server. The user enters a mobile number and
 * national id. Saripaar annotations check their lengths, and onValidationSucceeded then normalizes
 * digits and checks formats before startActivation runs. startActivation checks the overlay
 * permission, reads the Firebase token, gets or creates an RSA key pair in AndroidKeyStore, and
 * posts an XML request built from sysInfo, the GUID and the encoded public key through Volley. A
 * success response whose activekey verifies against the embedded certificate is saved as the
 * license, and SMS verification opens next. The fields sysInfo, guid, publicKey and requestXml
 * carry state between these steps, and progressDialog must exist (it is created in onCreate)
 * before any path cancels it.
 */
package ir.lanlanix.special.dastine.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.AttrIds;
import ir.co.quaberex.dastine.ColorIds;
import ir.co.quaberex.dastine.DrawableIds;
import ir.co.quaberex.dastine.HintPlayer;
import ir.co.quaberex.dastine.LayoutResources;
import ir.co.quaberex.dastine.MKeyoneActivity;
import ir.co.quaberex.dastine.SMSVerifyActivity;
import ir.co.quaberex.dastine.StringResources;
import ir.co.quaberex.dastine.StyleResources;
import ir.co.quaberex.dastine.UserDataFragment;
import ir.co.quaberex.dastine.ViewIds;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceChecks;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import dateutil.DateConverter;
import dateutil.JalaliDate;
import deviceinfo.DeviceInfo;
import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.ui.OverlayPermissionHelper;
import rootcheck.RootDetector;
import xmlutil.XmlUtils;

import taldabex.RequestSingleton;

/**
 * Implements Validator.ValidationListener so that validator.validate() in validateForm reports
 * back through onValidationSucceeded or onValidationFailed on this same instance.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Cached device identifier sent as the sysinfo element. It is filled by loadSysInfo and read
     * back by getSysInfo, which returns it unchanged once it is non-null.
     */
    private String sysInfo;
    /**
     * Sent verbatim as the customercode element of every activation request and passed on to the
     * SMS verification screen.
     */
    private final String customerCode = "00000000000";
    /**
     * Base64 certificate handed to the signature check in verifyActiveKey; the server's activekey
     * must verify against it for activation to go ahead.
     */
    public String certificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    PublicKey publicKey;
    /**
     * Only declared and assigned here; no method in this class reads it.
     */
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    SuccessDialog miuiPermissionDialog = null;
    /**
     * Set in onResume on its first run so the manufacturer-specific permission prompt is offered
     * at most once per activity instance.
     */
    boolean miuiPermissionChecked;

    private final int requestTypeId = 1;
    /**
     * Random UUID string created by getSysInfo when no stored license supplies a sysinfo. It is
     * both the source of sysInfo and the GUID element of the request, so the two must come from
     * the same value.
     */
    String guid;
    public String licenseKeyPref = "APP_LICENSE";

    /**
     * Saripaar rule: exactly 11 characters and not empty. The message text says the mobile number
     * must be 11 digits.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;

    /**
     * Saripaar rule: exactly 10 characters and not empty, the length of a national id; its
     * checksum is checked later in onValidationSucceeded.
     */
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;

    ProgressDialog progressDialog;
    Validator validator;

    TextView versionLabel;

    DateConverter dateSelector;
    JalaliDate selectedDate;
    String selectedDateValue;
    String birthDateText;
    /**
     * Last activation XML built by startActivation or submitActivation, forwarded to
     * SMSVerifyActivity as the activationInfo extra.
     */
    String requestXml;

    PersianDatePickerDialog datePicker;
    String logTag = "PKI";
    /**
     * Guards the hint completion listener so the follow-up clip is chained only once; nothing in
     * this class resets it.
     */
    boolean videoCompleted = false;

    /**
     * Used as both the SharedPreferences file name and the key inside it, so isActivated reads the
     * value stored under this name in the file of the same name.
     */
    public static String activatedPrefKey = "USER_ACTIVATED";
    /**
     * Shared by checkOverlayPermission and onResume so that both reuse the dialog while it is
     * showing and can dismiss it once the permission is granted.
     */
    SuccessTwoButtonDialog overlayPermissionDialog;

    public ActivationActivity() {
        miuiPermissionChecked = false;
    }
    /**
     * Starts the main screen and finishes this one so Back does not return to the form. The
     * progress dialog is cancelled only when it exists, because onCreate can call this before
     * creating it.
     */
    private void openMainActivity() {
        Intent prirobexActivity = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(prirobexActivity);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }


    /**
     * Starts the player held by HintPlayer once it is prepared; used as the prepared callback for
     * the first hint clip in playOrStopHint.
     */
    private static void startHintPlayback(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Changes the process-wide default locale and the application resources' configuration.
     * getOrCreateKeyPair switches to English for key work and calls this again with the saved
     * locale afterwards.
     */
    private void setAppLocale(Locale desiredLocale) {
        // Make the locale the default for this process
        Locale.setDefault(desiredLocale);

        // Update the configuration to reflect the locale change
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = desiredLocale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Refuses to run on emulators and rooted or otherwise compromised devices
    private void checkDeviceIntegrity() {
        // Any exception during the checks is treated like a failed check: an error toast is shown
        // and the activity finishes.
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            // Build.getRadioVersion can be null; a null, empty or fixed placeholder radio version
            // counts as a failed check in the condition below.
            String radioVersion = Build.getRadioVersion();

            boolean vbox86Tmp = Build.PRODUCT.contains("vbox");

            // A fingerprint ending in test-keys alone does not fail the check; it fails only
            // together with the manufacturer string tested next.
            boolean unpatchedDevice = Build.FINGERPRINT.endsWith("test-keys");

            // Hardware names are lower-cased first, so a match on either substring fails the check
            // regardless of case.
            boolean emuHardware = Build.HARDWARE.toLowerCase().contains("intel") || Build.HARDWARE.toLowerCase().contains("vbox");

            boolean genymotionEmu = Build.MANUFACTURER.equals("Genymotion");

            // Any one true condition fails the check. The root and compromise tests come from
            // DeviceInfo, RootDetector and DeviceChecks, and the rest come from Build fields read
            // above.
            if (deviceInfo.isEmulator() || RootDetector.isRooted(this)
                    || radioVersion == null || radioVersion.isEmpty()
                    || radioVersion.equals("1.0.0.0")
                    || emuHardware || (unpatchedDevice && genymotionEmu)
                    || vbox86Tmp
                    || DeviceChecks.isCompromised()) {
                StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                // finish() does not stop onCreate; the caller checks isFinishing() right after
                // this method returns.
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            finish();
        }
    }

    /**
     * Stores the result of getSysInfo in the field, so later calls to getSysInfo, including the
     * one in verifyActiveKey, return this same value.
     */
    private void loadSysInfo() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        sysInfo = this.getSysInfo();
    }

    /**
     * Shown when no Firebase token is available. Its continue button calls submitActivation, which
     * builds and sends the request without asking Firebase for a token again.
     */
    private void showGoogleTokenError() {
        ErrorDialog errorDialog = new ErrorDialog(this, "توجه", this.getResources().getString(StringResources.google_token_error), "متوجه شدم");
        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button for 500 ms so a double tap cannot submit twice.
                ActivationActivity.preventTwoClick(v);
                ActivationActivity.this.submitActivation();
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    /**
     * Focus is requested at once, but the soft keyboard is shown only after 200 ms so the field
     * has focus when the input method is asked to show.
     */
    public static void showKeyboardFor(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The literal "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                    InputMethodManager keyboard = (InputMethodManager) context.getSystemService("input_method");
                    keyboard.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the server's activekey as a signature over this device's sysinfo using the embedded
     * certificate. An empty sysinfo yields false without attempting verification.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        // getSysInfo returns the cached field when set, so this checks against the same sysinfo
        // that went out in the request.
        String dataSign = this.getSysInfo();

        if (dataSign.equals(""))
            return false;

        return prirobex.CryptoUtils.verifySignature(activeKey, dataSign, certificate);
    }

    /**
     * Runs only for one manufacturer, matched case-insensitively with Locale.ROOT, and builds a
     * new dialog only if none is showing. Any exception while building it is ignored.
     */
    private void requestMiuiPermission() {
        try {
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                if (miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                    // Explicit intent into that vendor's permission editor, with the package name
                    // in extra_pkgname so the editor opens on this app.
                    final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    miuiPermissionDialog = new SuccessDialog(this, "درخواست اجازه دسترسی", "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال بروی گوشی تلفن همراه شیائومی فعال شود:" + "\n " + "\n" + "- Display pop-up windows while running in the background" + "\n" + "- Display popup window", "باز کردن تنظیمات");
                    miuiPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is disabled briefly before the settings screen opens so a
                            // second tap cannot launch it twice.
                            DeviceUtils.disableViewFor500ms(v);
                            startActivity(intent);
                            miuiPermissionDialog.dismiss();
                        }
                    });
                    miuiPermissionDialog.show();
                }
            }
        } catch(Exception ex) {}
    }

    /**
     * Passes license, email, customer code, url and the last requestXml to SMS verification as
     * serializable extras, then cancels the progress dialog and finishes so this screen is not
     * left on the back stack.
     */
    private void openSmsVerify(String license, String email, String customerCode, String activateUrl){
        Intent smsVerifyActivity = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("license", license);
        extras.putSerializable("email", email);
        extras.putSerializable("customerCode", customerCode);
        extras.putSerializable("url", activateUrl);
        extras.putSerializable("activationInfo", requestXml);
        smsVerifyActivity.putExtras(extras);
        startActivity(smsVerifyActivity);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Retry path from the token error dialog. It repeats startActivation's key and request steps
     * but skips the overlay and token checks, relying on sysInfo already loaded by
     * startActivation.
     */
    private void submitActivation() {

        try {
            // Each checked exception is only logged, leaving publicKey as it was; the null check
            // below is the only failure signal.
            publicKey = this.getOrCreateKeyPair();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }

        // progressDialog is still showing from startActivation, so it is cancelled before the
        // error toast.
        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }

        // Built by string concatenation; the national id and mobile number are the digits already
        // normalized and checked in onValidationSucceeded.
        String activationRequest = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>" + customerCode + "</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                "\t\t<googletoken>" + null + "</googletoken>\n" +
                "\t\t<GUID>" + guid + "</GUID>\n" +
                "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";
        // Saved so openSmsVerify can pass the exact request text to the next screen.
        requestXml = activationRequest;

        // The request is built before this check but is posted only when sysInfo is non-empty.
        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        } else {
            try {
                final String url = "https://activation.example/api/activation/xmlrequest";
                sendActivationRequest(url, activationRequest);
            } catch (UnsupportedEncodingException e) {
                progressDialog.cancel();
                e.printStackTrace();
            }
        }
    }

    // Uses the sysinfo of the stored license, otherwise derives one from a (new) GUID
    private String getSysInfo() throws NoSuchAlgorithmException {
        if (sysInfo != null) {
            return sysInfo;
        }

        // extractBetween takes the text between the two tags in the saved license XML. A null
        // result falls through to the GUID branch.
        String sysInfoStr = XmlUtils.extractBetween(StorageHelper.getAppLicense(this), "<sysinfo>", "</sysinfo>");
        // Assigned even when null, so a missing license leaves the field null until loadSysInfo
        // stores the GUID-derived value.
        sysInfo = sysInfoStr;
        if (sysInfoStr != null) {
            return sysInfoStr;
        }

        // An existing non-empty GUID is reused, so repeated calls within one instance derive the
        // same sysinfo.
        if (guid == null || guid.equals("")) {
            guid = UUID.randomUUID().toString();
        }

        String resultStr = prirobex.CryptoUtils.encodeBase64(prirobex.CryptoUtils.truncateBytes(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
        return resultStr;
    }

    /**
     * getEncoded returns the key's standard encoded form (X.509 SubjectPublicKeyInfo for RSA),
     * which is then Base64 encoded for the publickey element.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return prirobex.CryptoUtils.encodeBase64(publicKey.getEncoded());
    }

    private void checkAlreadyActivated() {
        isActivated();
    }

    /**
     * Disables the view for 500 ms, then re-enables it on the view's message queue.
     */
    public static void preventTwoClick(final View view){
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Steps run in order: overlay permission, progress dialog, sysInfo, Firebase token, key pair,
     * request XML, then the POST. Each failing step cancels the dialog and returns early, and the
     * outer catch turns any other exception into a single error toast.
     */
    public void startActivation() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            // When checkOverlayPermission has just opened its dialog it returns false, and
            // activation stops until the user submits again.
            if (!checkOverlayPermission())
                return;

            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            loadSysInfo();
            // FirebaseInstanceId.getToken returns null while no token has been generated yet,
            // which is handled as a connection error below.
            String googleToken = FirebaseInstanceId.getInstance().getToken();
            if (googleToken == null || googleToken.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).show();
                showGoogleTokenError();
                return;
            } else {
                StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
            }

            try {
                publicKey = this.getOrCreateKeyPair();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            }

            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                return;
            }

            // Same layout as submitActivation's request, except that here the googletoken element
            // holds the token just fetched.
            String activationRequest = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>" + customerCode + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + googleToken + "</googletoken>\n" +
                    "\t\t<GUID>" + guid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                    "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";
            requestXml = activationRequest;

            // Posting only happens with a non-empty sysInfo; otherwise the user is asked to grant
            // the requested permissions.
            if (sysInfo == null || sysInfo.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            } else {
                try {
                    final String url = "https://activation.example/api/activation/xmlrequest";
                    sendActivationRequest(url, activationRequest);
                } catch (UnsupportedEncodingException e) {
                    progressDialog.cancel();
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * Requires an active network that reports both available and connected; any exception,
     * including a missing ConnectivityManager, yields false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
    }

    /**
     * Only the stored string "3" counts as activated. A missing value makes equals throw on null,
     * which the catch turns into false.
     */
    public boolean isActivated() {
        try {
            SharedPreferences prefs = getSharedPreferences(activatedPrefKey, MODE_PRIVATE);
            String activatedTxt = prefs.getString(activatedPrefKey, null);
            return activatedTxt.equals("3");
        } catch (Exception ex) {
            return false;
        }
    }

    public int twoDigit(int digit) {
        if (digit < 10) {
            String tmp = "0" + Integer.toString(digit);
            digit = Integer.parseInt(tmp);
        }
        return digit;
    }

    /**
     * Looks for the RSA_MASTER alias in AndroidKeyStore and returns the public key from its
     * certificate. If the alias is absent, a new pair is generated and its public key returned. An
     * alias whose entry is not a private key entry sets foundAlias, skips generation and leads to
     * null; any exception also restores the locale and returns null.
     */
    public PublicKey getOrCreateKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException,
            UnrecoverableEntryException {
        KeyPairGenerator generator;
        Locale origin = Locale.getDefault();

        try
        {
            // Switches to English before touching the key store; the saved locale in origin is
            // restored after generation or in the catch.
            setAppLocale(Locale.ENGLISH);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before use; it takes no input stream, hence null.
            keyStore.load(null);

            Enumeration<String> aliases = keyStore.aliases();
            boolean foundAlias = false;

            while (aliases.hasMoreElements())
            {
                String str = aliases.nextElement();
                if (str.equals("RSA_MASTER"))
                {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry))
                    {
                        foundAlias = true;
                        continue;
                    }
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    // Also stored in the publicKey field, besides being returned.
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair keyPair = new KeyPair(publicKey, privateKey);
                    return publicKey;
                }
            }

            if (!foundAlias)
            {
                // KeyPairGeneratorSpec is the older AndroidKeyStore spec API; it creates a
                // 1024-bit RSA key with a self-signed certificate under the same alias.
                generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar calendar = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                // The certificate is valid from now until one year from now; for example, a key
                // created on day D of year Y expires on day D of year Y+1.
                now.add(Calendar.YEAR, 1);

                generator.initialize(new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(1024)
                        .setSubject(new X500Principal("CN=RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(calendar.getTime())
                        .setEndDate(now.getTime())
                        .build());

                KeyPair keyPair = generator.generateKeyPair();
                setAppLocale(origin);
                PrivateKey privateKey = keyPair.getPrivate();
                return keyPair.getPublic();
            }

        } catch (Exception e) {
            setAppLocale(origin);
            e.toString();
            return null;
        }
        return null;
    }

    // Asks for the draw-over permission when it is required and missing
    public boolean checkOverlayPermission() {
        if (OverlayPermissionHelper.isOverlayRequired()) {
            if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
                if (!Settings.canDrawOverlays(this)) {
                    if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()){
                        overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                        overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                preventTwoClick(v);
                                // Opens the system screen for the overlay permission; onResume
                                // checks again when the user comes back.
                                OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                preventTwoClick(v);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.show();
                        return false;
                    }
                } else {
                    if (overlayPermissionDialog != null) {
                        overlayPermissionDialog.dismiss();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Posts the XML as the requestdata form field. On a success code it stores the link from the
     * response in AppPreferences, and network errors are ignored.
     */
    public void sendHelpLinkRequest(String url, final String requestData) throws UnsupportedEncodingException {

        StringRequest volleyStringRequest = new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The Java literal matches the text <code id=\"0\"> with
                            // backslash-escaped quotes, so the response is expected to carry its
                            // quotes in that escaped form.
                            String responseCode = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (responseCode != null && responseCode.equals("success")) {
                                String helpLink = XmlUtils.extractBetween(response, "<link>", "</link>");
                                AppPreferences.putString(getApplicationContext(), helpLink);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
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

        RequestSingleton.getInstance(this).addToRequestQueue(volleyStringRequest);
    }


    /**
     * Posts the activation XML as the requestdata form field. The listener cancels the progress
     * dialog first, then either saves the license and opens SMS verification, or shows the
     * server's error text.
     */
    public void sendActivationRequest(final String url, final String requestData) throws UnsupportedEncodingException {

        StringRequest volleyStringRequest = new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.cancel();

                        try {
                            // Only a code element with id 0 holding "success" counts as success;
                            // anything else, including no match, goes to the error branch.
                            String responseCode = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (responseCode != null && responseCode.equals("success")) {
                                String activeKey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String license = XmlUtils.extractBetween(response, "<license>", "</license>");

                                // The license is saved only after the activekey verifies against
                                // this device's sysinfo and the embedded certificate; otherwise
                                // nothing is stored.
                                if (verifyActiveKey(activeKey)) {
                                    // The whole response is saved, and getSysInfo later reads the
                                    // sysinfo element back out of it.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                                    // The email argument is always passed as an empty string here.
                                    openSmsVerify(license, "",  customerCode, url);
                                } else {
                                    StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                                }
                            } else {
                                // Takes everything after "<code " up to "</code>", so the
                                // attributes come along with the message text.
                                String errMsg = XmlUtils.extractBetween(response, "<code ", "</code>");
                                // Strips backslashes and quotes and turns > into a space. For
                                // example, id=\"12\">Bad request becomes id=12 Bad request.
                                errMsg = errMsg.replaceAll("\\\\", "").replaceAll("\"", "").replaceAll(">", " ");
                                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + errMsg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();

                                ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", errMsg, "متوجه شدم");
                                errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        preventTwoClick(v);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();
                            }
                        } catch (Exception ex) {
                            StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures end here; error.getMessage() may be null, which
                        // then appears as "null" in the toast text.
                        progressDialog.cancel();
                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);
                return params;
            }

        };

        RequestSingleton.getInstance(this).addToRequestQueue(volleyStringRequest);

    }

    /**
     * Sets up the theme, fonts and layout. It then exits early if this is not the task root or the
     * device fails the integrity check, and goes to the main screen if already activated.
     * Otherwise it prepares sysInfo, the notification channel, the Firebase topic, the date
     * picker, the help-link request and the delayed hint playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Always use the light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        // Installs the Calligraphy interceptor so that inflated views use the given font by
        // default or the font path attribute.
        ViewPump.init(ViewPump.builder().addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()))
                .build());

        setContentView(LayoutResources.activity_activation);

        // Another instance already sits below this one in the task, so this duplicate closes
        // itself.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // A failed check calls finish but does not return, so onCreate returns here when the
        // activity is finishing.
        checkDeviceIntegrity();
        // Also skips the rest of setup after checkDeviceIntegrity has finished the activity.
        if (isFinishing()) return;
        progressDialog = new ProgressDialog(this);
        txtMobileNo = findViewById(ViewIds.txtmobileNo);
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!txtMobileNo.getText().toString().isEmpty())
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
            }
        });

        txtNationalId = findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!txtNationalId.getText().toString().isEmpty())
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
            }
        });

        validator = new Validator(this);
        validator.setValidationListener(this);


        versionLabel = findViewById(ViewIds.lblVersion);
        // When already activated, openMainActivity finishes this activity, but onCreate still
        // continues below and sets up the date picker, help-link request and hint timer.
        if (isActivated()) {
            openMainActivity();
        } else {
            versionLabel.setText("Version: 2.9.0-72");
            try {
                // Loads the sysinfo early so the form submission does not need to derive it.
                loadSysInfo();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId  = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }

            // Data that came with a tapped notification
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                }
            }

            try {
                // Firebase is initialized here before the topic subscription; any exception from
                // either call is caught and ignored.
                FirebaseApp.initializeApp(this.getApplicationContext());
                FirebaseMessaging.getInstance().subscribeToTopic("weather")
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                // The toast uses the success style even when the subscription
                                // failed; only the message text changes.
                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                            }
                        });
            }
            catch(Exception ex) {
                ex.toString();
            }
        }

        selectedDate = new JalaliDate();
        dateSelector = new DateConverter();

        // Jalali date picker limited to years 1300–1390 and opening at 1360/1/1, shown as a bottom
        // sheet.
        datePicker = new PersianDatePickerDialog(this)
                .setPositiveString("تأیید")
                .setAllButtonsTextSize(20)
                .setPositiveTextSize(20)
                .setNegativeString("انصراف")
                .setMinYear(1300)
                .setMaxYear(1390)
                .setInitDate(1360, 1, 1)
                .setActionTextColor(getResources().getColor(ColorIds.black))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate dateReady) {
                        int year = dateReady.getPersianYear();
                        int month = dateReady.getPersianMonth();
                        int day = dateReady.getPersianDay();

                        // Pads single digits with a zero: year 1360, month 1, day 5 gives
                        // birthDateText "1360/01/05".
                        String monthStr = month < 10 ? "0" + month : month + "";
                        String dayStr = day < 10 ? "0" + day : day + "";

                        birthDateText = year + "/" + monthStr + "/" + dayStr;

                        selectedDate.setYear(year);
                        selectedDate.setMonth(twoDigit(month));
                        selectedDate.setDay(twoDigit(day));

                        dateSelector.convert(selectedDate);

                        selectedDateValue = selectedDate.getYear() + "/" + selectedDate.getMonth() + "/" + selectedDate.getDay();

                        // After a date is picked, focus moves to the mobile number field and the
                        // keyboard opens.
                        showKeyboardFor(ActivationActivity.this, txtMobileNo);
                    }
                });

        checkAlreadyActivated();
        try {
            // Fetches the help link in the background; the response is stored by
            // sendHelpLinkRequest and not shown here.
            requestHelpLink();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        final AppCompatImageView hintButton = findViewById(ViewIds.ivPlayHint);
        // When auto-play is off, the button starts with the muted icon.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            hintButton.setImageResource(DrawableIds.volume_off);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 2 seconds, auto-play runs only if the screen is still attached and the
                // preference is on. The click runs the button's handler, and the button is then
                // disabled for 4 seconds.
                if (versionLabel.isAttachedToWindow() && AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    hintButton.performClick();
                    DeviceUtils.disableViewFor4000ms(hintButton);
                }
            }
        }, 2000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player here and in onPause stops any hint audio whenever the screen leaves
        // the foreground.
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
        // requestTypeId is a compile-time constant, which lets it serve as a case label.
        switch (requestCode) {
            case requestTypeId: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            }
        }
    }

    /**
     * The vendor permission prompt runs on the first resume only, while the overlay check runs on
     * every resume. Coming back from settings with the permission granted therefore dismisses the
     * open dialog.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(!miuiPermissionChecked) {
            miuiPermissionChecked = true;
            requestMiuiPermission();
        }

        if (OverlayPermissionHelper.isOverlayRequired()) {
            if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
                if (!Settings.canDrawOverlays(this)) {
                    if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()){
                        overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                        overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceUtils.disableViewFor500ms(v);
                                OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceUtils.disableViewFor500ms(v);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.show();
                    }
                } else {
                    if (overlayPermissionDialog != null) {
                        overlayPermissionDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Runs after Saripaar's length and non-empty rules pass. Persian digits are converted first,
     * so the national code check, the 09 prefix check and the request all use ASCII digits; for
     * example, ۰۹۱۲ becomes 0912.
     */
    @Override
    public void onValidationSucceeded() {
        try {
            txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
            txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));

            // Checked first, so a field with both problems shows only the national id error.
            if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())) {
                txtNationalId.setError("فیلد کد ملی نامعتبر است!");
                return;
            } else if (!txtMobileNo.getText().toString().startsWith("09")) {
                txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
                return;
            }
            // The checked exceptions declared by startActivation are only logged here.
            startActivation();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed rule is shown on its field when that view is an EditText, and otherwise as a
        // toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            }
        }
    }

    /**
     * Builds a fixed gethelplink request with customer code 0 and id 5010 in the body, and posts
     * it. Exceptions are only logged, so this never throws despite its signature.
     */
    public void requestHelpLink() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            final String url = "https://activation.example/api/activation/xmlrequest";
            String xmlFormat = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>0</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>5010</id>\n" +
                    "\t</body>\n" +
                    "</request>";

            sendHelpLinkRequest(url, xmlFormat);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the hint. When playing, it stops playback and turns auto-play off. Otherwise it
     * plays the first clip and, on its first completion, the second clip, then turns auto-play on
     * again.
     */
    public void playOrStopHint(View button) {
        final AppCompatImageView imageView = (AppCompatImageView) button;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            imageView.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.FALSE);
        } else {
            HintPlayer.startPlayback(this.getApplicationContext(), "m0.mpeg", (mediaPlayer) -> {
                        startHintPlayback(mediaPlayer);
                    },
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Ignores further completions so the follow-up clip is chained once
                            // per activity instance.
                            if (videoCompleted) {
                                return;
                            }

                            videoCompleted = true;
                            HintPlayer.stopPlayback();
                            HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {

                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Start the MediaPlayer
                                    HintPlayer.getMediaPlayer().start();
                                }
                            });

                            AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.TRUE);
                        }
                    });

            // The icon shows sound on as soon as playback is requested, before the player is
            // prepared.
            imageView.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Button handler: without network it only shows a toast. Otherwise validate() checks the
     * annotated fields and reports through onValidationSucceeded or onValidationFailed.
     */
    public void validateForm(View view) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }
        validator.validate();
    }
}
