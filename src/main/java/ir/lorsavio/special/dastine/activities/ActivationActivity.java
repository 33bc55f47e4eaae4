/*
 * Collects a mobile number and national ID, checks the device, and sends an XML activation request
 * carrying a system-info string, an Android keystore RSA public key and a Firebase token to the
 * activation endpoint through RequestSingleton. A successful response whose activekey passes a
 * signature check against the embedded certificate is stored as the app license, and control moves
 * to SMSVerifyActivity. validateForm starts a run: it checks connectivity, then Validator calls
 * onValidationSucceeded, which calls startActivation. sysInfo and deviceGuid are shared state:
 * buildSysInfo derives them, loadSysInfo caches the result, and the request builders and
 * verifyActiveKey read it.
 */
package ir.lorsavio.special.dastine.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import calendar.DateConverter;
import calendar.JalaliDate;
import app.ui.OverlayPermissionHelper;
import device.DeviceInfo;
import security.RootDetector;
import xml.XmlUtils;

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

import o00000O.p;
import o00000O.u;

import app.model.r;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

/**
 * Implements Saripaar's ValidationListener, so validator.validate() ends in onValidationSucceeded
 * or onValidationFailed. Those callbacks are the only way the form reaches the network.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {
    /**
     * Used both as the SharedPreferences file name and as the key inside it. isActivated treats
     * the stored string "3" as activated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";

    
    /**
     * Saripaar rejects the field when it is empty or not exactly 11 characters long.
     * onValidationFailed shows the annotation message as an inline error.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;
    
    /**
     * Saripaar requires exactly 10 characters here. The digit check itself happens later, in
     * onValidationSucceeded.
     */
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;
    ProgressDialog progressDialog;
    DateConverter dateHelper;
    JalaliDate jalaliDate;
    String jalaliDateText;
    String selectedDate;
    /**
     * Makes onResume offer the MIUI permission dialog only on the first resume of this activity
     * instance.
     */
    boolean miuiChecked = false;
    /**
     * Declared final so it can serve as a case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    String serviceName = "PKI";
    TextView versionLabel;
    /**
     * Filled with a random UUID by buildSysInfo, but only when no stored license supplies a
     * sysinfo value. It is sent in the GUID element of activation requests.
     */
    String deviceGuid;
    /**
     * Holds the most recent activation XML body, so openSmsVerify can pass the exact request to
     * SMSVerifyActivity as activationInfo.
     */
    String lastRequestXml;
    /**
     * Sent in the customercode element and forwarded to SMSVerifyActivity. It is the literal text
     * shown, not a looked-up value.
     */
    private final String customerCode = "CUSTOMER_CODE";
    PublicKey publicKey;
    /**
     * Base64 certificate that verifyActiveKey hands to CryptoUtils.verifySignature to check the
     * server's activekey against sysInfo.
     */
    public String certificateBase64 = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";

    public String appLicenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    Validator validator;
    /**
     * Shared by checkOverlayPermission and onResume, so each can skip building a second dialog
     * while one is already showing.
     */
    SuccessTwoButtonDialog overlayPermissionDialog;
    SuccessDialog miuiPermissionDialog = null;
    private String sysInfo;
    ir.hamsaa.persiandatepicker.b datePickerBuilder;

    /**
     * Set on the first completion of the m0 hint clip, so the follow-up clip m1 and the auto-play
     * preference update happen at most once per activity instance.
     */
    boolean hintCompleted = false;

    /**
     * Used from onCreate when the user is already activated. The progress dialog is cancelled
     * before finishing so it does not outlive the activity.
     */
    private void openKeyoneAndFinish() {
        Intent calculatedProvisionInfo = new Intent(getApplicationContext(), MKeyoneActivity.class);

        startActivity(calculatedProvisionInfo);

        if (progressDialog != null)
            progressDialog.cancel();

        finish();
    }


    /**
     * Serves as the prepared callback in playOrStopHint. It starts the player that HintPlayer
     * holds, not the argument passed in.
     */
    private static void startHintPlayback(MediaPlayer player) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Changes both the JVM default locale and the application resources configuration.
     * getOrCreateKeyPair switches to English with this and later passes the saved locale back.
     */
    private void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    private void checkDeviceSafety() {
        try {
            DeviceInfo di = new DeviceInfo(getApplicationContext());
            String radioVersion = Build.getRadioVersion();

            boolean radioExist = true;

            if (radioVersion == null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0"))
                radioExist = false;

            boolean qemuDriverExist = Build.PRODUCT.contains("vbox");
            boolean buildDetails1 = Build.FINGERPRINT.endsWith("test-keys");

            boolean isIntel = false;
            // Lowercased first, so "Intel" or "VBOX" in Build.HARDWARE match as well.
            if (Build.HARDWARE.toLowerCase().contains("intel") || Build.HARDWARE.toLowerCase().contains("vbox"))
                isIntel = true;


            // The Genymotion manufacturer alone is not enough to refuse the device. It counts only
            // together with a fingerprint ending in test-keys.
            boolean buildDetails = Build.MANUFACTURER.equals("Genymotion");


            // finish() does not stop onCreate by itself; onCreate returns after a failed check
            // when it sees the activity finishing.
            if (di.isEmulator()
                    || RootDetector.isRooted(this)
                    || !radioExist
                    || isIntel || (buildDetails1 && buildDetails)
                    || qemuDriverExist
                    || DeviceChecks.isSuspicious()
            ) {
                StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                finish();
            }
        } catch (Exception e) {
            // Any exception during the checks is treated like a failed check: toast and finish.
            // onCreate then stops because the activity is finishing.
            e.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            finish();
        }
    }

    /**
     * Caches buildSysInfo's result in sysInfo. Later buildSysInfo calls then return that value
     * instead of generating a new GUID.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException {
        sysInfo = buildSysInfo();
    }

    /**
     * Shown when no Firebase token is available. Its button calls requestActivationCode, which
     * goes straight to key creation and sending, skipping the overlay and token steps of
     * startActivation.
     */
    private void showGoogleTokenError() {

        ErrorDialog alarmDialog = new ErrorDialog(this, "توجه", getResources().getString(StringResources.google_token_error), "متوجه شدم");
        alarmDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);

                requestActivationCode();
                alarmDialog.dismiss();
            }
        });
        alarmDialog.show();
    }

    /**
     * Focus is taken at once, but the soft keyboard is requested 200 ms later through a post on
     * the view, giving the view time to settle before the InputMethodManager call. Any exception
     * is only logged.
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
     * Recomputes system info with buildSysInfo, which returns the cached sysInfo when loadSysInfo
     * already ran. An empty result fails without a crypto call. Otherwise the result depends on
     * CryptoUtils checking activeKey as a signature over that string with certificateBase64.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String computedSysInfo = buildSysInfo();

        if (computedSysInfo.equals(""))
            return false;

        return CryptoUtils.verifySignature(activeKey, computedSysInfo, certificateBase64);
    }


    /**
     * Applies only when the manufacturer, lowercased with Locale.ROOT so the device locale cannot
     * change the comparison, equals "xiaomi". The dialog's button opens the MIUI permission editor
     * for this package. Any exception is swallowed, so the dialog simply does not appear.
     */
    private void showMiuiPermissionDialog() {
        try {
            String myDeviceModel = android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT);

            if ("xiaomi".equals(myDeviceModel)) {//FOR MIUI

                // Skips building a new dialog while an earlier one is still on screen.
                if (miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());


                    miuiPermissionDialog = new SuccessDialog(this, "درخواست اجازه دسترسی", "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" + "\n" + " " + "\n" + "- Display pop-up windows while running in the background" + "\n" + "- Display popup window", "باز کردن تنظیمات");
                    miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            startActivity(intent);
                            miuiPermissionDialog.dismiss();
                        }
                    });

                    miuiPermissionDialog.show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Puts the license, email, customer code, endpoint URL and lastRequestXml into a Bundle as
     * serializable strings, then starts SMSVerifyActivity. This activity finishes so Back does not
     * return to the form.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url) {
        Intent calculatedProvisionInfo = new Intent(getApplicationContext(), SMSVerifyActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", lastRequestXml);

        calculatedProvisionInfo.putExtras(bundle);

        startActivity(calculatedProvisionInfo);

        if (progressDialog != null)
            progressDialog.cancel();

        finish();
    }

    /**
     * Repeats the tail of startActivation (key, XML body, send) without the overlay or token
     * checks. The googletoken element is built from a null literal, which string concatenation
     * renders as the text null. It cancels progressDialog on failure, so onCreate must already
     * have created it.
     */
    private void requestActivationCode() {
        publicKey = getOrCreateKeyPair();

        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            return;
        }


        String body = "<request>" +
                "\n\t" + "<application>8</application>" +
                "\n\t" + "<action>activation</action>" +
                "\n\t" + "<customercode>" + customerCode + "</customercode>" +
                "\n\t" + "<body>" +
                "\n\t\t" + "<email></email>" +
                "\n\t\t" + "<sysinfo>" + sysInfo + "</sysinfo>" +
                "\n\t\t" + "<googletoken>" + null + "</googletoken>" +
                "\n\t\t" + "<GUID>" + deviceGuid + "</GUID>" +
                "\n\t\t" + "<publickey>" + encodePublicKey(publicKey) + "</publickey>" +
                "\n\t\t" + "<nationalid>" + txtNationalId.getText().toString() + "</nationalid>" +
                "\n\t\t" + "<tel>" + txtMobileNo.getText().toString() + "</tel>" +
                "\n\t\t" + "<birthdate></birthdate>" +
                "\n\t\t" + "<otprequired>True</otprequired>" +
                "\n\t" + "</body>" +
                "\n" + "</request>";

        // Recorded before sending, so a later successful response hands SMSVerifyActivity the body
        // that produced it.
        lastRequestXml = body;


        // Nothing is sent without system info. The user is asked to grant permissions instead.
        if (sysInfo != null && !sysInfo.isEmpty()) {
            sendActivationRequest("https://activation.service.example/api/activation/xmlrequest", body);
        } else {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
        }
    }

    /**
     * Returns the cached sysInfo when set. Otherwise it tries the sysinfo element of the stored
     * license and, if that exists, keeps it in the field. Failing that, it creates deviceGuid if
     * needed and returns Base64 of the GUID's UTF-16LE bytes: a 36-character UUID gives 72 bytes
     * and 96 Base64 characters. This last value is not stored in the field here; loadSysInfo does
     * that.
     */
    private String buildSysInfo() throws NoSuchAlgorithmException {

        if (sysInfo == null) {
            String appLicense = StorageHelper.getAppLicense(this);

            sysInfo = XmlUtils.extractBetween(appLicense, "<sysinfo>", "</sysinfo>");

            if (sysInfo != null)
                return sysInfo;

            if (deviceGuid == null || deviceGuid.equals(""))
                deviceGuid = UUID.randomUUID().toString();


            return CryptoUtils.encodeBase64(CryptoUtils.copyBytes(deviceGuid.getBytes(StandardCharsets.UTF_16LE), 0, deviceGuid.getBytes(StandardCharsets.UTF_16LE).length));
        }

        return sysInfo;

    }


    /**
     * Base64 of the key's standard encoded form, as placed in the publickey element of activation
     * requests.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return CryptoUtils.encodeBase64(publicKey.getEncoded());
    }


    private void checkActivated() {
        if (isActivated())
            return;

    }

    /**
     * Disables the tapped view and re-enables it 500 ms later through a post on the same view, so
     * a double tap cannot fire the handler twice.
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
     * Fixed order: overlay permission gate, progress dialog, sysInfo, Firebase token, keystore
     * key, XML body, send. Every early exit and any exception cancels the progress dialog, so it
     * never stays up without a pending request. On success the dialog stays until
     * sendActivationRequest's callbacks cancel it.
     */
    public void startActivation() {
        try {

            if (!checkOverlayPermission())
                return;

            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();

            loadSysInfo();

            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // Read synchronously from FirebaseInstanceId. When no token is there yet, the flow
            // switches to showGoogleTokenError.
            String googleToken = instanceId.OooOOOO();

            if ((googleToken == null || googleToken == "")) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).OooOO0();
                showGoogleTokenError();
                return;
            }

            StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();

            // Refreshed here rather than at startup, so a key deleted from the keystore in between
            // is recreated before the request is built.
            publicKey = getOrCreateKeyPair();

            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                return;
            }


            String body = "<request>" +
                    "\n\t" + "<application>8</application>" +
                    "\n\t" + "<action>activation</action>" +
                    "\n\t" + "<customercode>" + customerCode + "</customercode>" +
                    "\n\t" + "<body>" +
                    "\n\t\t" + "<email></email>" +
                    "\n\t\t" + "<sysinfo>" + sysInfo + "</sysinfo>" +
                    "\n\t\t" + "<googletoken>" + googleToken + "</googletoken>" +
                    "\n\t\t" + "<GUID>" + deviceGuid + "</GUID>" +
                    "\n\t\t" + "<publickey>" + encodePublicKey(publicKey) + "</publickey>" +
                    "\n\t\t" + "<nationalid>" + txtNationalId.getText().toString() + "</nationalid>" +
                    "\n\t\t" + "<tel>" + txtMobileNo.getText().toString() + "</tel>" +
                    "\n\t\t" + "<birthdate></birthdate>" +
                    "\n\t\t" + "<otprequired>True</otprequired>" +
                    "\n\t" + "</body>" +
                    "\n" + "</request>";

            // Kept so openSmsVerify can forward the exact request body after a successful
            // response.
            lastRequestXml = body;


            if (sysInfo != null && !sysInfo.isEmpty()) {
                sendActivationRequest("https://activation.service.example/api/activation/xmlrequest", body);
            } else {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            }
        } catch (Exception e) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
        }

    }

    /**
     * True only when an active network exists and is both available and connected. A failure
     * getting the service counts as offline.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * A missing preference yields null, and the equals call then throws. The catch turns that into
     * false. A stored "3" gives true; any other string gives false.
     */
    public boolean isActivated() {
        try {
            return (getSharedPreferences(userActivatedKey, MODE_PRIVATE).getString(userActivatedKey, null).equals("3"));
        } catch (Exception e) {
            return false;
        }
    }

    public int padTwoDigits(int digit) {
        return digit < 10 ? Integer.parseInt("0" + Integer.toString(digit)) : digit;
    }

    /**
     * Scans AndroidKeyStore aliases for RSA_MASTER. A private-key entry yields its certificate's
     * public key, which is also stored in the publicKey field. If no such alias exists, it
     * generates a 1024-bit RSA pair under that alias, with subject CN=RSA_MASTER, serial 1337, and
     * a validity of one year from now, then returns the new public half. If the alias holds some
     * other entry type, or anything throws, it returns null, and callers treat null as a key
     * error.
     */
    public PublicKey getOrCreateKeyPair() {
        Locale defaultLocale = Locale.getDefault();

        try {
            setLocale(Locale.ENGLISH);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            Enumeration<String> aliases = keyStore.aliases();

            boolean keyExists = false;

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry keyEntry = keyStore.getEntry("RSA_MASTER", null);

                    // A non-private-key entry under the alias sets keyExists, which skips
                    // generation so the existing entry is not overwritten.
                    if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
                        keyExists = true;
                    } else {
                        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
                        publicKey = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey();

                        KeyPair kp = new KeyPair(publicKey, privateKey);

                        return publicKey;
                    }
                }
            }

            if (!keyExists) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Validity ends exactly one calendar year after start, both taken from the current
                // time.
                end.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(1024)
                        .setSubject(new X500Principal("CN=RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                kpg.initialize(spec);
                KeyPair kp = kpg.generateKeyPair();

                // Locale restored after generation. The catch below restores it on failure too.
                setLocale(defaultLocale);

                return kp.getPublic();
            }
        } catch (Exception e) {
            setLocale(defaultLocale);

            e.toString();
        }

        return null;
    }


    /**
     * Returns true when the overlay permission is not required, is already held, or
     * Settings.canDrawOverlays reports it. When it builds and shows a new request dialog it
     * returns false, so startActivation stops until the user comes back.
     */
    public boolean checkOverlayPermission() {

        if (OverlayPermissionHelper.isRequired()
                && !OverlayPermissionHelper.hasPermission(this)
        ) {
            // Permission granted in settings: any leftover request dialog is dismissed before
            // continuing.
            if (Settings.canDrawOverlays(this)) {

                if (overlayPermissionDialog != null) {
                    overlayPermissionDialog.dismiss();
                }

                return true;
            } else {
                if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {

                    overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                    overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            OverlayPermissionHelper.requestPermission(ActivationActivity.this);
                            overlayPermissionDialog.dismiss();
                        }
                    });
                    overlayPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            overlayPermissionDialog.dismiss();
                        }
                    });
                    overlayPermissionDialog.show();

                    return false;
                }
            }

        }


        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forced before super.onCreate so this activity is created in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Registers a CalligraphyInterceptor configured with fonts/desired_font.ttf and
        // AttrIds.fontPath before setContentView, so views inflated by the layout call below are
        // built after the registration.
        o00O00o.f.OooO0OO(o00O00o.f.OooO0O0()
                .OooO00o(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build()))
                .OooO0O0());

        this.setContentView(LayoutResources.activity_activation);

        // Finishes and returns when this activity is not the root of its task, so a second copy
        // stacked on an existing task does nothing.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        checkDeviceSafety();
        if (isFinishing()) return;

        // Created before anything that may call cancel on it; several methods cancel it without a
        // null check.
        progressDialog = new ProgressDialog(this);

        txtMobileNo = (EditText) findViewById(ViewIds.txtmobileNo);
        // Tapping a non-empty field selects its whole text, so one keystroke replaces it.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtMobileNo.getText().toString().isEmpty())
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
            }
        });

        txtNationalId = (EditText) findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtNationalId.getText().toString().isEmpty())
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
            }
        });


        // Saripaar reads the annotations on txtMobileNo and txtNationalId. The fields must be
        // assigned above before validate() runs.
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = (TextView) findViewById(ViewIds.lblVersion);

        // An already activated user goes straight to MKeyoneActivity. There is no return here, so
        // the date picker, help-link request and hint scheduling below still run before the
        // activity ends.
        if (isActivated())
            openKeyoneAndFinish();
        else {


            versionLabel.setText("Version: 2.9.0-72");

            // Prepares sysInfo at startup, so verifyActiveKey and the request builders find it
            // cached.
            try {
                loadSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }


            // Notification channels exist only from Android O (API 26) on, so the channel is
            // created only there. It uses low importance.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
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

            // Initialises Firebase and subscribes to the weather topic. The completion toast
            // reports success or failure. Exceptions from this setup are ignored, so activation
            // can still proceed.
            try {
                FirebaseApp.OooOOO0(getApplicationContext());
                FirebaseMessaging.getInstance().OooOOO("weather")
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.OooOOO()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }

                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();
                            }
                        });

            } catch (Exception e) {
                String s = e.toString();
            }
        }

        // The picker callback zero-pads month and day for selectedDate; 1365, 3 and 7 become
        // "1365/03/07". jalaliDate is filled, passed to dateHelper.convert, and jalaliDateText is
        // rebuilt from whatever fields convert leaves there.
        jalaliDate = new JalaliDate();
        dateHelper = new DateConverter();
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
                .OooO(new o00O0oOo.s() {
                    @Override
                    public void OooO00o(r dateModel) {
                        int year = dateModel.OooO();
                        int month = dateModel.OooO0o0();
                        int day = dateModel.OooO0oO();

                        selectedDate = year + "/" + ((month < 10) ? ("0" + month) : (month)) + "/" + ((day < 10) ? ("0" + day) : (day));

                        jalaliDate.setYear(year);
                        jalaliDate.setMonth(padTwoDigits(month));
                        jalaliDate.setDay(padTwoDigits(day));

                        dateHelper.convert(jalaliDate);
                        jalaliDateText = jalaliDate.getYear() + "/" + jalaliDate.getMonth() + "/" + jalaliDate.getDay();

                        // After a date is picked, focus and the keyboard move to the mobile number
                        // field.
                        focusAndShowKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });

        checkActivated();

        // Fire-and-forget: a successful reply stores the help link through AppPreferences.
        // Failures are silent.
        requestHelpLink();

        AppCompatImageView playHintButton = (AppCompatImageView) findViewById(ViewIds.ivPlayHint);

        // The icon reflects the stored auto-play preference, which playOrStopHint updates.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            playHintButton.setImageResource(DrawableIds.volume_off);


        // After 2 seconds, and only while versionLabel is still attached to a window (so not after
        // the activity has gone), it simulates a tap on the hint button when auto-play is on. It
        // then disables the button for 4 seconds.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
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
        // Releases the shared hint player so no audio outlives the activity.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause, so hint audio stops whenever the screen is left, not only when
        // it is destroyed.
        HintPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0) {
                    int activationPermissionResult = grantResults[0];
                }
                return;
            }
        }
    }

    /**
     * Runs on each resume, including the return from the settings screens opened by the dialogs.
     * It offers the MIUI dialog once, then shows or dismisses the overlay dialog like
     * checkOverlayPermission does, with DeviceUtils.disableViewFor500ms instead of
     * preventTwoClick.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (!miuiChecked) {
            miuiChecked = true;
            showMiuiPermissionDialog();
        }

        if (OverlayPermissionHelper.isRequired()
                && !OverlayPermissionHelper.hasPermission(this)
        ) {
            // Permission now granted: the request dialog left from before leaving for settings is
            // dismissed.
            if (Settings.canDrawOverlays(this)) {

                if (overlayPermissionDialog != null) {
                    overlayPermissionDialog.dismiss();
                }

            } else {
                if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {

                    overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                    overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            OverlayPermissionHelper.requestPermission(ActivationActivity.this);
                            overlayPermissionDialog.dismiss();
                        }
                    });
                    overlayPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            overlayPermissionDialog.dismiss();
                        }
                    });
                    overlayPermissionDialog.show();
                }
            }
        }

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            }
        }
    }

    /**
     * Each outcome first cancels the progress dialog. The success marker contains literal
     * backslashes before the quotes, matching responses whose attribute quotes arrive escaped. A
     * response coded success is accepted only if its activekey verifies. The whole response is
     * then saved as the app license, and SMS verification opens with the extracted license.
     */
    public void sendActivationRequest(String url, String body) {
        com.android.volley.toolbox.n sendActivationCode = new com.android.volley.toolbox.n(1, url
                , new p.b<String>() {

            @Override
            public void OooO00o(String responseString) {
                progressDialog.cancel();

                try {

                    String errorCode = XmlUtils.extractBetween(responseString, "<code id=\\\"0\\\">", "</code>");
                    if (errorCode != null && errorCode.equals("success")) {


                        String activeKey = XmlUtils.extractBetween(responseString, "<activekey>", "</activekey>");
                        String license = XmlUtils.extractBetween(responseString, "<license>", "</license>");


                        // Verification comes before saving, so a response whose key fails the
                        // check is never persisted as the license.
                        if (verifyActiveKey(activeKey)) {

                            // Storing the full response lets buildSysInfo later recover the
                            // sysinfo element from this license.
                            StorageHelper.saveAppLicense(responseString, ActivationActivity.this);

                            StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();

                            openSmsVerify(license, "", customerCode, url);
                        } else {
                            StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                        }
                    } else {

                        // For display, the text from "<code " up to "</code>" loses backslashes
                        // and quotes, and '>' becomes a space. For example, id=\"5\">Bad request
                        // becomes id=5 Bad request.
                        String msg = XmlUtils.extractBetween(responseString, "<code ", "</code>");
                        msg = msg.replaceAll("\\\\", "");
                        msg = msg.replaceAll("\"", "");
                        msg = msg.replaceAll(">", " ");


                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();

                        ErrorDialog alarmDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", msg, "متوجه شدم");
                        alarmDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                alarmDialog.dismiss();
                            }
                        });
                        alarmDialog.show();
                    }
                } catch (Exception e) {
                    // A failed extraction or verification lands here, for example a response with
                    // no code element. The progress dialog has already been cancelled.
                    StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                }

            }
        }, new p.a() {
            @Override
            public void OooO00o(u Error) {
                progressDialog.cancel();
                // Transport or HTTP errors show the message from the error object under the same
                // heading as a rejected license.
                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + Error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            }
        }) {

            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> Params;
                Params = new HashMap<>();
                Params.put("requestdata", body);
                return Params;
            }
        };

        // Queued on the application-wide request queue. The callbacks above run when the response
        // arrives, not here.
        RequestSingleton.getInstance(this).addToRequestQueue(sendActivationCode);


    }

    @Override
    public void onValidationSucceeded() {
        // Persian digits are converted and written back first, so the national code check and the
        // "09" prefix test below see ASCII digits.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));

        // Length was already enforced by the annotations. The content of the national ID is judged
        // here by UserDataFragment.isValidNationalCode.
        if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");

            return;
        }


        // The mobile number must start with "09", so "09121234567" passes and "9121234567" already
        // failed length validation.
        if (!txtMobileNo.getText().toString().startsWith("09")) {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");

            return;
        }

        startActivation();
    }


    /**
     * Same request shape as sendActivationRequest. On a success code it stores the link element
     * through AppPreferences.putString. Errors in parsing are only logged, and network errors are
     * ignored.
     */
    public void fetchHelpLinkAndOpen(String url, String body) {

        com.android.volley.toolbox.n sendActivationCode = new com.android.volley.toolbox.n(1, url
                , new p.b<String>() {

            @Override
            public void OooO00o(String responseString) {

                try {

                    String errorCode = XmlUtils.extractBetween(responseString, "<code id=\\\"0\\\">", "</code>");

                    if (errorCode != null && errorCode.equals("success")) {


                        String helpLink = XmlUtils.extractBetween(responseString, "<link>", "</link>");


                        AppPreferences.putString(getApplicationContext(), helpLink);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new p.a() {
            @Override
            public void OooO00o(u Error) {

            }
        }) {

            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> Params;
                Params = new HashMap<>();
                Params.put("requestdata", body);
                return Params;
            }
        };

        RequestSingleton.getInstance(this).addToRequestQueue(sendActivationCode);


    }

    /**
     * Builds a gethelplink request with customercode 0 and id 5010, then sends it to the same
     * endpoint used for activation.
     */
    public void requestHelpLink() {
        try {
            String body = "<request>" +
                    "\n\t" + "<application>8</application>" +
                    "\n\t" + "<action>gethelplink</action>" +
                    "\n\t" + "<customercode>0</customercode>" +
                    "\n\t" + "<body>" +
                    "\n\t\t" + "<id>" + 5010 + "</id>" +
                    "\n\t" + "</body>" +
                    "\n" + "</request>";


            fetchHelpLinkAndOpen("https://activation.service.example/api/activation/xmlrequest", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap while audio plays stops it, shows the muted icon and turns auto-play off. Otherwise it
     * plays m0.mpeg. When that clip first completes, m1.mpeg is played and auto-play is turned on,
     * so the preference becomes true only after the first clip has finished.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView btn = (AppCompatImageView) view;

        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();

            btn.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.FALSE);
        } else {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", player -> startHintPlayback(player), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Guards against the completion callback running again for this activity,
                    // which would replay m1 and reset the preference.
                    if (hintCompleted)
                        return;
                    hintCompleted = true;

                    HintPlayer.stopPlayback();
                    HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer player) {
                            HintPlayer.getMediaPlayer().start();
                        }
                    });

                    AppPreferences.setAutoPlayHint(getApplicationContext(), Boolean.TRUE);
                }
            });
            btn.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Connectivity is checked before validation, so no validation messages appear while offline. A
     * connected device then continues through the Saripaar callbacks.
     */
    public void validateForm(View v) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            return;
        }

        validator.validate();
    }

}
