/*
 * Drives device activation: it stops on devices its checks flag, collects a mobile number and
 * national id, and posts an XML activation request. The request carries a device fingerprint, a
 * push token and an RSA public key from the Android keystore. The submit path runs validateForm,
 * then the validator callback onValidationSucceeded, then startActivation, then
 * sendActivationRequest. That last step checks the returned active key against the embedded
 * certificate before it saves the license and opens SMSVerifyActivity. The fields sysInfo, guid,
 * publicKey and activationRequest are shared across these steps, so initSysInfo must fill sysInfo
 * before a request is built. If a stored flag already marks the user as activated, onCreate opens
 * MKeyoneActivity instead.
 */
package ir.ixrifen.special.dastine.activities;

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
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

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

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.model.DateModel;
import app.model.DateModelListener;
import app.transport.FontHelper;
import app.ui.OverlayPermissionHelper;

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

import volley.Response;
import volley.VolleyError;

import rootcheck.RootDetector;

import device.DeviceInfo;

import xml.XmlUtils;

import date.DateConverter;
import date.JalaliDate;

import prirobex.CryptoUtils;

import taldabex.RequestSingleton;

/**
 * Registered as the Saripaar validation listener in onCreate, so validator.validate() in
 * validateForm calls back into onValidationFailed or onValidationSucceeded on this instance.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {
    private final int retryLimit = 1;
    /**
     * Sent as the customercode element of every activation request and forwarded unchanged to
     * SMSVerifyActivity after a verified response.
     */
    private final String customerCode = "00000000000";
    /**
     * Created in onCreate only after the task-root and device checks pass. startActivation,
     * requestActivationCode and the response listeners call it without a null check, so they rely
     * on onCreate having reached that point.
     */
    ProgressDialog progressDialog;
    Validator validator;
    TextView versionLabel;
    DateConverter dateConverter;
    JalaliDate persianDate;
    /**
     * Saripaar requires this field to be non-empty and exactly 11 characters long.
     * onValidationSucceeded adds the 09 prefix check after digit conversion.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    EditText txtMobileNo;
    /**
     * Saripaar requires exactly 10 characters. UserDataFragment.isValidNationalCode applies a
     * further check once the annotations pass.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    EditText txtNationalId;
    PersianDatePickerDialog datePicker;
    /**
     * Generated in buildSysInfo as a random UUID only when no stored license supplies a sysinfo
     * value. It is sent in the GUID element of the request.
     */
    String guid;
    /**
     * activationRequest holds the last request XML that was built. openSmsVerify forwards it as
     * activationInfo, so it must be assigned before sendActivationRequest can reach that call.
     */
    String selectedDate,
            activationRequest;
    String birthDate;
    /**
     * Used both as the SharedPreferences file name and as the key inside it. isActivated treats
     * only the stored string "3" as activated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";
    String issuerName = "PKI";
    PublicKey publicKey;
    /**
     * Passed as the certificate argument to CryptoUtils.verifySignature in verifyActiveKey. That
     * call decides whether a server's active key is accepted.
     */
    public String certificate =
            "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    /**
     * Device fingerprint cached after the first successful build. It comes either from the sysinfo
     * element of a stored license or from a Base64 digest of guid.
     */
    private String sysInfo;
    public String appLicenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";

    /**
     * Cancels the progress dialog if present and finishes this activity after starting the next
     * one, so Back does not return to the activation form.
     */
    private void openKeyoneActivity() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Called from the onPrepared callback in playOrStopHint. It starts the player held by
     * HintPlayer.
     */
    private static void startHintPlayback(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Set the first time onResume runs, so the manufacturer permission dialog is offered at most
     * once per activity instance.
     */
    boolean miuiChecked = false;

    /**
     * Changes both the JVM default locale and the application resources configuration.
     * getOrCreatePublicKey switches to English before keystore work and calls this again to put
     * the saved locale back.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Combines build properties, DeviceInfo, RootDetector and DeviceChecks into one flag. If any
     * flag is set, or any exception is thrown while reading them, it shows an error toast and
     * finishes the activity.
     */
    private void checkDeviceSafety() {
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            String radioVersion = Build.getRadioVersion();
            String deviceMode = Build.PRODUCT;
            boolean containsEmulatorPhrase = deviceMode.contains("vbox");
            String fingerPrint = Build.FINGERPRINT;
            // A build fingerprint ending in test-keys counts only together with the manufacturer
            // match at the combined check below.
            boolean fingerPrintFlag = fingerPrint.endsWith("test-keys");
            String hardWare = Build.HARDWARE;
            // Lowercasing first lets "Intel" or "VBOX" match as well. For example, a hardware
            // string of "Intel_x86" sets the flag.
            boolean hardwareFlag =
                    hardWare.toLowerCase().contains("intel") || hardWare.toLowerCase().contains("vbox");
            String manufacturer = Build.MANUFACTURER;
            boolean manufacturerFlag = manufacturer.equals("Genymotion");
            boolean emulator =
                    deviceInfo.isVirtualDevice() ||
                            RootDetector.isRooted(this) ||
                            (radioVersion == null || radioVersion.isEmpty()) ||
                            radioVersion.equals("1.0.0.0") ||
                            hardwareFlag ||
                            fingerPrintFlag && manufacturerFlag ||
                            containsEmulatorPhrase ||
                            DeviceChecks.isSuspicious();

            if (emulator) {
                StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                // finish() does not stop the caller. onCreate returns when it sees the activity
                // finishing.
                finish();
            }
        } catch (Exception e) {
            // Any failure, such as a null build property, is treated like a flagged device, so the
            // app never proceeds after an exception here.
            e.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            finish();
        }
    }

    /**
     * Stores buildSysInfo's result in the field. This is needed because the guid-digest branch of
     * buildSysInfo returns its value without caching it.
     */
    private void initSysInfo() throws NoSuchAlgorithmException {
        sysInfo = buildSysInfo();
    }

    /**
     * The continue button retries through requestActivationCode, which skips the push token.
     * String concatenation of null then puts the text null into the googletoken element.
     */
    private void showGoogleTokenError() {
        ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "توجه", getResources().getString(StringResources.google_token_error), "متوجه شدم");
        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                preventTwoClick(view);
                requestActivationCode();
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    /**
     * Requests focus at once and posts showSoftInput 200 ms later on the view's queue. Exceptions
     * are printed, never rethrown.
     */
    public static void focusAndShowKeyboard(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an empty fingerprint. Otherwise it checks activeKey as a signature over
     * the same sysInfo that was sent, using the embedded certificate.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String sysInfo = buildSysInfo();

        if (sysInfo.equals("")) {
            return false;
        }

        return CryptoUtils.verifySignature(activeKey, sysInfo, certificate);
    }

    boolean hintCompleted = false;
    SuccessDialog miuiPermissionDialog = null;
    /**
     * Only runs on one manufacturer, matched after lowercasing with Locale.ROOT so locale-specific
     * case rules cannot change the comparison. It does nothing if its dialog is already showing,
     * and exceptions thrown while building the dialog are ignored.
     */
    private void requestMiuiPermission() {
        try {
            if (!"xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                return;
            }

            if (miuiPermissionDialog != null && miuiPermissionDialog.isShowing()) {
                return;
            }

            // The intent targets a system permission editor activity with this package name as an
            // extra. It is built before the dialog so the click handler can launch it.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());

            miuiPermissionDialog = new SuccessDialog(
                    ActivationActivity.this,
                    "درخواست اجازه دسترسی",
                    "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:"
                            + "\n"
                            + " "
                            + "\n"
                            + "- Display pop-up windows while running in the background"
                            + "\n"
                            + "- Display popup window",
                    "باز کردن تنظیمات"
            );

            miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the button for 500 ms so a double tap cannot launch the settings
                    // screen twice.
                    DeviceUtils.disableViewFor500ms(v);
                    startActivity(intent);
                    miuiPermissionDialog.dismiss();
                }
            });

            miuiPermissionDialog.show();
        } catch (Exception ignore) {}
    }

    /**
     * Each value goes into the bundle through putSerializable. Starting the next screen,
     * cancelling the dialog and finishing follow the same order as openKeyoneActivity.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url) {
        Intent intent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationRequest);
        intent.putExtras(bundle);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * A retry path reached only from showGoogleTokenError. It reuses the sysInfo that
     * startActivation already filled through initSysInfo and omits the push token.
     */
    private void requestActivationCode() {
        publicKey = getOrCreatePublicKey();

        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }

        // TextUtils.htmlEncode escapes the typed values so characters such as < or & cannot break
        // the XML. sysInfo, guid and the Base64 key are inserted as they are.
        String xml = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>" + customerCode + "</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                "\t\t<googletoken>" + null + "</googletoken>\n" +
                "\t\t<GUID>" + guid + "</GUID>\n" +
                "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                "\t\t<nationalid>" + TextUtils.htmlEncode(txtNationalId.getText().toString()) + "</nationalid>\n" +
                "\t\t<tel>" + TextUtils.htmlEncode(txtMobileNo.getText().toString()) + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";
        // Assigned before the sysInfo check, so even a request that is not sent replaces the
        // earlier stored XML.
        activationRequest = xml;

        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        } else {
            sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", xml);
        }
    }

    /**
     * Returns the cached field if set. Otherwise it tries the sysinfo element of the stored
     * license and caches that result when it is found. Failing both, it creates a guid if needed
     * and returns the Base64 digest of its UTF-16LE bytes; a 36-character UUID gives 72 input
     * bytes.
     */
    private String buildSysInfo() throws NoSuchAlgorithmException {
        String sysInfo = this.sysInfo;

        if (sysInfo == null) {
            this.sysInfo = XmlUtils.extractBetween(StorageHelper.getAppLicense(this), "<sysinfo>", "</sysinfo>");
            sysInfo = this.sysInfo;
            if(sysInfo != null) {
                return sysInfo;
            }

            if (guid == null || guid.equals("")) {
                guid = UUID.randomUUID().toString();
            }

            sysInfo = CryptoUtils.encodeBase64(CryptoUtils.digest(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
        }

        return sysInfo;
    }

    /**
     * Returns the Base64 form of the key's getEncoded bytes. This is the value sent in the
     * publickey element.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        byte[] publicKeyEncoded = publicKey.getEncoded();
        String publicKeyEncoded64 = CryptoUtils.encodeBase64(publicKeyEncoded);
        return publicKeyEncoded64;
    }

    private void loadActivationState() {
        isActivated();
    }

    /**
     * Re-enables the view after 500 ms through a runnable posted to the same view. Taps made in
     * between are ignored while it is disabled.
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
     * The overlay check comes first; when it has just opened its permission dialog, nothing else
     * runs. The progress dialog then stays up until a toast, a dialog or a response listener
     * cancels it. Any exception along the way cancels it and shows a generic licensing error.
     */
    public void startActivation() {
        try {
            if (!checkOverlayPermission()) {
                return;
            }

            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            // initSysInfo has to run before the XML is built because the request reads the sysInfo
            // field directly.
            initSysInfo();

            // A null or empty token stops this path and opens showGoogleTokenError, whose button
            // retries without a token.
            String googleToken = FirebaseInstanceId.getInstance().getToken();
            if (googleToken == null || googleToken == "") {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).show();
                showGoogleTokenError();
                return;
            } else {
                StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
            }

            // A null key, whether from a keystore failure or a stored entry that is not a key
            // pair, ends the attempt with a key-generation error toast.
            publicKey = getOrCreatePublicKey();

            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                return;
            }

            String xml = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>" + customerCode + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + googleToken + "</googletoken>\n" +
                    "\t\t<GUID>" + guid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + TextUtils.htmlEncode(txtNationalId.getText().toString()) + "</nationalid>\n" +
                    "\t\t<tel>" + TextUtils.htmlEncode(txtMobileNo.getText().toString()) + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";
            activationRequest = xml;

            // An empty fingerprint means nothing is sent; the user is asked to grant the requested
            // permissions instead.
            if (sysInfo == null || sysInfo.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            } else {
                sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", xml);
            }
        } catch (Exception ex) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * A network counts only when an active network exists and reports both available and
     * connected. Any exception is reported as no network.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Returns false for a missing value, any value other than "3", or any exception while reading
     * preferences.
     */
    public boolean isActivated() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(userActivatedKey, Context.MODE_PRIVATE);
            String userActivatedState = sharedPreferences.getString(userActivatedKey, null);
            if (userActivatedState == null) {
                return false;
            }

            return userActivatedState.equals("3");
        } catch (Exception ex) {
            return false;
        }
    }

    public int padTwoDigits(int num) {
        String s;
        if (num < 10) {
            s = "0" + Integer.toString(num);
            return Integer.parseInt(s);
        }

        return num;
    }

    /**
     * Looks for the RSA_MASTER alias in AndroidKeyStore. A private-key entry returns its
     * certificate's public key and also stores it in the publicKey field. If the alias holds
     * another entry type, the flag is set and the method returns null instead of generating.
     * Without the alias it generates a 1024-bit RSA pair whose certificate runs for one year from
     * now.
     */
    public PublicKey getOrCreatePublicKey() {
        Locale currentLocale = Locale.getDefault();
        try {
            // The default locale is switched to English for the keystore work. It is put back only
            // on the generation path and the exception path.
            setAppLocale(Locale.ENGLISH);
            KeyStore publicKeyStore = KeyStore.getInstance("AndroidKeyStore");
            publicKeyStore.load(null);
            Enumeration<String> enumeration = publicKeyStore.aliases();
            boolean generateKey = false;
            while (enumeration.hasMoreElements()) {
                String keyAlias = enumeration.nextElement();
                if (keyAlias.equals("RSA_MASTER")) {
                    final KeyStore.Entry entry = publicKeyStore.getEntry("RSA_MASTER", null);
                    // The loop keeps scanning after a non-key entry, but any later match on the
                    // same alias cannot occur. The flag therefore decides the outcome.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        generateKey = true;
                        continue;
                    }
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair kp = new KeyPair(publicKey, privateKey);
                    return publicKey;
                }
            }
            //Key pair does not exist, create it
            if (!generateKey) {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate window runs from the current instant to the same instant one
                // calendar year later.
                end.add(Calendar.YEAR, 1);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(1024)
                        .setSubject(new X500Principal("CN=RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                keyPairGenerator.initialize(spec);
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                setAppLocale(currentLocale);
                keyPair.getPrivate();
                PublicKey publicKey = keyPair.getPublic();
                return publicKey;
            } else {
                return null;
            }
        } catch (Exception e) {
            setAppLocale(currentLocale);
            e.toString();
            return null;
        }
    }

    SuccessTwoButtonDialog permissionDialog;

    /**
     * Returns true when no overlay permission is needed, when it is already granted, or when the
     * permission dialog is already on screen. It returns false only when it has just shown the
     * dialog, so the caller stops and the user can open settings.
     */
    public boolean checkOverlayPermission() {
        if (!OverlayPermissionHelper.isRequired()) {
            return true;
        }

        if (OverlayPermissionHelper.hasPermission(this)) {
            return true;
        }

        // If the permission was granted while the dialog was open, the stale dialog is dismissed
        // before returning.
        if (Settings.canDrawOverlays(this)) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }

            return true;
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            return true;
        }

        permissionDialog = new SuccessTwoButtonDialog(ActivationActivity.this,
                "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
        permissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                OverlayPermissionHelper.openSettings(ActivationActivity.this);
                permissionDialog.dismiss();
            }
        });
        permissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                permissionDialog.dismiss();
            }
        });
        permissionDialog.show();
        return false;
    }

    /**
     * The first StringRequest argument is Volley's POST method code. The XML travels as the
     * requestdata form field returned by getParams.
     */
    public void sendHelpLinkRequest(String url, String requestData) {
        StringRequest request = new StringRequest(1, url, new Response.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                String responseData = response;
                try {
                    // The marker contains literal backslashes before the quotes, so it matches
                    // responses whose quotes arrive escaped.
                    String result = XmlUtils.extractBetween(responseData, "<code id=\\\"0\\\">", "</code>");
                    if (result != null) {
                        if (result.equals("success")) {
                            String filePath = XmlUtils.extractBetween(responseData, "<link>", "</link>");
                            // The link is stored only when the result code reads success. Network
                            // errors are dropped silently by the empty error listener.
                            AppPreferences.putString(getApplicationContext(), filePath);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("requestdata", requestData);
                return params;
            }
        };

        RequestSingleton.getInstance(ActivationActivity.this).addToRequestQueue(request);
    }

    /**
     * Posts the XML as the requestdata form field. Every response or error first cancels the
     * progress dialog, then either continues to SMS verification or shows the server message.
     */
    public void sendActivationRequest(String url, String requestData) {
        StringRequest request = new StringRequest(1, url, new Response.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                String responseData = response;
                try {
                    String result = XmlUtils.extractBetween(responseData, "<code id=\\\"0\\\">", "</code>");
                    if (result != null && result.equals("success")) {
                        String activeKey = XmlUtils.extractBetween(responseData, "<activekey>", "</activekey>");
                        String license = XmlUtils.extractBetween(responseData, "<license>", "</license>");
                        // Verification uses the sysInfo field that was sent, so a signature made
                        // for a different fingerprint is rejected.
                        boolean isActiveKeyValid = verifyActiveKey(activeKey);
                        if(isActiveKeyValid) {
                            // The full response is saved. buildSysInfo later reads its sysinfo
                            // element back, so the same fingerprint is reused on later runs.
                            StorageHelper.saveAppLicense(responseData, ActivationActivity.this);
                            StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                            openSmsVerify(license, "", customerCode, url);
                        } else {
                            StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                        }
                    } else {
                        // For a response such as <code id=\"12\">Bad</code> the extract gives
                        // id=\"12\">Bad. Removing backslashes and quotes, then turning > into a
                        // space, yields "id=12 Bad". If the extract yields null, the exception
                        // falls to the generic error toast below.
                        String errorMessage = XmlUtils
                                .extractBetween(responseData, "<code ", "</code>")
                                .replaceAll("\\\\", "")
                                .replaceAll("\"", "")
                                .replaceAll(">", " ");
                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + errorMessage, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                        final ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", errorMessage, "متوجه شدم");

                        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show();
                    }
                } catch (Exception ex) {
                    StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures show Volley's message after the generic licensing error text.
                progressDialog.cancel();
                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" + "\r\n" + error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            }
        }) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("requestdata", requestData);
                return params;
            }
        };
        RequestSingleton.getInstance(ActivationActivity.this).addToRequestQueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // The font interceptor is installed before setContentView so that inflation of the layout
        // passes through it.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build()
        )).build());
        setContentView(LayoutResources.activity_activation);

        // When this is not the root activity of its task, it finishes at once and skips all
        // further setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        checkDeviceSafety();
        if (isFinishing()) return;

        // Created only after the task-root and device checks have passed.
        progressDialog = new ProgressDialog(this);

        txtMobileNo = (EditText) findViewById(ViewIds.txtmobileNo);
        // Tapping a non-empty field selects all of its text, so new typing replaces the old value.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });

        txtNationalId = (EditText) findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });

        // The validator reads the Saripaar annotations on this activity's fields.
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = (TextView) findViewById(ViewIds.lblVersion);
        // openKeyoneActivity finishes the activity, but the date picker, help-link request and
        // delayed hint setup after this if-else still run in this call.
        if (isActivated()) {
            openKeyoneActivity();
        } else {
            versionLabel.setText("Version: 2.9.0-72");
            try {
                // Filling sysInfo early lets a later startActivation reuse it. A failure here is
                // only printed, and startActivation tries again.
                initSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Notification channels exist only from API 26. The channel is created at low
            // importance with names from string resources.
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
                // The result toast uses the success style whether or not the topic subscription
                // succeeded; only the message text differs.
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging.getInstance().subscribeToTopic("weather")
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }

                                String tag = issuerName;
                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                            }
                        });
            } catch (Exception ex) {
                String exceptionMessage = ex.toString();
            }
        }


        persianDate = new JalaliDate();
        dateConverter = new DateConverter();

        // The builder values are passed as they stand. The DateModelListener given to OooO
        // receives the date the user picks.
        datePicker = new PersianDatePickerDialog(this)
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
                    public void onDateReady(DateModel dateModel) {
                        int persianYear = dateModel.getYear();
                        int persianMonth = dateModel.getMonth();
                        int persianDay = dateModel.getDay();
                        // Month and day are padded to two digits for display text. For example,
                        // 1365, 3 and 7 give "1365/03/07".
                        selectedDate = persianYear + "/" + (persianMonth < 10 ? "0" + persianMonth : persianMonth) + "/" + (persianDay < 10 ? "0" + persianDay : persianDay);
                        persianDate.setYear(persianYear);
                        persianDate.setMonth(padTwoDigits(persianMonth));
                        persianDate.setDay(padTwoDigits(persianDay));
                        dateConverter.convertDate(persianDate);
                        birthDate = persianDate.getYear() + "/" + persianDate.getMonth() + "/" +persianDate.getDay();
                        // After a date is chosen, focus moves to the mobile field and the keyboard
                        // opens.
                        focusAndShowKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });
        loadActivationState();
        // Requests the help link on every creation. The response handler stores it through
        // AppPreferences.
        requestManual();

        AppCompatImageView playHintButton = (AppCompatImageView) findViewById(ViewIds.ivPlayHint);


        if (!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            playHintButton.setImageResource(DrawableIds.volume_off);
        }

        // After 2000 ms the hint auto-plays only if the version label is still attached to a
        // window and the auto-play preference is on. The button is then disabled for 4000 ms so a
        // tap cannot immediately toggle it off.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow()) {
                    if (AppPreferences.getAutoPlayHint(getApplicationContext())) {
                        playHintButton.performClick();
                        DeviceUtils.disableViewFor4000ms(playHintButton);
                    }
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared hint player is released here and in onPause, so playback stops whenever the
        // activity leaves the foreground.
        HintPlayer.releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.releasePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manufacturer permission request runs on the first resume only.
        if (!miuiChecked) {
            miuiChecked = true;
            requestMiuiPermission();
        }

        // Repeats the checks of checkOverlayPermission on every resume. A grant made in settings
        // therefore closes the old dialog, and a missing grant shows it again.
        if (!OverlayPermissionHelper.isRequired()) {
            return;
        }

        if (OverlayPermissionHelper.hasPermission(this)) {
            return;
        }

        if (Settings.canDrawOverlays(this)) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }

            return;
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = new SuccessTwoButtonDialog(ActivationActivity.this,
                "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
        permissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                OverlayPermissionHelper.openSettings(ActivationActivity.this);
                permissionDialog.dismiss();
            }
        });
        permissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                permissionDialog.dismiss();
            }
        });
        permissionDialog.show();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed field gets an inline error when it is an EditText; any other view gets a
        // toast with the collated message.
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

    @Override
    public void onValidationSucceeded() {
        // Both fields are rewritten with DeviceUtils.convertPersianDigits output before the
        // checks. Later reads, including the request XML, see the converted text.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));
        boolean validNationalCode = UserDataFragment.isValidNationalCode(txtNationalId.getText().toString());
        if (!validNationalCode) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        String mobileNo = txtMobileNo.getText().toString();
        // Together with the 11-character rule, this accepts only values of 11 characters that
        // begin with 09.
        if (!mobileNo.startsWith("09")) {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }

        startActivation();
    }

    /**
     * Builds a gethelplink request with customer code 0 and id 5010. Exceptions raised while
     * queuing it are printed, never shown.
     */
    public void requestManual() {
        String xml = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>gethelplink</action>\n" +
                "\t<customercode>0</customercode>\n" +
                "\t<body>\n" +
                "\t\t<id>5010</id>\n" +
                "\t</body>\n" +
                "</request>";
        try {
            sendHelpLinkRequest("https://activation.vendor.example/api/activation/xmlrequest", xml);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles playback. Starting plays m0.mpeg, and its first completion switches once to m1.mpeg
     * and turns auto-play on; hintCompleted stops later completions from repeating that switch.
     * Stopping sets the muted icon and turns auto-play off.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView playHintButton = (AppCompatImageView) view;
        if (!HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    startHintPlayback(mediaPlayer);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (hintCompleted) {
                        return;
                    }

                    hintCompleted = true;
                    HintPlayer.stopPlayback();
                    HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            HintPlayer.getMediaPlayer().start();
                        }
                    });
                    AppPreferences.setAutoPlayHint(getApplicationContext(), true);

                }
            });
            playHintButton.setImageResource(DrawableIds.volume_high);
        } else {
            HintPlayer.stopPlayback();
            playHintButton.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        }
    }

    /**
     * Checks connectivity before validation, so an offline user sees the network toast and the
     * validator callbacks never run.
     */
    public void validateForm(View view) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }
        validator.validate();
    }
}
