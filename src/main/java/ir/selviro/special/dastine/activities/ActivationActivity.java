/*
 * Runs the activation screen that registers this device with a server before the main screen can
 * open. onCreate runs device checks and, if the stored flag already marks the device as activated,
 * opens MKeyoneActivity; otherwise it prepares system info, notifications, the date picker, a
 * help-link request and the audio hint. A button click goes through validateForm, the Saripaar
 * validator and onValidationSucceeded into startActivation. startActivation gathers a push token
 * and a keystore RSA public key, formats an XML request and posts it with Volley.
 * postActivationRequest checks the returned active key against certificatePem, saves the response
 * and hands off to SMSVerifyActivity. The fields sysInfo, guid, publicKey, activationInfo and
 * progressDialog are shared across these steps, so their order matters.
 */
package ir.selviro.special.dastine.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;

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

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.model.DateModel;
import app.model.DateModelListener;
import app.ui.OverlayPermissionHelper;

import security.RootDetector;

import device.DeviceInfo;

import xml.XmlUtils;

import date.DateConverter;
import date.JalaliDate;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

/**
 * Acts as its own Saripaar ValidationListener, so validator.validate() calls back into
 * onValidationFailed or onValidationSucceeded on this instance.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Serves as both the SharedPreferences file name and the key inside it; isAlreadyActivated
     * treats only the exact stored value "3" as activated.
     */
    public static String activatedPrefKey = "USER_ACTIVATED";
    /**
     * A final int with a constant initializer is a compile-time constant, which is why it can be
     * used as a case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    /**
     * The validator requires exactly 11 characters; the length is checked before
     * onValidationSucceeded converts Persian digits.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    EditText txtMobileNo;
    /**
     * Exactly 10 characters are required here; the stricter national-code check runs later in
     * onValidationSucceeded.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    EditText txtNationalId;
    /**
     * selectedDate keeps the picker's zero-padded year/month/day text, for example 1360/01/05;
     * persianDateText is rebuilt from jalaliDate after dateConverter runs.
     */
    String selectedDate, persianDateText;
    /**
     * sysInfo is cached once computed; activationInfo holds the last request XML, forwarded to the
     * SMS screen; guid is created lazily in getSysInfo and sent in the request.
     */
    String sysInfo, activationInfo, guid;
    Validator validator;
    ProgressDialog progressDialog;
    JalaliDate jalaliDate;
    DateConverter dateConverter;
    ir.hamsaa.persiandatepicker.b datePickerBuilder;
    String logTag = "PKI";
    TextView versionLabel;
    /**
     * Placed in the customercode element of the activation request and passed on to
     * SMSVerifyActivity.
     */
    private final String customerCode = "10320894878";
    /**
     * Set by loadOrCreatePublicKey, both directly and through its return value, and encoded into
     * the publickey element.
     */
    PublicKey publicKey;
    /**
     * Shared by checkOverlayPermission and onResume so that only one overlay-permission dialog is
     * built while one is showing.
     */
    SuccessTwoButtonDialog successTwoButtonDialog;
    /**
     * Certificate text that verifyActiveKey hands to CryptoUtils.verifySignature together with the
     * server's active key and the system info string.
     */
    public String certificatePem =
            "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    public String appLicensePrefKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";

    /**
     * Cancels the progress dialog only if it was created, and finishes so that back navigation
     * does not return to activation.
     */
    private void openMKeyoneActivity() {
        Intent i = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(i);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Changes both the JVM default locale and the application resources configuration;
     * loadOrCreatePublicKey uses it to run keystore work under English.
     */
    private void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Ignores its argument and starts HintPlayer's shared player; playOrStopHint passes it as the
     * prepared callback for the first clip.
     */
    private static void startHintPlayback(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Combines emulator, root and build-property checks; any single hit shows an error toast and
     * finishes the activity, and onCreate then returns after seeing isFinishing.
     */
    private void checkDeviceSecurity() {
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            String radioVersion = Build.getRadioVersion();
            String ba = Build.PRODUCT;
            boolean checkbv0 = ba.contains("vbox");
            String b1 = Build.FINGERPRINT;
            boolean checkbv1 = b1.endsWith("test-keys");
            String b2 = Build.HARDWARE;
            // Matches case-insensitively on substrings of the hardware name.
            boolean checkbv2 = b2.toLowerCase().contains("intel") || b2.toLowerCase().contains("vbox") ? true : false;
            String b3 = Build.MANUFACTURER;
            boolean checkbv3 = b3.equals("Genymotion");

            // The test-keys fingerprint flag triggers only together with the manufacturer match;
            // for example, a test-keys build from any other manufacturer does not trip this term
            // by itself.
            if (deviceInfo.isEmulator() || RootDetector.isRooted(this)
                    || radioVersion == null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0")
                    || checkbv2 == true || (checkbv1 == true && checkbv3 == true)
                    || checkbv0 || DeviceChecks.isCompromised()) {
                StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Error).show();
                // finish() does not stop onCreate by itself; onCreate returns when it sees the
                // activity finishing.
                finish();
            }
        } catch (Exception ex) {
            // Any exception while reading build properties or running the detectors is treated
            // like a failed check: toast and finish.
            ex.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG,
                    StyleResources.myToast_Is_Error).show();
            finish();
        }
    }

    /**
     * Stores getSysInfo's result in the field; this matters because getSysInfo's generated-GUID
     * branch does not cache the value itself.
     */
    private void initSysInfo() throws  NoSuchAlgorithmException {
        sysInfo = getSysInfo();
    }

    /* ----------------  Google token Error Dialog ----------------*/
    private void showGoogleTokenError() {
        // The continue button retries through sendActivationRequest, which skips the push token
        // lookup; String.format then writes the null token as the text "null".
        final ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this,
                "توجه", getResources().getString(StringResources.google_token_error), "متوجه شدم");
        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button for 500 ms so a double tap cannot send two requests.
                preventTwoClick(v);
                sendActivationRequest();
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    /**
     * Shows the soft keyboard for the given EditText after a short delay
     *
     * @param context context used to get the input method service
     * @param editText The EditText to which keyboard should act
     */
    public static void showKeyboard(final Context context, final EditText editText) {
        try {
            // Focus is requested first, and the IME call is posted 200 ms later so the view can
            // take focus before the keyboard is shown.
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes onResume call requestMiuiPermission only once per activity instance, however many
     * times the screen resumes.
     */
    boolean miuiChecked = false;
    /**
     * Rebuilds the system info string through getSysInfo, which returns the cached field, so the
     * signature is checked against the same value that was sent; an empty value fails without
     * calling CryptoUtils.
     */
    private boolean verifyActiveKey(String activeKeyFromServer) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        final String activationRequestInfo = getSysInfo();
        if (activationRequestInfo.equals("")) return false;
        return CryptoUtils.verifySignature(activeKeyFromServer, activationRequestInfo, certificatePem);
    }

    //Perform the miui security Request
    private void requestMiuiPermission() {
        try {
            // Locale.ROOT keeps the lowercase conversion independent of the device language; for
            // example, a Turkish locale would turn "I" into a dotless i.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                // Avoids stacking a second dialog while one is still visible.
                if (miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                    // The intent targets the vendor's permission editor by explicit component and
                    // names this package as the app to edit.
                    final Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    miuiIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    miuiIntent.putExtra("extra_pkgname", getPackageName());
                    miuiPermissionDialog = new SuccessDialog(
                            this,
                            "درخواست اجازه دسترسی",
                            "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" +
                                    "\n" + " " + "\n" +
                                    "- Display pop-up windows while running in the background" + "\n" +
                                    "- Display popup window",
                            "باز کردن تنظیمات"
                    );
                    miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disables the button for 500 ms before opening the settings screen,
                            // so a double tap cannot launch it twice.
                            DeviceUtils.disableViewFor500ms(v);
                            ActivationActivity.this.startActivity(miuiIntent);
                            ActivationActivity.this.miuiPermissionDialog.dismiss();
                        }
                    });
                    miuiPermissionDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Each value goes into the bundle as a Serializable String; activationInfo carries the exact
     * XML that was posted, so the next screen can reuse it.
     */
    private void openSmsVerify(String license, String email, String customerCode, String getCheckLicenseLink) {
        final Intent i  = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", getCheckLicenseLink);
        bundle.putSerializable("activationInfo", this.activationInfo);
        i.putExtras(bundle);

        startActivity(i);
        // Cancels the dialog before finish so it does not outlive its window.
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Retry path used after a missing push token: unlike startActivation it skips the overlay
     * check and initSysInfo and sends no token, and it relies on progressDialog already existing.
     */
    private void sendActivationRequest() {
        publicKey = loadOrCreatePublicKey();
        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG,
                    StyleResources.myToast_Is_Error).show();
            return;
        }

        // Positional placeholders %1$s to %11$s map to the arguments of String.format below, in
        // order.
        String activatationRequestXmlTemplate = "<request>\n" +
                "\t<application>%1$s</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>%2$s</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email>%3$s</email>\n" +
                "\t\t<sysinfo>%4$s</sysinfo>\n" +
                "\t\t<googletoken>%5$s</googletoken>\n" +
                "\t\t<GUID>%6$s</GUID>\n" +
                "\t\t<publickey>%7$s</publickey>\n" +
                "\t\t<nationalid>%8$s</nationalid>\n" +
                "\t\t<tel>%9$s</tel>\n" +
                "\t\t<birthdate>%10$s</birthdate>\n" +
                "\t\t<otprequired>%11$s</otprequired>\n" +
                "\t</body>\n" +
                "</request>";

        String googleToken = null;
        // Application id "8", an empty email, empty birthdate and otprequired "True" are fixed;
        // nationalid and tel come from the fields after onValidationSucceeded converted their
        // digits.
        String activatationRequestXml = String.format(activatationRequestXmlTemplate, "8"
                , customerCode, "", sysInfo, googleToken, guid, encodePublicKey(publicKey),
                txtNationalId.getText().toString(), txtMobileNo.getText().toString(), "", "True");

        String requestData = activatationRequestXml;
        // Stored before the sysInfo check, so a request rejected here still overwrites
        // activationInfo.
        activationInfo  = requestData;

        // Empty system info blocks the request; the toast asks the user to grant the requested
        // permissions.
        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG,
                    StyleResources.myToast_Is_Error).show();
            return;
        }
        final String activatationUrl = "https://activation.server.example/api/activation/xmlrequest";
        // The response is handled asynchronously in postActivationRequest's listeners, which also
        // cancel the progress dialog.
        postActivationRequest(activatationUrl, activatationRequestXml);
    }

    /**
     * Prefers a sysinfo element found in StorageHelper.getAppLicense's text; otherwise it
     * Base64-encodes the UTF-16LE bytes of guid (72 bytes for a 36-character UUID string).
     */
    private String getSysInfo() throws NoSuchAlgorithmException {
        String mSysInfo = null;
        if (sysInfo == null) {
            String license = StorageHelper.getAppLicense(ActivationActivity.this);
            // Writing the extracted value back means a later call with a found value takes the
            // cached else branch.
            mSysInfo = XmlUtils.extractBetween(license, "<sysinfo>", "</sysinfo>");
            sysInfo = mSysInfo;
            if (sysInfo != null) return sysInfo;
            else {
                // An existing guid is reused, so repeated calls before caching produce the same
                // value.
                if (guid == null || guid.equals("")) guid = UUID.randomUUID().toString();
                String sha256Hash = CryptoUtils.toBase64(CryptoUtils.copyRange(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
                mSysInfo = sha256Hash;
            }
        } else mSysInfo = sysInfo;
        return mSysInfo;
    }

    /**
     * getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, which are then
     * Base64-encoded through CryptoUtils.
     */
    public static String encodePublicKey(PublicKey pubKey) {
        String publicKey = CryptoUtils.toBase64(pubKey.getEncoded());
        return publicKey;
    }

    /**
     * Discards the boolean; onCreate has already made the redirect decision by calling
     * isAlreadyActivated directly.
     */
    private void checkAlreadyActivated() {
        isAlreadyActivated();
    }

    /**
     * Disables the view for 500ms to prevent double clicks
     *
     * @param view The view to disable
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
     * Starts the activation request after validation; every failure path cancels the progress
     * dialog shown here.
     */
    public void startActivation() {
        try {
            boolean overlayacclaredAndGranted = checkOverlayPermission();
            // When the overlay dialog was just shown, this returns quietly, and the user must tap
            // again after granting the permission.
            if (!overlayacclaredAndGranted) return;
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            String googleToken;
            // Makes sure sysInfo is filled before it is formatted into the XML and checked below.
            initSysInfo();
            // The legacy synchronous token getter can return null while no token is available yet,
            // which leads to the error dialog below.
            googleToken = FirebaseInstanceId.getInstance().getToken();

            if (googleToken == null || googleToken.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Information).show();
                // The dialog's button retries without a token through sendActivationRequest.
                showGoogleTokenError();
                return;
            } else {
                StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Successfull).show();
            }
            publicKey = loadOrCreatePublicKey();
            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Error).show();
                return;
            }

            String activatationRequestXmlTemplate = "<request>\n" +
                    "\t<application>%1$s</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>%2$s</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email>%3$s</email>\n" +
                    "\t\t<sysinfo>%4$s</sysinfo>\n" +
                    "\t\t<googletoken>%5$s</googletoken>\n" +
                    "\t\t<GUID>%6$s</GUID>\n" +
                    "\t\t<publickey>%7$s</publickey>\n" +
                    "\t\t<nationalid>%8$s</nationalid>\n" +
                    "\t\t<tel>%9$s</tel>\n" +
                    "\t\t<birthdate>%10$s</birthdate>\n" +
                    "\t\t<otprequired>%11$s</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";

            String activatationRequestXml = String.format(activatationRequestXmlTemplate, "8"
                    , customerCode, "", sysInfo, googleToken, guid, encodePublicKey(publicKey),
                    txtNationalId.getText().toString(), txtMobileNo.getText().toString(), "", "True");

            String requestData = activatationRequestXml;
            activationInfo  = requestData;

            // The request goes out only with non-empty system info; otherwise the user is asked to
            // grant permissions.
            if (sysInfo != null && !sysInfo.isEmpty()) { // don't allow submit form if sysinfo doesn't write
                final String activatationUrl = "https://activation.server.example/api/activation/xmlrequest";
                postActivationRequest(activatationUrl, activatationRequestXml);
            } else {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Error).show();
            }
        } catch (Exception ex) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG,
                    StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * Needs an active network that is both available and connected; a missing service or any
     * exception yields false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * A missing preference makes getString return null, the equals call then throws, and the catch
     * leaves the result false.
     */
    public boolean isAlreadyActivated() {
        boolean ret = false;

        try {

            String activated = getSharedPreferences(activatedPrefKey, MODE_PRIVATE).getString(activatedPrefKey, null);
            ret = activated.equals("3");
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Returns an int, so no leading zero survives: for 5 it parses "05" back to 5, and values of
     * 10 and above pass through.
     */
    public int padNumber(int i) {
        return i < 10 ? Integer.parseInt("0" + Integer.toString(i)) : i;
    }

    /**
     * Returns the public key under alias RSA_MASTER, creating the pair if that alias is absent; it
     * returns null on errors and when the alias holds something other than a private key entry.
     */
    public PublicKey loadOrCreatePublicKey() {
        // set when the alias exists but does not hold a private key entry; no new key is generated then
        boolean invalidEntryFound = false;
        Locale currentLocale = Locale.getDefault();
        try {
            // Switches the default locale to English before keystore and key generation calls.
            setLocale(Locale.ENGLISH);
            KeyStore.Entry entry;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading AndroidKeyStore with null initializes it without a password or input stream.
            keyStore.load(null);

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.equals("RSA_MASTER") == true) {
                    entry = keyStore.getEntry("RSA_MASTER", null);
                    // A non-private-key entry under this alias sets the flag, which later blocks
                    // generation, so the method returns null.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        invalidEntryFound = true;
                        continue;
                    }
                    KeyStore.PrivateKeyEntry prk = (KeyStore.PrivateKeyEntry) entry;
                    PrivateKey privateKey = prk.getPrivateKey();
                    java.security.cert.Certificate certificate = prk.getCertificate();
                    // The public key comes from the entry's certificate and is also stored in the
                    // publicKey field.
                    publicKey = certificate.getPublicKey();
                    KeyPair pair = new KeyPair(publicKey, privateKey);
                    return publicKey;
                }
            }
            if (invalidEntryFound == false) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                KeyPair keyPair;
                Calendar now = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Validity runs from now to one year later, for example from a date in one year to
                // the same date in the next.
                end.add(Calendar.YEAR, 1);
                // Builds a 1024-bit RSA pair in AndroidKeyStore, with subject CN=RSA_MASTER and
                // serial 1337, through KeyPairGeneratorSpec.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext()).setAlias("RSA_MASTER").setKeySize(1024).setSubject(new X500Principal("CN=" + "RSA_MASTER")).setSerialNumber(BigInteger.valueOf(1337)).setStartDate(now.getTime()).setEndDate(end.getTime()).build();
                kpg.initialize(spec);
                keyPair = kpg.generateKeyPair();

                // Restores the locale that was in effect before the switch to English.
                setLocale(currentLocale);
                PrivateKey privateKey = keyPair.getPrivate();
                return keyPair.getPublic();
            }
        } catch (Exception ex) {
            setLocale(currentLocale);
            ex.toString();
            return null;
        }
        return null;
    }

    /**
     * Returns false only when an overlay is required, not granted, cannot be drawn and no dialog
     * is showing, in which case it shows the dialog; every other case returns true, including when
     * the dialog is already visible.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermissionHelper.isOverlayRequired() && !OverlayPermissionHelper.hasOverlayPermission(this)) {
            if (!Settings.canDrawOverlays(this)) {
                if (successTwoButtonDialog == null || !successTwoButtonDialog.isShowing()) {
                    successTwoButtonDialog = new SuccessTwoButtonDialog(
                            this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                            "انصراف",
                            "باز کردن تنظیمات"
                    );
                    // The OK button hands off to OverlayPermissionHelper to open the system
                    // overlay setting; onResume re-checks when the user comes back.
                    successTwoButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preventTwoClick(v);
                            OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                            successTwoButtonDialog.dismiss();
                        }
                    });

                    successTwoButtonDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preventTwoClick(v);
                            successTwoButtonDialog.dismiss();
                        }
                    });
                    successTwoButtonDialog.show();
                    return false;
                }
            } else {
                // Once overlays can be drawn, a leftover dialog is dismissed.
                if (successTwoButtonDialog != null) successTwoButtonDialog.dismiss();
            }
        }

        return true;
    }

    /**
     * Volley method 1 is POST; the XML goes out as the form field requestdata, and failures are
     * ignored.
     */
    public void postHelpLinkRequest(String url, final String requestData) {

        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        final String result = (String) response;
                        handleResponse(result);
                    }

                    public void handleResponse(final String response) {
                        try {
                            // The Java literal contains backslash-escaped quotes, so the search
                            // text is <code id=\"0\"> with real backslashes, and the response must
                            // carry escaped quotes for a match.
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null && code.equals("success")) {
                                String link = XmlUtils.extractBetween(response, "<link>", "</link>");
                                // Only a success code stores the extracted link, through
                                // AppPreferences.putString.
                                AppPreferences.putString(getApplicationContext(), link);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);

                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts the activation XML as form field requestdata and handles the reply on Volley's
     * callback.
     */
    public void postActivationRequest(final String url, final String data) {

        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        final String result = (String) response;
                        handleResponse(result);
                    }

                    public void handleResponse(final String response) {
                        // The dialog is cancelled before parsing, so every outcome below runs
                        // without it.
                        progressDialog.cancel();
                        try {
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null && code.equals("success")) {
                                String encrypted = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String license = XmlUtils.extractBetween(response, "<license>", "</license>");
                                // A success code alone is not enough: the active key must also
                                // verify against certificatePem and the system info.
                                final boolean success = verifyActiveKey(encrypted);
                                if (success) {
                                    // The whole raw response is saved; getSysInfo later looks for
                                    // a sysinfo element in StorageHelper.getAppLicense's text.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG,
                                            StyleResources.myToast_Is_Successfull).show();

                                    // The activation endpoint URL is forwarded as "url", with an
                                    // empty email.
                                    openSmsVerify(license, "", customerCode, url);

                                } else
                                    StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error)
                                            .show();
                            }

                            else {
                                // Worked example: <code id=\"12\">Bad</code> gives id=\"12\">Bad,
                                // then id="12">Bad with backslashes removed, id=12>Bad with quotes
                                // removed, and id=12 Bad; a missing element throws and is caught
                                // below.
                                String errorMsg = XmlUtils.extractBetween(response, "<code ", "</code>").replaceAll("\\\\", "");
                                errorMsg = errorMsg.replaceAll("\"", "").replaceAll(">", " ");
                                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + errorMsg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                                final ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند",
                                        errorMsg, "متوجه شدم");
                                errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        preventTwoClick(v);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();
                            }

                        } catch (Exception e) {
                            StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.cancel();
                        // error.getMessage() may be null, and is then appended as the text "null".
                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), Toast.LENGTH_LONG,
                                StyleResources.myToast_Is_Error).show();
                    }
                }) {
            // Volley sends these params as the form body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", data);

                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forcing day mode before super.onCreate means the theme is applied without a night-mode
        // recreation.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Installs the ViewPump font interceptor on every create, before setContentView inflates
        // the layout.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/desired_font.ttf")
                                                .setFontAttrId(AttrIds.fontPath)
                                                .build()))
                        .build()
        );
        setContentView(LayoutResources.activity_activation);
        // When another activity already sits under this one in the task, this instance closes
        // instead of running activation.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        checkDeviceSecurity();
        if (isFinishing()) return;
        // Created only after the security check passes; later methods assume this dialog exists.
        progressDialog = new ProgressDialog(this);

        txtMobileNo = findViewById(ViewIds.txtmobileNo);
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty())
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
            }
        });

        txtNationalId = findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNationalId.getText().toString().isEmpty())
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
            }
        });
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = (TextView) findViewById(ViewIds.lblVersion);
        // openMKeyoneActivity finishes the activity, but onCreate keeps going past this if/else,
        // so the date picker, help-link request and hint timer below still run.
        if (isAlreadyActivated()) {
            openMKeyoneActivity();
        } else {
            versionLabel.setText("Version: 2.9.0-72");
            try {
                // Precomputes system info; a hash-algorithm failure is only logged, and
                // startActivation retries it.
                initSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Notification channels exist only from API 26; the channel uses low importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                }
            }

            try {
                // Firebase setup and topic subscription run only for devices that are not yet
                // activated; the completion toast uses the success style even when the
                // subscription fails.
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                firebaseMessaging.subscribeToTopic("weather").addOnCompleteListener(
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG,
                                        StyleResources.myToast_Is_Successfull).show();
                            }
                        });
            } catch (Exception ex) {
                ex.toString();
            }

        }
        jalaliDate = new JalaliDate();
        dateConverter = new DateConverter();
        datePickerBuilder = new ir.hamsaa.persiandatepicker.b(this)
                .OooOOO("تأیید")
                .OooO0oO(20)
                .OooOOO0(20)
                .OooOO0o("انصراف")
                .OooOO0O(1300)
                .OooOO0(1390)
                .OooO0oo(1360, 1, 1)
                .OooO0o(getResources().getColor(ColorIds.black))
                .OooOOOo(2)
                .OooOOOO(true)
                .OooO(new DateModelListener() {
                    @Override
                    public void onDateReady(DateModel date) {
                        int year = date.getYear();
                        int month = date.getMonth();
                        int day = date.getDay();
                        // Month and day are zero-padded in text, for example year 1360, month 1,
                        // day 5 gives 1360/01/05.
                        selectedDate = year + "/" + (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day);
                        jalaliDate.setYear(year);
                        jalaliDate.setMonth(padNumber(month));
                        jalaliDate.setDay(padNumber(day));
                        dateConverter.convert(jalaliDate);
                        // Built after dateConverter.convert, so it reflects whatever the converter
                        // left in jalaliDate.
                        persianDateText = jalaliDate.getYear() + "/" + jalaliDate.getMonth() + "/" + jalaliDate.getDay();
                        // show keyboard after selecting date from the date picker dialog
                        ActivationActivity.showKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });

        checkAlreadyActivated();
        // The help link is requested on every create, whatever the activation state.
        requestHelpLink();
        final AppCompatImageView playHintView = findViewById(ViewIds.ivPlayHint);
        // The icon reflects the stored auto-play preference before any playback starts.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            playHintView.setImageResource(DrawableIds.volume_off);
        // Two seconds later the hint auto-plays only if the screen is still attached and auto-play
        // is on; the 4 s disable then guards against a quick second tap.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow() &&
                        AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    playHintView.performClick();
                    DeviceUtils.disableViewFor4000ms(playHintView);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing on destroy, as well as on pause, stops the hint whenever the screen goes away.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing releases the player, so the hint stops when another screen or the settings app
        // comes to the front.
        HintPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    SuccessDialog miuiPermissionDialog = null;
    @Override
    public void onResume() {
        super.onResume();
        if(!miuiChecked){
            miuiChecked = true;
            requestMiuiPermission();
        }
        if (OverlayPermissionHelper.isOverlayRequired() && !OverlayPermissionHelper.hasOverlayPermission(this)) {
            if (!Settings.canDrawOverlays(this)) {
                if (successTwoButtonDialog == null || !successTwoButtonDialog.isShowing()) {
                    successTwoButtonDialog = new SuccessTwoButtonDialog(
                            this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                            "انصراف",
                            "باز کردن تنظیمات"
                    );
                    successTwoButtonDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
                            successTwoButtonDialog.dismiss();
                        }
                    });

                    successTwoButtonDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            successTwoButtonDialog.dismiss();
                        }
                    });
                    successTwoButtonDialog.show();
                }
            } else {
                if (successTwoButtonDialog != null) successTwoButtonDialog.dismiss();
            }
        }
    }

    /**
     * After the first clip completes, later completion callbacks are ignored, so the second clip
     * is chained at most once per activity instance.
     */
    private boolean hintCompleted = false;

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Error).show();
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Digits are converted before the checks below, so they see ASCII digits.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));

        if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        // Example: 09121234567 passes, while an 11-character 98912345678 is rejected here.
        if (!txtMobileNo.getText().toString().startsWith("09")) {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }
        startActivation();
    }

    /**
     * Builds a gethelplink request with application "8", customer code "0" and id "5010", and
     * posts it asynchronously.
     */
    public void requestHelpLink() {
        try
        {
            final String activatationRequestXmlTemplate = "<request>\n" +
                    "\t<application>%1$s</application>\n" +
                    "\t<action>%2$s</action>\n" +
                    "\t<customercode>%3$s</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>%4$s</id>\n" +
                    "\t</body>\n" +
                    "</request>";

            String reqXml = String.format(activatationRequestXmlTemplate, "8", "gethelplink", "0", "5010");

            final String activatationUrl = "https://activation.server.example/api/activation/xmlrequest";

            postHelpLinkRequest(activatationUrl, reqXml);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Toggles playback of the audio hint
    public void playOrStopHint(View view) {
        final AppCompatImageView playHintImage = (AppCompatImageView) view;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            playHintImage.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.FALSE);
        } else {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", mediaPlayer -> startHintPlayback(mediaPlayer),
                    new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (hintCompleted) return;
                    hintCompleted = true;
                    HintPlayer.stopPlayback();
                    HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            HintPlayer.getMediaPlayer().start();
                        }
                    });
                    AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.TRUE);
                }
            });
            // The icon switches to the playing state right away, before the player reports that it
            // is prepared.
            playHintImage.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Click handler that validates the form when a network connection is available
     */
    public void validateForm(View view) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG,
                    StyleResources.myToast_Is_Error).show();
            return;
        }
        validator.validate();

    }

}
