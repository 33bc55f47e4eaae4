/*
 * Drives first-run activation: it screens the device, collects a 10-digit national ID and an
 * 11-digit mobile number, and trades them with an activation server for a signed active key.
 * onCreate either sends an already activated user on to MKeyoneActivity or sets up the form, the
 * notification channel, the help-link fetch and the audio hint. A submit runs validateForm, the
 * Saripaar validator, onValidationSucceeded, startActivation and then sendActivationXml.
 * sendActivationXml checks the response with verifyActiveKey before opening SMSVerifyActivity. The
 * fields sysInfo, guid, publicKey and activationRequest are filled along that path, and sysinfo
 * must be built before a request is assembled, because an empty value aborts it. Permission
 * dialogs for drawing over other apps appear from onResume and again just before activation.
 */
package ir.brirenex.special.dastine.activities;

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

import ir.co.quaberex.dastine.MKeyoneActivity;
import ir.co.quaberex.dastine.SMSVerifyActivity;
import ir.co.quaberex.dastine.HintAudio;
import ir.co.quaberex.dastine.AttrIds;
import ir.co.quaberex.dastine.UserDataFragment;
import ir.co.quaberex.dastine.ColorIds;
import ir.co.quaberex.dastine.DrawableIds;
import ir.co.quaberex.dastine.ViewIds;
import ir.co.quaberex.dastine.LayoutResources;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceChecks;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.StringResources;
import ir.co.quaberex.dastine.StyleResources;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.model.r;
import app.model.s;
import app.ui.OverlayPermissionHelper;
import security.RootDetector;
import device.DeviceInfo;
import xml.XmlUtils;
import o00o0o00.f;
import o00o0o00.g;
import prirobex.CryptoUtils;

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

import taldabex.RequestSingleton;

/**
 * Saripaar reports back through onValidationSucceeded or onValidationFailed after validateForm
 * calls validator.validate(); the annotated EditText fields below are what it checks.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {
    /**
     * Saripaar rules require a nonempty value of exactly 10 characters; whether it is a real
     * national ID is checked later in onValidationSucceeded through
     * UserDataFragment.isValidNationalId.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    EditText txtNationalId;
    /**
     * Exactly 11 characters are required here; the leading "09" rule is enforced separately in
     * onValidationSucceeded, so "09123456789" passes both.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    EditText txtMobileNo;
    /**
     * Created in onCreate with this activity as its listener; validateForm must not run before
     * that assignment.
     */
    Validator validator;
    /**
     * Cached sysinfo value, where null means not computed yet; once set, buildSysInfo returns it
     * unchanged. It is embedded in the activation XML, and an empty value aborts activation.
     */
    private String sysInfo;
    /**
     * Assigned by callers of getOrCreateKeyPair, and inside it when an existing key is found; its
     * encoded form goes into the publickey element.
     */
    PublicKey publicKey;
    /**
     * Created in onCreate after the device check; it is cancelled on every activation outcome,
     * including success, server error and network failure.
     */
    ProgressDialog progressDialog;
    /**
     * Base64 text handed to CryptoUtils.verifySignature as the certificate used to check the
     * server's active key.
     */
    public String certificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    /**
     * Filled with a random UUID by buildSysInfo only when no stored sysinfo exists, and sent in
     * the GUID element of activation requests.
     */
    String guid;
    g dateHelper;
    f persianDate;
    /**
     * Set by dateModelListener from three getters of persianDate after each pick.
     */
    String selectedPersianDate;
    /**
     * Shared by checkOverlayPermission and onResume; both check isShowing on it before building a
     * new dialog, so a showing dialog is not stacked with a second one.
     */
    SuccessTwoButtonDialog permissionDialog;

    /**
     * Built in onCreate with dateModelListener as its callback.
     */
    ir.hamsaa.persiandatepicker.b datePicker;
    /**
     * Day/month/year text written by dateModelListener.
     */
    String selectedDate;
    public String appLicenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    /**
     * Used both as the SharedPreferences file name and as the key inside that file; isActivated
     * treats the stored value "2" as activated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";

    /**
     * Starts MKeyoneActivity, then cancels any progress dialog and finishes, so back navigation
     * does not return to the activation form.
     */
    private void openMainActivity() {

        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);

        startActivity(intent);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();

    }

    /**
     * Changes the JVM default locale and the application resources' configuration;
     * getOrCreateKeyPair uses it to switch to English and then back.
     */
    private void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();

        Configuration config = resources.getConfiguration();
        config.locale = locale;


        resources.updateConfiguration(config, resources.getDisplayMetrics());

    }

    /**
     * Ends the activity with an error toast when any emulator or root signal fires or when the
     * checks throw. It calls finish but returns no flag, so onCreate tests isFinishing right after
     * calling it.
     */
    private void checkDeviceSecurity() {
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            String radioVersion = Build.getRadioVersion();
            String radioVersionLog = "radioVersion: " + radioVersion;

            boolean isVbox = Build.PRODUCT.contains("vbox");
            String productLog = "Build.PRODUCT: " + Build.PRODUCT;

            // isGenymotion blocks only together with isManufacturerBuild; on its own it has no
            // effect.
            boolean isGenymotion = Build.FINGERPRINT.endsWith("test-keys");
            String fingerLog = "Build.FINGERPRINT: " + Build.FINGERPRINT;

            // Lower-casing makes the match case-insensitive, so "Intel" and "INTEL" both block.
            boolean isHardwareBuild = (Build.HARDWARE.toLowerCase().contains("intel") ||
                    Build.HARDWARE.toLowerCase().contains("vbox"));
            String hardwareLog = "Build.HARDWARE: " + Build.HARDWARE;

            boolean isManufacturerBuild = Build.MANUFACTURER.equals("Genymotion");
            String manufacturerLog = "Build.MANUFACTURER: " + Build.MANUFACTURER;
            // Refuse to run on emulators, rooted or otherwise unsafe devices
            if (deviceInfo.isCompromised() || RootDetector.isRooted(this) ||
                    radioVersion == null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0") ||
                    isHardwareBuild || (isGenymotion && isManufacturerBuild) || isVbox || DeviceChecks.isRiskDetected()) {
                StyleableToast toast = StyleableToast.makeText(this, getString(StringResources.execution_error),
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
                finish();
            }
        } catch (Exception e) {
            // Any exception thrown while reading device data is treated as an unsupported device,
            // and the activity finishes as well.
            e.printStackTrace();
            StyleableToast toast = StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!",
                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            finish();
        }
    }

    /**
     * Stores buildSysInfo's result in sysInfo. This is the step that caches a GUID-derived value,
     * because buildSysInfo itself caches only a value read from the stored license.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException, UnsupportedEncodingException {


        sysInfo = buildSysInfo();
        return;

    }

    /**
     * The continue button retries through sendActivationRequest, which reuses sysInfo and guid but
     * skips the token lookup; the error dialog itself only says the token could not be obtained.
     */
    private void showGoogleTokenError() {
        ErrorDialog dialog = new ErrorDialog(ActivationActivity.this, "توجه", getResources().getString(StringResources.google_token_error), "متوجه شدم");
        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                sendActivationRequest();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Focuses the field at once and posts showSoftInput through the view's queue 200 ms later; any
     * exception is only logged.
     */
    public static void showSoftKeyboard(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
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
     * Builds sysinfo again rather than taking it from the response. An empty sysinfo returns false
     * without calling verifySignature. The result decides whether sendActivationXml saves the
     * license and moves on.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {

        String currentSysInfo = buildSysInfo();
        if (currentSysInfo.equals("")) {
            return false;
        }

        boolean verified = CryptoUtils.verifySignature(activeKey, currentSysInfo, certificate);

        return verified;

    }

    /**
     * Passed to HintAudio.startPlayback as the prepared callback; it starts the player held by
     * HintAudio.
     */
    private static void startPlayback(MediaPlayer mp) {
        HintAudio.getMediaPlayer().start();
    }

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE = 1;
    String organization = "PKI";
    /**
     * Guards the completion listener in playOrStopHint, so the second clip m1.mpeg is queued only
     * once per activity instance.
     */
    boolean hintCompleted = false;
    TextView versionLabel;


    /**
     * Set on the first onResume, so requestMiuiPermission is tried once per activity instance.
     */
    boolean miuiPermissionShown = false;
    SuccessDialog miuiDialog = null;

    /**
     * Acts only when Build.MANUFACTURER, lower-cased, equals the one string checked; it then
     * offers a dialog whose button opens that vendor's permission editor for this package.
     * Exceptions make it return silently.
     */
    private void requestMiuiPermission() {
        try {
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {

                // Open MIUI Permission Editor Activity
                if (miuiDialog == null || !miuiDialog.isShowing()) {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");

                    intent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    miuiDialog = new SuccessDialog(this, "درخواست اجازه دسترسی",
                            "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:"
                                    + "\n" + " " + "\n"
                                    + "- Display pop-up windows while running in the background"
                                    + "\n"
                                    + "- Display popup window",
                            "باز کردن تنظیمات");
                    miuiDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            startActivity(intent);
                            miuiDialog.dismiss();
                        }
                    });
                    miuiDialog.show();
                }


            }
        } catch (Exception e) {
            return;

        }
    }

    /**
     * Toggles the audio hint when the icon is clicked. A playing hint is stopped and auto-play is
     * turned off. Otherwise m0.mpeg starts, its completion chains once to m1.mpeg, and auto-play
     * is stored as on only after m0.mpeg has finished.
     */
    public void playOrStopHint(View view) {
        // The clicked view must be an AppCompatImageView, or this cast throws.
        AppCompatImageView imgView = (AppCompatImageView) view;
        MediaPlayer mediaPlayer = HintAudio.getMediaPlayer();
        if (mediaPlayer.isPlaying()) {
            HintAudio.stopPlayback();
            imgView.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            HintAudio.startPlayback(this.getApplicationContext(), "m0.mpeg", mp -> ActivationActivity.startPlayback(mp),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Once hintCompleted is set, later completions do nothing, so m1.mpeg
                            // is not restarted after each clip ends.
                            if (hintCompleted) return;
                            else {
                                hintCompleted = true;
                                HintAudio.stopPlayback();
                                HintAudio.playHint(getApplicationContext(), "m1.mpeg",
                                        new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                HintAudio.getMediaPlayer().start();
                                            }
                                        });
                                AppPreferences.setAutoPlayHint(getApplicationContext(), true);
                            }
                        }
                    });
            // The icon switches to volume_high at once, before the clip has actually started.
            imgView.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Reads the flag stored under userActivatedKey, and only the exact string "2" returns true. A
     * missing value comes back as null, equals then throws, and the catch turns that into false.
     */
    public boolean isActivated() {
        boolean result = false;
        try {
            SharedPreferences preferences = getSharedPreferences(userActivatedKey, MODE_PRIVATE);

            String appLicense = preferences.getString(userActivatedKey, null);
            if (appLicense.equals("2")) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {

            return false;
        }
        return result;
    }


    /**
     * Steps run in order: overlay permission, progress dialog, sysinfo, push token, key pair, XML,
     * send. Each failure after the dialog appears cancels it and shows a toast before returning;
     * any other exception reaches the outer catch and a generic error toast.
     */
    public void startActivation() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            // Returns before the progress dialog appears when checkOverlayPermission has just
            // opened its dialog; nothing retries, so the user must submit again.
            if (!checkOverlayPermission()) {
                return;
            }
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            // Fills sysInfo before it is concatenated into the XML below.
            loadSysInfo();
            String token = FirebaseInstanceId.OooOO0().OooOOOO();
            // A null or empty token stops here and shows the token error dialog, whose button
            // continues through sendActivationRequest.
            if (token == null || token.isEmpty()) {
                progressDialog.cancel();
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در اتصال به سرورهای نوتیفیکیشن!",
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Information);

                toast.OooOO0();
                showGoogleTokenError();
                return;
            } else {
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this,
                        "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!",
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull);
                toast.OooOO0();
            }
            try {
                // getOrCreateKeyPair returns null on its own failures, and the null check below
                // turns that into an error toast.
                publicKey = getOrCreateKeyPair();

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
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در تولید کلید!",
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

                toast.OooOO0();
                return;
            }


            // Values are concatenated straight into the XML; nationalid and tel are read from the
            // fields that onValidationSucceeded has already normalised.
            String request = "<request>\n" +
                    "\t<application>7</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>CUSTOMER_CODE</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + token + "</googletoken>\n" +
                    "\t\t<GUID>" + guid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                    "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";
            // Kept so that openSmsVerify can forward it as activationInfo.
            activationRequest = request;
            // An empty sysinfo aborts here with a message asking for the requested permissions,
            // and nothing is sent.
            if (sysInfo == null || sysInfo.isEmpty()) {
                progressDialog.cancel();
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.",
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

                toast.OooOO0();
                return;
            }
            try {
                // The call is asynchronous, and the progress dialog stays up until one of
                // sendActivationXml's listeners cancels it.
                sendActivationXml("https://activation.example/api/activation/xmlrequest", request);
            } catch (UnsupportedEncodingException e) {
                progressDialog.cancel();
                e.printStackTrace();
            }
        } catch (Exception ex) {
            progressDialog.cancel();
            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

            toast.OooOO0();
        }
    }


    /**
     * Retry path from showGoogleTokenError. It builds the same request as startActivation from the
     * sysInfo and guid already set, without the token lookup or the overlay-permission check.
     */
    private void sendActivationRequest() {
        try {
            publicKey = getOrCreateKeyPair();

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
            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در تولید کلید!",
                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

            toast.OooOO0();
            return;
        }

        String request = "<request>\n" +
                "\t<application>7</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>CUSTOMER_CODE</customercode>\n" +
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
        // Overwrites whatever request startActivation stored, so openSmsVerify forwards this one.
        activationRequest = request;
        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.",
                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

            toast.OooOO0();
            return;
        }
        try {
            sendActivationXml("https://activation.example/api/activation/xmlrequest", request);
        } catch (UnsupportedEncodingException e) {
            progressDialog.cancel();
            e.printStackTrace();
        }
    }

    /**
     * Disables the view and re-enables it 500 ms later through its message queue, so a quick
     * second tap is ignored.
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
     * Returns false only on the call that opens a new permission dialog. It returns true when the
     * permission is not required, is already granted, or Settings.canDrawOverlays reports true; in
     * that last case any leftover dialog is dismissed.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermissionHelper.isRequired()) {
            if (!OverlayPermissionHelper.hasPermission(this)) {
                if (!Settings.canDrawOverlays(this)) {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        // The OK button opens the settings screen through OverlayPermissionHelper,
                        // and the cancel button only dismisses.
                        permissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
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
                } else {
                    if (permissionDialog != null) permissionDialog.dismiss();
                }
            }
        }
        return true;
    }

    /**
     * POSTs requestData as the form field requestdata through the shared Volley queue. When the
     * response code reads "success", the text inside link is stored with AppPreferences.putString.
     * Network errors are ignored.
     */
    public void requestHelpLink(String request, final String requestData) throws UnsupportedEncodingException {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // The marker holds literal backslashes before its quotes, so it matches a code
                    // element written with escaped quotes, for example <code
                    // id=\"0\">success</code>.
                    String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (code != null) {
                        if (code.equals("success")) {
                            String linkResponse = XmlUtils.extractBetween(response, "<link>", "</link>");
                            AppPreferences.putString(getApplicationContext(), linkResponse);

                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // Volley calls getParams when it builds the POST body, so requestdata is sent
        // form-encoded.
        StringRequest request2 = new StringRequest(Request.Method.POST, request, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);
                return params;
            }

        };
        RequestSingleton.getInstance(this).addToRequestQueue(request2);
    }

    /**
     * Passes the license, email, customer code, URL and the last activation XML as Serializable
     * bundle extras, then cancels the progress dialog and closes this activity.
     */
    private void openSmsVerify(String licenseRequest, String email, String customerCode, String url) {
        Intent smsVerifyIntent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();


        bundle.putSerializable("license", licenseRequest);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationRequest);

        smsVerifyIntent.putExtras(bundle);
        startActivity(smsVerifyIntent);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        finish();
    }

    /**
     * Volley delivers both callbacks on the main thread, so they can touch dialogs directly, and
     * each callback first cancels the progress dialog.
     */
    public void sendActivationXml(final String request, final String requestData) throws UnsupportedEncodingException {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                try {
                    String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    // Success requires the code element with id 0 to read exactly "success";
                    // anything else, including a missing element, goes to the error branch.
                    if (code != null && code.equals("success")) {
                        String activeKey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");

                        String licenseRequest = XmlUtils.extractBetween(response, "<license>", "</license>");

                        // An active key that fails verification against the current sysinfo only
                        // shows an error toast: nothing is saved, and the user stays on the form.
                        if (!verifyActiveKey(activeKey)) {

                            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است",
                                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);

                            toast.OooOO0();
                        } else {
                            // The whole response is saved, and buildSysInfo later extracts a
                            // sysinfo element from what StorageHelper.getAppLicense returns.
                            StorageHelper.saveAppLicense(response, ActivationActivity.this);

                            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد",
                                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull);

                            toast.OooOO0();
                            // The literal "CUSTOMER_CODE" goes in as the customer code, and the
                            // request URL as url.
                            openSmsVerify(licenseRequest, "", "CUSTOMER_CODE", request);

                        }

                    } else {

                        // Example: a response holding <code id=\"12\">fail</code> yields
                        // id=\"12\">fail. Removing the backslashes and quotes and turning > into a
                        // space gives id=12 fail for the toast and the dialog. With no code
                        // element, replaceAll on null throws and the catch shows the generic
                        // toast.
                        String codeResponse = XmlUtils.extractBetween(response, "<code ", "</code>");

                        // The regex \\ matches one literal backslash.
                        codeResponse = codeResponse.replaceAll("\\\\", "");
                        codeResponse = codeResponse.replaceAll("\"", "");
                        // \Q and \E quote > so the regex treats it literally.
                        codeResponse = codeResponse.replaceAll("\\Q>\\E", " ");
                        StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" +
                                        "\r\n" + codeResponse,
                                Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                        toast.OooOO0();

                        ErrorDialog dialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", codeResponse, "متوجه شدم");
                        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                preventTwoClick(v);
                                dialog.dismiss();
                            }

                        });
                        dialog.show();

                    }


                } catch (Exception ex) {
                    // Also reached when verifyActiveKey throws one of its checked exceptions.
                    StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                    toast.OooOO0();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();

                // error.getMessage() can be null, in which case the toast ends with the text null.
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز" +
                                "\r\n" + error.getMessage(),
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
            }
        };

        StringRequest request2 = new StringRequest(Request.Method.POST, request, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);

                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(request2);
    }


    /**
     * Returns the cached sysInfo when it is set. Otherwise it reads the sysinfo element from the
     * stored license, caching even a null result, and returns it if found. Failing that, it makes
     * sure guid is set and returns an encoded digest of guid's UTF-16LE bytes without caching it;
     * loadSysInfo does the caching.
     */
    private String buildSysInfo() throws NoSuchAlgorithmException {
        String result = sysInfo;
        if (result == null) {

            String sysInfo = XmlUtils.extractBetween(StorageHelper.getAppLicense(this),
                    "<sysinfo>", "</sysinfo>");
            this.sysInfo = sysInfo;
            if (sysInfo != null) {
                return sysInfo;
            }
            if (guid == null || guid.equals("")) {
                guid = UUID.randomUUID().toString();
            }

            // Derived from the GUID when no stored license holds a sysinfo value
            result = CryptoUtils.encode(CryptoUtils.digest(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));


        }
        return result;
    }

    /**
     * Hands the key's standard encoded form, X.509 SubjectPublicKeyInfo for an RSA key, to
     * CryptoUtils.encode.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return CryptoUtils.encode(publicKey.getEncoded());
    }

    /**
     * Looks up alias RSA_MASTER in the AndroidKeyStore and returns its public key, or generates a
     * new RSA pair under that alias when the alias is absent. Any exception is caught and yields
     * null, so the declared checked exceptions never escape. The default locale is English
     * throughout, and finally restores it on every exit.
     */
    public PublicKey getOrCreateKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException,
            UnrecoverableEntryException {
        // Previous locale
        Locale previousLocale = Locale.getDefault();
        try {
            setLocale(Locale.ENGLISH);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initialises the AndroidKeyStore provider, which takes no stream or
            // password.
            keyStore.load(null);
            boolean foundKey = false;
            PrivateKey privateKey;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only RSA_MASTER is acted on; every other alias is skipped.
                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        // Alias exists but holds no private key: no new key is generated
                        foundKey = true;
                        continue;
                    }
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    // Also assigns the publicKey field, so the field and the return value match.
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();

                    KeyPair keyPair = new KeyPair(publicKey, privateKey);
                    return publicKey;
                }
            }
            // Create new key if needed
            if (!foundKey) {
                // Reached only when RSA_MASTER was not found at all.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                // The spec asks for a 1024-bit RSA key whose self-signed certificate has subject
                // CN=RSA_MASTER, serial 1337, and validity from now until one year later.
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
                return keyPair.getPublic();
            }

            // Reached only when RSA_MASTER exists without a private key entry.
            return null;
        } catch (Exception e) {
            setLocale(previousLocale);
            e.toString();
            return null;
        } finally {
            // Return to old locale
            setLocale(previousLocale);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == REQUEST_CODE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * Picker callback: it composes selectedDate as day/MM/year, so day 5, month 3 and year 1365
     * give "5/03/1365". It then copies the parts into persianDate, passes that to dateHelper, and
     * moves the keyboard to the mobile field.
     */
    s dateModelListener = new s() {
        @Override
        public void OooO00o(r dateModel) {
            int dayOfMonth = dateModel.OooO();
            int month = dateModel.OooO0o0();
            int year = dateModel.OooO0oO();
            selectedDate = String.valueOf(dayOfMonth) + "/" + ((month < 10) ? String.valueOf("0" + month) : String.valueOf(month)) +
                    "/" + ((year < 10) ? String.valueOf("0" + year) : String.valueOf(year));
            persianDate.OoooO00(dayOfMonth);
            persianDate.Oooo(padTwoDigits(month));
            persianDate.Oooo0oo(padTwoDigits(year));
            dateHelper.OooO0O0(persianDate);
            selectedPersianDate = persianDate.OooOOoo() + "/" + persianDate.OooOOo() + "/" + persianDate.OooOOo0();
            showSoftKeyboard(ActivationActivity.this, txtMobileNo);

        }
    };

    public int padTwoDigits(int number) {

        return (number < 10) ? Integer.parseInt("0" + Integer.toString(number)) : number;
    }

    /**
     * Night mode is forced off before super.onCreate, and the ViewPump font interceptor is
     * installed before setContentView inflates the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        ViewPump.init(ViewPump.builder().addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()
                )).build());
        setContentView(LayoutResources.activity_activation);
        // An instance that is not the task root finishes at once, without running the device
        // checks.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        checkDeviceSecurity();
        // checkDeviceSecurity signals failure only through finish, so isFinishing is what stops
        // the rest of setup.
        if (isFinishing()) return;

        progressDialog = new ProgressDialog(ActivationActivity.this);


        txtMobileNo = findViewById(ViewIds.txtmobileNo);
        // Tapping a nonempty field selects all its text, so typing replaces it.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }

            }
        });
        txtNationalId = findViewById(ViewIds.txtNationalId);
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
        // An activated user is sent on at once. openMainActivity finishes this activity, but this
        // method still continues to the date picker, help-link and hint steps below.
        if (isActivated()) {
            openMainActivity();
        } else {
            versionLabel.setText("Version: 2.9.0-72");

            try {
                // Computes sysinfo early so it is ready when activation starts; failures are only
                // logged.
                loadSysInfo();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(
                        com.google.android.gms.common.e.OooO00o(channelId,
                                channelName, NotificationManager.IMPORTANCE_LOW));
            }

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                }
            }

            try {
                // FirebaseApp is initialised before the messaging call. The completion toast shows
                // msg_subscribed or msg_subscribe_failed according to the task result, using the
                // success style either way.
                FirebaseApp.initializeApp(this.getApplicationContext());
                FirebaseMessaging.OooO0Oo().OooOOO("weather")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String msg = getString(StringResources.msg_subscribed);

                                if (!task.OooOOO()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull);
                                toast.OooOO0();

                            }
                        });

            } catch (Exception ex) {
                ex.toString();
            }
        }

        persianDate = new f();
        dateHelper = new g();
        datePicker = new ir.hamsaa.persiandatepicker.b(this)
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
                .OooO(dateModelListener);
        checkActivation();
        try {
            // Sends the help-link request on every create; its result only updates stored
            // preferences.
            fetchHelpLink();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        AppCompatImageView playHintIcon = (AppCompatImageView) findViewById(ViewIds.ivPlayHint);
        // With auto-play off, the icon starts as volume_off; otherwise it keeps the image from the
        // layout.
        boolean autoPlayHint = AppPreferences.getAutoPlayHint(getApplicationContext());
        if (!autoPlayHint) {
            playHintIcon.setImageResource(DrawableIds.volume_off);
        }
        // Two seconds after creation, if versionLabel is still attached and auto-play is on, the
        // icon is clicked in code to start the hint and then locked for four seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow() && AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    playHintIcon.performClick();
                    DeviceUtils.disableViewFor4000ms(playHintIcon);
                }
            }

        }, 2000);
    }

    private void checkActivation() {
        isActivated();
    }

    /**
     * The last activation XML built by startActivation or sendActivationRequest; openSmsVerify
     * reads it.
     */
    String activationRequest;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both onPause and onDestroy release the hint audio, so leaving the screen stops a playing
        // clip.
        HintAudio.release2();
    }


    @Override
    public void onPause() {
        super.onPause();
        HintAudio.release2();

    }

    /**
     * On the first resume the vendor permission dialog is tried. On every resume the
     * overlay-permission dialog is shown while it is still needed, using the same checks as
     * checkOverlayPermission. Coming back with the permission granted dismisses a leftover dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!miuiPermissionShown) {
            miuiPermissionShown = true;
            requestMiuiPermission();
        }
        if (OverlayPermissionHelper.isRequired()) {
            if (!OverlayPermissionHelper.hasPermission(this)) {

                if (!Settings.canDrawOverlays(this)) {
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        permissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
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
                } else {
                    if (permissionDialog != null) permissionDialog.dismiss();
                }
            }
        }
    }

    /**
     * Called by the validator once the annotation rules pass. Digits are normalised first, then
     * the national ID and the "09" prefix are tested; a failure marks the field and stops before
     * startActivation.
     */
    @Override
    public void onValidationSucceeded() {
        try {
            // The normalised text is written back into the field, so the request later reads the
            // same values checked here.
            txtMobileNo.setText(DeviceUtils.normalizeDigits(txtMobileNo.getText().toString()));
            txtNationalId.setText(DeviceUtils.normalizeDigits(txtNationalId.getText().toString()));

            if (!UserDataFragment.isValidNationalId(txtNationalId.getText().toString())) {
                txtNationalId.setError("فیلد کد ملی نامعتبر است!");
                return;
            }
            // For example, "09123456789" passes, while "08123456789" has the right length but
            // fails here.
            if (!txtMobileNo.getText().toString().startsWith("09")) {
                txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
                return;
            }

            startActivation();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each error is shown on its EditText when the view is one, and as a toast otherwise.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
            }
        }
    }

    /**
     * Builds a gethelplink request and hands it to requestHelpLink; every exception is logged, so
     * the declared checked exceptions are never thrown out.
     */
    public void fetchHelpLink() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            try {
                String requesAppUrlString = "<request>\n" +
                        "\t<application>7</application>\n" +
                        "\t<action>gethelplink</action>\n" +
                        "\t<customercode>0</customercode>\n" +
                        "\t<body>\n" +
                        "\t\t<id>5010</id>\n" +
                        "\t</body>\n" +
                        "</request>";

                requestHelpLink("https://activation.example/api/activation/xmlrequest", requesAppUrlString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Button handler: it refuses to validate without a connection and otherwise runs Saripaar,
     * which answers through onValidationSucceeded or onValidationFailed.
     */
    public void validateForm(View view) {
        Boolean result = isNetworkAvailable();
        if (!result) {
            StyleableToast toast = StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            return;
        }
        validator.validate();
    }

    /**
     * True only when an active network exists and reports itself both available and connected; any
     * exception leaves the result false.
     */
    public boolean isNetworkAvailable() {
        boolean available = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {
                available = true;
            }

        } catch (Exception e) {
            e.getMessage();
        }


        return available;
    }

}
