/*
 * Runs the activation screen. It turns away rooted or emulated devices, collects a mobile number
 * and a national id, and trades them with an activation server for a signed license. onCreate
 * either forwards an already activated user to MKeyoneActivity or sets up validation, push
 * messaging, a date picker, a help-link fetch and an audio hint. Submitting runs validateForm, the
 * Saripaar validator, onValidationSucceeded and requestActivation, which posts sysInfo, a push
 * token and a keystore RSA public key as XML through sendActivationRequest. A successful reply is
 * checked against the embedded certificate, stored, and passed to SMSVerifyActivity; the sysInfo,
 * guid, publicKey, activationInfo and progressDialog fields carry state between these steps.
 */
package ir.jaldelio.special.dastine.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.ui.OverlayPermissionHelper;

import rootcheck.RootDetector;

import device.DeviceInfo;

import o00000O.p;
import o00000O.u;

import app.model.r;

import xml.XmlUtils;

import dates.DateConverter;
import dates.JalaliDate;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

/**
 * Implements Validator.ValidationListener so that validator.validate() in validateForm reports
 * back through onValidationSucceeded or onValidationFailed on this activity.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    // Certificate used to verify the activation key
    public String serverCertificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";

    /**
     * Set by loadOrCreatePublicKey, both through its return value and directly inside it when an
     * existing keystore entry is found; startActivation and requestActivation test it for null
     * before building a request.
     */
    PublicKey publicKey;
    /**
     * Used both as the SharedPreferences file name and as the key inside that file; isActivated
     * treats the stored string "2" as activated.
     */
    public static String activatedKey = "USER_ACTIVATED";
    public String appLicenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    /**
     * Cached identity string. loadSysInfo fills it from computeSysInfo, it goes into the sysinfo
     * tag of every activation request, and an empty or null value stops the request before it is
     * sent.
     */
    private String sysInfo;
    /**
     * Random UUID created lazily by computeSysInfo when no stored license supplies a sysinfo; once
     * set it is reused for the rest of this activity instance and is also sent in the GUID tag.
     */
    String guid;
    /**
     * Holds the last activation XML built here so openSmsVerify can forward it to
     * SMSVerifyActivity.
     */
    String activationInfo;
    /**
     * Both date strings are written only by the date picker callback in onCreate; neither is read
     * by the activation request, which sends an empty birthdate tag.
     */
    String selectedDate;
    String jalaliBirthDate;
    /**
     * Saripaar checks these annotations when validator.validate() runs: the field must be
     * non-empty and exactly 11 characters, so "09123456789" passes and "0912345678" fails with the
     * length message.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;
    /**
     * Same validation for the national id, but with exactly 10 characters; the checksum rule is
     * checked separately in onValidationSucceeded.
     */
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;
    /**
     * Created in onCreate with this activity as listener; the field annotations above are what it
     * validates.
     */
    Validator validator;
    TextView versionLabel;
    /**
     * Created in onCreate after the integrity check. It is shown by requestActivation and
     * cancelled on every exit path of the request, including both network callbacks and the screen
     * handoffs.
     */
    ProgressDialog progressDialog;
    JalaliDate jalaliDate;
    ir.hamsaa.persiandatepicker.b persianDatePicker;
    DateConverter dateConverter;
    /**
     * Shared by checkOverlayPermission and onResume, so neither stacks a second dialog while one
     * is already showing.
     */
    SuccessTwoButtonDialog overlayPermissionDialog;
    /**
     * Makes sure showMiuiPermissionDialog runs at most once per activity instance, on the first
     * onResume.
     */
    boolean permissionShown = false;
    /**
     * Compared with the incoming code in onRequestPermissionsResult.
     */
    private final int requestCode = 1;
    /**
     * Starts the main screen for an activated user and finishes this one, so Back does not return
     * to activation; any progress dialog is cancelled first so it does not outlive the activity.
     */
    private void openMKeyoneActivity() {
        Intent mKeyoneActivity = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(mKeyoneActivity);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();
    }

    /**
     * Changes both the JVM default locale and the application resources configuration.
     * loadOrCreatePublicKey uses it to switch to English temporarily and then switch back.
     */
    private void setLocale(Locale l) {
        Locale.setDefault(l);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = l;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Builds one combined test from emulator signals, root detection and build properties. If any
     * single test matches, or any check throws, the activity shows an error toast and finishes;
     * onCreate then checks isFinishing so no further setup runs.
     */
    private void checkDeviceIntegrity(){
        try {

            DeviceInfo deviceInfo = new DeviceInfo(this.getApplicationContext());


            String radioVersion = Build.getRadioVersion();
            new StringBuilder().append("radioVersion: ").append(radioVersion);
            String product = Build.PRODUCT;
            boolean vbox = product.contains("vbox");
            new StringBuilder().append("Build.PRODUCT: ").append(product);
            String fingerprint = Build.FINGERPRINT;
            boolean testKeys = fingerprint.endsWith("test-keys");
            new StringBuilder().append("Build.FINGERPRINT: ").append(fingerprint);
            String hardware = Build.HARDWARE;
            boolean bfHardWare = hardware.toLowerCase().contains("intel") || hardware.toLowerCase().contains("vbox");
            new StringBuilder().append("Build.HARDWARE: ").append(hardware);
            String manufacturer = Build.MANUFACTURER;
            boolean bfManufacturer = manufacturer.equals("Genymotion");
            new StringBuilder().append("Build.MANUFACTURER: ").append(manufacturer);
            // The conditions are ORed, so one match is enough. For example, a build whose hardware
            // string contains "intel" is rejected even when every other check passes, and a
            // missing or empty radio version is rejected too.
            if (
                    deviceInfo.isEmulator() ||
                            RootDetector.isRooted(this)  ||
                            radioVersion==null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0") || bfHardWare ||
                            (testKeys && bfManufacturer) ||
                            vbox ||
                            DeviceChecks.isDeviceCompromised()) {
                StyleableToast.OooO0oo(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                finish();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            StyleableToast.OooO0oo(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            finish();
        }
    }

    /**
     * Stores the computeSysInfo result in the field, so later calls to computeSysInfo return it
     * straight from the cache.
     */
    private void loadSysInfo() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        sysInfo = computeSysInfo();
    }


    /**
     * Shown when no push token can be obtained. Its confirm button continues with startActivation,
     * which sends the request without a token instead of cancelling the flow.
     */
    private void showGoogleTokenError(){
        ErrorDialog errorDialog = new ErrorDialog(this, "توجه",
                getResources().getString(StringResources.google_token_error),"متوجه شدم");
        errorDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                startActivation();
                errorDialog.dismiss();
            }
        });

        errorDialog.show();
    }

    /**
     * Focuses the field first, then asks the input method to show the keyboard 200 ms later,
     * giving the view time to settle before showSoftInput is called. The date picker callback uses
     * this to move the user on to the mobile number.
     */
    public static void showSoftKeyboard(final Context context, final EditText view) {
        try {
            view.requestFocus();
            view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                }
            }, 200);
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Recomputes sysInfo and checks the server's activekey signature over it with the embedded
     * serverCertificate. The server therefore has to have signed exactly the sysinfo string this
     * device sent.
     */
    private boolean verifyActivationKey(String activationKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        boolean isVerified = false;
        String sysInfo = computeSysInfo();
        // An empty identity can never verify, so it returns false without calling the crypto code.
        if (sysInfo.equals(""))
            return false;
        isVerified = CryptoUtils.verifySignature(activationKey,sysInfo,serverCertificate);
        return isVerified;
    }

    /**
     * Kept as a field so a second call does not open a duplicate dialog while one is still
     * showing.
     */
    SuccessDialog miuiPermissionDialog;
        /**
         * Offers a shortcut into a vendor-specific permission editor. It only runs when the
         * manufacturer matches one specific value, and any failure, such as the target activity
         * being absent, is silently ignored.
         */
        private void showMiuiPermissionDialog()
        {
            try {
                String manufacturer = (Build.MANUFACTURER).toLowerCase(Locale.ROOT);

                if ("xiaomi".equals(manufacturer)) {
                    if(miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                        // The intent targets an explicit component and passes this package name,
                        // so the settings screen opens on this app's own permissions.
                        final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", this.getPackageName());
                        miuiPermissionDialog = new SuccessDialog(this, "درخواست اجازه دسترسی",
                                "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال" +
                                        " برروی گوشی تلفن همراه شیائومی فعال شود:" + "\n" + " " + "\n" +"- Display pop-up windows while running in the background" + "\n"
                                        + "- Display popup window", "باز کردن تنظیمات");
                        miuiPermissionDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceUtils.disableViewFor500ms(v);
                                startActivity(intent);
                                miuiPermissionDialog.dismiss();
                            }
                        });
                        miuiPermissionDialog.show();
                    }
                }
            } catch (Exception ex) {
            }
        }


    /**
     * Hands over to SMS verification, passing the license, the request URL, a fixed customer code,
     * an empty email and the stored activation XML as serializable extras, and then finishes this
     * activity.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url) {
        Intent smsVerifyActivity = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationInfo);
        smsVerifyActivity.putExtras(bundle);
        startActivity(smsVerifyActivity);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();
    }

    /**
     * Fallback path reached from the push-token error dialog. It repeats the body of
     * requestActivation without the overlay check or token lookup, so the request goes out with
     * googleToken left null.
     */
    private void startActivation() {
        try {
            publicKey = loadOrCreatePublicKey();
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

        // A null key means generation or lookup failed, or an entry with the alias exists that is
        // not a private key entry; in either case no request is sent and a key error toast is
        // shown.
        if (publicKey != null) {
            String googleToken = null;
                String activationRequest = "<request>\n" +
                        "\t<application>7</application>\n" +
                        "\t<action>activation</action>\n" +
                        "\t<customercode>CUSTOMER_CODE" + "</customercode>\n" +
                        "\t<body>\n" +
                        "\t\t<email>" + "" + "</email>\n" +
                        "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                        "\t\t<googletoken>" + googleToken + "</googletoken>\n" +
                        "\t\t<GUID>" + guid + "</GUID>\n" +
                        "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                        "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                        "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                        "\t\t<birthdate>" + "" + "</birthdate>\n" +
                        "\t\t<otprequired>" + "True" + "</otprequired>\n" +
                        "\t</body>\n" +
                        "</request>";
                // Saved before sending so the SMS verification screen can receive the exact
                // request once the server replies.
                activationInfo = activationRequest;
                new StringBuilder().append("Activation: ").append(activationRequest);

                // sysInfo comes from the earlier loadSysInfo call; if it is empty the user is
                // asked to grant permissions instead of sending the request.
                if (sysInfo != null && !sysInfo.isEmpty()) {
                    try {
                        sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", activationRequest);
                    } catch (UnsupportedEncodingException e) {
                        progressDialog.cancel();
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.cancel();
                    StyleableToast.OooO0oo(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                }
        } else {
            progressDialog.cancel();
            StyleableToast.OooO0oo(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
        }

    }

    /**
     * Resolves the device identity in order: the cached field first, then the sysinfo tag of the
     * stored license, and finally a hash of the guid encoded by CryptoUtils, creating the guid
     * when needed.
     */
    private String computeSysInfo() throws NoSuchAlgorithmException {
        String sysInfo = this.sysInfo;
        if(sysInfo==null){
            String license = StorageHelper.getAppLicense(this);
            sysInfo = XmlUtils.extractBetween(license,"<sysinfo>","</sysinfo>");
            // The extracted value is cached even when null, so the next call repeats the license
            // lookup and the hash derivation rather than returning early.
            this.sysInfo = sysInfo;
            if (sysInfo != null)
                return sysInfo;
            // The guid is created only once and is reused afterwards, so repeated derivations
            // within this instance start from the same input, which is the same GUID also sent to
            // the server.
            if (guid == null || guid.equals(""))
                guid = UUID.randomUUID().toString();
            // The guid is hashed as UTF-16LE bytes over its full length, and the digest is then
            // passed through CryptoUtils.encode. This value is returned but not stored back in the
            // field.
            sysInfo = CryptoUtils.encode(CryptoUtils.hash(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
        }
        return sysInfo;
    }

    /**
     * Serialises the key in its standard encoded form through CryptoUtils.encode so it can be
     * embedded as text in the publickey tag.
     */
    public static String encodePublicKey(PublicKey cert) {
        return CryptoUtils.encode(cert.getEncoded());
    }

    /**
     * Calls isActivated and discards the result, so the call has no visible effect on this screen.
     */
    private void checkActivationStatus(){
        isActivated();
    }


    /**
     * Disables the view for 500 ms and then re-enables it from the view's own message queue, so a
     * fast double tap cannot trigger the action twice.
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
     * Main submit path, reached after validation succeeds. The steps run in order: overlay
     * permission, progress dialog, sysInfo, push token, key pair, XML build and POST. Any
     * unexpected exception cancels the dialog and shows a generic license error.
     */
    public void requestActivation() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            // When the overlay permission dialog has just been shown, nothing is sent; the user
            // has to submit again after returning from settings.
            if (!checkOverlayPermission())
                return;
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            // Run before the XML is built so that the sysinfo tag holds the resolved identity and
            // not a stale or null field.
            loadSysInfo();
            String googleToken = null;
            googleToken = FirebaseInstanceId.OooOO0().OooOOOO();
            new StringBuilder().append("Google token: ").append(googleToken);
            // Without a push token the flow stops here and the error dialog offers the tokenless
            // startActivation path.
            if(googleToken == null || googleToken.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.OooO0oo(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).OooOO0();
                showGoogleTokenError();
                return;
            }else {
                StyleableToast.OooO0oo(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();
            }
            new StringBuilder().append("Google Token: ").append(googleToken);

            // The declared key exceptions are only printed; a failure leaves publicKey as it was,
            // and the null check below handles it.
            try {
                publicKey = loadOrCreatePublicKey();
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

            // The request carries the push token, GUID, encoded public key and the validated
            // national id and mobile number; email and birthdate are sent empty and otprequired is
            // fixed to True.
            if (publicKey != null) {
                String activationRequest = "<request>\n" +
                        "\t<application>7</application>\n" +
                        "\t<action>activation</action>\n" +
                        "\t<customercode>CUSTOMER_CODE" + "</customercode>\n" +
                        "\t<body>\n" +
                        "\t\t<email>" + "" + "</email>\n" +
                        "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                        "\t\t<googletoken>" + googleToken + "</googletoken>\n" +
                        "\t\t<GUID>" + guid + "</GUID>\n" +
                        "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                        "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                        "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                        "\t\t<birthdate>" + "" + "</birthdate>\n" +
                        "\t\t<otprequired>" + "True" + "</otprequired>\n" +
                        "\t</body>\n" +
                        "</request>";
                activationInfo = activationRequest;
                new StringBuilder().append("Activation: ").append(activationRequest);

                // Same guard as in startActivation: an empty identity is reported to the user
                // instead of being sent to the server.
                if (sysInfo != null && !sysInfo.isEmpty()) {
                    try {
                        sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", activationRequest);
                    } catch (UnsupportedEncodingException e) {
                        progressDialog.cancel();
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.cancel();
                    StyleableToast.OooO0oo(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                }
            } else {
                progressDialog.cancel();
                StyleableToast.OooO0oo(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            }
        }catch (Exception ex){
            progressDialog.cancel();
            StyleableToast.OooO0oo(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
        }
    }


    /**
     * Returns true only when an active network exists and is reported as both available and
     * connected; a missing connectivity service or any exception gives false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();

        } catch (Exception e) {
            String s = e.getMessage();
        }
        return false;
    }

    /**
     * Reads the status from the file named by activatedKey. When the value is missing, equals is
     * called on null and throws, and the empty catch turns that into false, so only the exact
     * string "2" counts as activated.
     */
    public boolean isActivated() {
        boolean isActivated = false;
        try {
            SharedPreferences sharedPreferences = this.getSharedPreferences(activatedKey, Context.MODE_PRIVATE);
            String status = sharedPreferences.getString(activatedKey, null);
            isActivated = status.equals("2");
        } catch (Exception ex) {

        }

        return isActivated;
    }

    public int padTwoDigits(int digit) {
        if (digit < 10) {
            digit = Integer.parseInt("0" + Integer.toString(digit));
        }
        return digit;
    }

    /**
     * Returns the RSA_MASTER public key from AndroidKeyStore, or creates that key pair when the
     * alias is absent. It returns null when the alias exists but is not a private key entry, or
     * when any exception occurs.
     */
    public PublicKey loadOrCreatePublicKey() throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException,
            UnrecoverableEntryException {
        Locale currentLocale = Locale.getDefault();
        try {

            // The default locale is switched to English around the keystore work and restored
            // after generation or on failure.
            setLocale(Locale.ENGLISH);

            // load(null) is how the Android keystore provider is initialised; it takes no stream
            // or password.
            KeyStore kps = KeyStore.getInstance("AndroidKeyStore");
            kps.load(null);
            Enumeration<String> aliases = kps.aliases();
            boolean importantNodeExist = false;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                new StringBuilder().append("Alias: ").append(alias);
                // Only this alias matters; other aliases in the keystore are listed and skipped.
                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry kp = kps.getEntry("RSA_MASTER", null);
                    // Sets the flag so that a non-private-key entry under the alias blocks
                    // generation below and the method returns null, leaving the entry untouched.
                    if (!(kp instanceof KeyStore.PrivateKeyEntry)) {
                        importantNodeExist = true;
                    } else {
                        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) kp).getPrivateKey();
                        publicKey = ((KeyStore.PrivateKeyEntry) kp).getCertificate().getPublicKey();
                        KeyPair keyPair = new KeyPair(publicKey, privateKey);
                        return publicKey;
                    }
                }
            }
            if (!importantNodeExist) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                // Generates a 1024-bit RSA pair held in the keystore with a self-signed
                // certificate for the subject CN=RSA_MASTER. The certificate is valid from now
                // until one year ahead, for example from now to the same moment next year.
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

                setLocale(currentLocale);

                return kp.getPublic();
            } else {
                return null;
            }
        } catch (Exception e) {
            setLocale(currentLocale);
            String msg = e.toString();
            return null;
        }
    }

    /**
     * Returns false only when it has just shown the permission dialog. In every other case,
     * including permission not required, already granted, or a dialog already showing, it returns
     * true and the caller continues.
     */
    public boolean checkOverlayPermission() {
        if(OverlayPermissionHelper.isPermissionRequired() && !OverlayPermissionHelper.hasPermission(this)){
            if(!Settings.canDrawOverlays(this)) {
                // This condition prevents a second dialog while the first is still on screen;
                // after a settings round trip, onResume dismisses it once the permission is
                // granted.
                if(overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                    overlayPermissionDialog = new SuccessTwoButtonDialog(this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.","انصراف","باز کردن تنظیمات");

                    overlayPermissionDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preventTwoClick(v);
                            OverlayPermissionHelper.openPermissionSettings(ActivationActivity.this);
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
                if (overlayPermissionDialog != null)
                    overlayPermissionDialog.dismiss();
            }
        }

        return true;
    }

    /**
     * POSTs the help-link XML. On a success code it stores the returned link through
     * AppPreferences; error responses are ignored, so the screen keeps working without a link.
     */
    public void requestHelpLink(String url, final String manualXml) throws UnsupportedEncodingException {
        // The first constructor argument 1 is Volley's POST method code, so the form map returned
        // below is sent as the request body.
        StringRequest activationRequest = new StringRequest(1, url,
                new p.b() {
                    @Override
                    public void OooO00o(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {

                        try {
                            // The search text holds backslash-escaped quotes, matching a reply
                            // whose XML attributes are escaped, for example <code
                            // id=\"0\">success</code>.
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null) {
                                if (code.equals("success")) {
                                    String link = XmlUtils.extractBetween(response, "<link>", "</link>");
                                    AppPreferences.putString(getApplicationContext(),link);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new p.a() {
                    @Override
                    public void OooO00o(u error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> myData = new HashMap<String, String>();
                myData.put("requestdata", manualXml);
                return myData;
            }
        };

        RequestSingleton.getInstance(this).addToRequestQueue(activationRequest);
    }


    /**
     * POSTs the activation XML and handles the reply on the main thread. On success it verifies
     * the signed key, stores the whole response as the license and moves on to SMS verification;
     * otherwise it shows the server's code text in a toast and a dialog.
     */
    public void sendActivationRequest(String url, final String activationRequey) throws UnsupportedEncodingException {
        new StringBuilder().append("Activation request:").append(url);
        StringRequest activationRequest = new StringRequest(1, url,
                new p.b() {
                    @Override
                    public void OooO00o(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {
                        // Cancelled before any parsing so the dialog closes whatever the outcome.
                        progressDialog.cancel();
                        new StringBuilder().append("Activation Response: ").append(response);
                        try {
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            // Only code id 0 with the text success leads to verification; any
                            // other reply goes to the error branch.
                            if (code != null && code.equals("success")) {
                                String activekey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String license = XmlUtils.extractBetween(response, "<license>", "</license>");
                                new StringBuilder().append("activekey: ").append(activekey);
                                // The activekey must be a valid signature over this device's
                                // sysInfo under serverCertificate. A success reply whose signature
                                // fails is treated as an invalid customer code and nothing is
                                // stored.
                                boolean isVerified = verifyActivationKey(activekey);
                                if (isVerified) {
                                    // The entire response is stored. computeSysInfo later looks
                                    // for a sysinfo tag in the license it reads from
                                    // StorageHelper, which is how the identity can survive a
                                    // restart.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.OooO0oo(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();
                                    openSmsVerify(license, "", "CUSTOMER_CODE", url);
                                } else {
                                    StyleableToast.OooO0oo(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                                }
                            } else {
                                // Strips backslashes, removes quotes and turns > into a space. For
                                // example the fragment id=\"3\">failed becomes id=3 failed, which
                                // is then shown to the user.
                                String message = XmlUtils.extractBetween(response, "<code ", "</code>").replaceAll("\\\\","").replaceAll("\"","").replaceAll(">"," ");
                                StyleableToast.OooO0oo(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                                ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", message,"متوجه شدم");
                                errorDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        preventTwoClick(v);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();
                            }
                        } catch (Exception ex) {
                            StyleableToast.OooO0oo(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();

                        }
                    }
                },
                new p.a() {
                    @Override
                    public void OooO00o(u error) {
                        // The second callback runs on transport or HTTP failure. It closes the
                        // progress dialog and shows the error's message.
                        progressDialog.cancel();
                        StyleableToast.OooO0oo(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
                        new StringBuilder().append("error: ").append(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> myData = new HashMap<String, String>();
                myData.put("requestdata", activationRequey);
                return myData;
            }
        };

        new StringBuilder().append("Activation Request: ").append(activationRequey);
        RequestSingleton.getInstance(this).addToRequestQueue(activationRequest);

    }

    /**
     * Order matters: the layout is set before the views are looked up, duplicate instances and
     * compromised devices are stopped early, and only then are the dialogs, fields, validator and
     * network work created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        androidx.appcompat.app.c.Oooo000(1);

        super.onCreate(savedInstanceState);


        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(AttrIds.fontPath)
                .build();

        o00O00o.f.OooO0OO(o00O00o.f.OooO0O0()
                .OooO00o(new CalligraphyInterceptor(config))
                .OooO0O0());


        setContentView(LayoutResources.activity_activation);
        // A second copy launched on top of an existing task finishes immediately, so only one
        // activation screen runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        checkDeviceIntegrity();
        // checkDeviceIntegrity may already have called finish; returning here stops setup on a
        // rejected device.
        if (isFinishing()) return;
        progressDialog = new ProgressDialog(this);
        txtMobileNo = (EditText) findViewById(ViewIds.txtmobileNo);

        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });


        txtNationalId = (EditText) findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });


        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = (TextView) findViewById(ViewIds.lblVersion);

        // An activated user goes straight to the main screen. The rest of onCreate still runs, but
        // the activity is already finishing.
        boolean isActivated = isActivated();
        if (isActivated) {
            openMKeyoneActivity();
        } else {
                versionLabel.setText("Version: 2.9.0-72");
            try {
                loadSysInfo();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Notification channels exist only from Android O onward, so older versions skip
            // creating one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String mChannelId = getString(StringResources.default_notification_channel_id);
                String mChannelName = getString(StringResources.default_notification_channel_name);
                NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
                NotificationChannel mChannel = new NotificationChannel(mChannelId, mChannelName, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    new StringBuilder().append("Key: ").append(key).append(" Value: ").append(value);
                }
            }

            // Initialises Firebase and subscribes to a topic; the completion callback shows either
            // the subscribed or the failed message. Any exception is swallowed so activation can
            // still continue.
            try {
                FirebaseApp.OooOOO0(getApplicationContext());

                FirebaseMessaging.OooO0Oo().OooOOO("weather")
                        .OooO0O0(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.OooOOO()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                StyleableToast.OooO0oo(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).OooOO0();
                            }
                        });
            } catch (Exception exceptionTag) {
                exceptionTag.toString();
            }
        }

        jalaliDate = new JalaliDate();
        dateConverter = new DateConverter();

        // The picker is configured here but not opened anywhere in this file; its callback fills
        // selectedDate and jalaliBirthDate.
        persianDatePicker = new ir.hamsaa.persiandatepicker.b(this)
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
                    public void OooO00o(r persianDate) {
                        int year = persianDate.OooO();
                        int month = persianDate.OooO0o0();
                        int day = persianDate.OooO0oO();
                        // Zero-pads month and day to two digits in the display string, so year
                        // 1365, month 3, day 7 becomes 1365/03/07.
                        selectedDate = year + "/" + (month < 10 ? "0" + month : month)
                                + "/" + (day < 10 ? "0" + day : day);

                        jalaliDate.setYear(year);
                        jalaliDate.setMonth(padTwoDigits(month));
                        jalaliDate.setDay(padTwoDigits(day));
                        dateConverter.convert(jalaliDate);
                        jalaliBirthDate = jalaliDate.getYear() + "/" + jalaliDate.getMonth() + "/" + jalaliDate.getDay();
                        showSoftKeyboard(ActivationActivity.this, txtMobileNo);

                    }
                });


        checkActivationStatus();


        try {
            // Fetched in the background at start-up; failures are only printed.
            fetchHelpLink();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        final AppCompatImageView playHintButton = (AppCompatImageView) findViewById(ViewIds.ivPlayHint);
        boolean autoPlayHint = AppPreferences.getAutoPlayHint(getApplicationContext());
        // The button icon reflects the saved auto-play preference before any playback starts.
        if(!autoPlayHint) {
            playHintButton.setImageResource(DrawableIds.volume_off);
        }

        // Waits 2000 ms and then simulates a tap on the hint button, but only if the screen is
        // still attached and auto-play is on. The button is then disabled for 4000 ms to block an
        // immediate second tap.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow() && AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    playHintButton.performClick();
                    DeviceUtils.disableViewFor4000ms(playHintButton);
                }
            }
        }, 2000);

    }

    /**
     * HintPlayer is released both here and in onPause, so audio never continues after the screen
     * leaves the foreground.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.release();
    }

    /**
     * Only requests made with requestCode 1 are looked at here, and only when results were
     * returned.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == this.requestCode) {
            if (grantResults.length > 0) {
                final boolean writeExternalStorageAuthorized = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    /**
     * Runs again after every return from settings: the vendor permission dialog is offered only on
     * the first resume, while the overlay check runs each time so its dialog can appear or be
     * dismissed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!permissionShown) {
            permissionShown = true;
            showMiuiPermissionDialog();
        }

        // Same logic as checkOverlayPermission, but without a return value; a permission granted
        // in settings dismisses the dialog that was left open.
        if(OverlayPermissionHelper.isPermissionRequired() && !OverlayPermissionHelper.hasPermission(this)){
            if(!Settings.canDrawOverlays(this)) {
                if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                    overlayPermissionDialog = new SuccessTwoButtonDialog(this,
                            "درخواست اجازه دسترسی",
                            "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                    overlayPermissionDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            OverlayPermissionHelper.openPermissionSettings(ActivationActivity.this);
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
                if (overlayPermissionDialog != null)
                    overlayPermissionDialog.dismiss();
            }
        }
    }


    /**
     * Each error is shown inline on its EditText; any other view gets a toast. Every failing field
     * is reported, not just the first.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.OooO0oo(this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
            }
        }
    }

    /**
     * Runs only after the annotation rules pass. It then normalises the digits, checks the
     * national-code rule and a 09 prefix before calling requestActivation.
     */
    @Override
    public void onValidationSucceeded() {
        try {
            // Written back to the fields so that the checks below and the XML built later both see
            // the converted text.
            txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
            txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));
            // A national id that passes the 10-character length rule can still fail this code
            // check; in that case an inline error is shown and nothing is sent.
            boolean isValid = UserDataFragment.isValidNationalCode(txtNationalId.getText().toString());
            if (!isValid) {
                txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            } else {
                // Combined with the 11-character rule, this accepts numbers such as 09123456789
                // and rejects 00123456789 with an inline error.
                if (txtMobileNo.getText().toString().startsWith("09")) {
                    requestActivation();

                } else {
                    txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed gethelplink request with customer code 0 and passes it to requestHelpLink;
     * any failure is printed and ignored.
     */
    public void fetchHelpLink() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            String helpLinkRequest = "<request>\n" +
                    "\t<application>7</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>0</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>5010</id>\n" +
                    "\t</body>\n" +
                    "</request>";
            new StringBuilder().append("Manual: ").append(helpLinkRequest);

            try {
                this.requestHelpLink("https://activation.vendor.example/api/activation/xmlrequest", helpLinkRequest);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Toggle handler for the hint button. When audio is playing it stops it and turns auto-play
     * off; otherwise it starts m0.mpeg, shows the volume-on icon, and on completion chains to
     * m1.mpeg.
     */
    public void playOrStopHint(View src){
        AppCompatImageView imageView = (AppCompatImageView)src;
        if(HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            imageView.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(),Boolean.FALSE);
        } else {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", mediaPlayer -> startHintPlayback(mediaPlayer),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // hintPlayed makes the follow-up clip play only once per activity
                            // instance, even if the first clip completes again later.
                            if(hintPlayed)
                                return;
                            hintPlayed = true;
                            HintPlayer.stopPlayback();
                            HintPlayer.playHint(getApplicationContext(), "m1.mpeg",new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    HintPlayer.getMediaPlayer().start();
                                }
                            });
                            // Finishing the first clip turns auto-play back on, undoing an earlier
                            // stop for future visits.
                            AppPreferences.setAutoPlayHint(getApplicationContext(),Boolean.TRUE);
                        }
                    });
            imageView.setImageResource(DrawableIds.volume_high);
        }
    }
    String pkiTag = "PKI";
    /**
     * Set on the first completion in playOrStopHint and never reset within this instance.
     */
    boolean hintPlayed = false;

    /**
     * The prepared-listener argument is ignored; it starts the player held by HintPlayer, which
     * playOrStopHint has just set up.
     */
    private static void startHintPlayback(MediaPlayer player){
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Network availability is checked before validation, so an offline device gets a toast and
     * neither validation callback runs.
     */
    public void validateForm(View src){
        if (!isNetworkAvailable()) {
            StyleableToast.OooO0oo(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).OooOO0();
        } else {
            validator.validate();
        }
    }
}
