/*
 * Drives device activation: onCreate turns away a non-root task or a device flagged by emulator
 * and root checks, then sends an already activated user to MKeyoneActivity, or else sets up the
 * form, notifications, the date picker, a help-link fetch and a delayed audio hint. A submit goes
 * validateForm, then the Saripaar Validator, then onValidationSucceeded, then startActivation.
 * That path checks overlay permission, the Firebase token and the keystore key pair, builds an XML
 * request and posts it with Volley. The response handler checks the returned activekey's signature
 * against sysinfo, saves the license and opens SMSVerifyActivity. The fields sysinfo, deviceGuid,
 * publicKey and activationRequestXml are filled by earlier steps and read by later ones, so the
 * steps must run in this order.
 */
package ir.melratra.special.dastine.activities;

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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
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

import deviceinfo.DeviceInfo;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;

import app.model.DateModel;
import app.model.DateModelListener;

import viewpump.ViewPump;

import app.ui.OverlayPermissionHelper;

import calendar.DateConverter;
import calendar.JalaliDate;

import xml.XmlUtils;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

/**
 * As the ValidationListener, this activity receives onValidationSucceeded or onValidationFailed
 * after formValidator.validate() has checked the annotated EditText fields below.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {


    /**
     * min and max are both 10, so only input of exactly 10 characters passes; NotEmpty reports an
     * empty field with its own message.
     */
    @Length(max = 10, message = "کد ملی باید 10 رقم باشد", min = 10)
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;

    /**
     * Exactly 11 characters are required; onValidationSucceeded also requires the text to start
     * with "09".
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 11, message = "شماره تلفن همراه باید 11 رقم باشد", min = 11)
    EditText txtMobileNo;
    TextView versionLabel;
    /**
     * Set by getOrCreateKeyPair and hex-encoded into the publickey element of the activation
     * request.
     */
    PublicKey publicKey;
    DateConverter dateConverter;
    JalaliDate jalaliDate;
    /**
     * Filled by the date listener from jalaliDate after dateConverter.convert has run on it.
     */
    String selectedDateFormatted;
    /**
     * Filled by the date listener with zero-padded month and day, e.g. 1360/03/07.
     */
    String selectedDateRaw;
    ProgressDialog progressDialog;
    ir.hamsaa.persiandatepicker.b datePicker;
    Validator formValidator;
    /**
     * The last request XML that was built; openSmsVerify forwards it as the "activationInfo"
     * extra.
     */
    String activationRequestXml;
    /**
     * Only created by getOrCreateSysinfo, and only when no stored sysinfo exists; it is sent in
     * the GUID element.
     */
    String deviceGuid;
    /**
     * Base64 certificate handed to CryptoUtils.verifySignature to check the activekey returned by
     * the server.
     */
    public String publicCertificate =
            "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    public String licenseKey = "APP_LICENSE";
    /**
     * Serves as both the SharedPreferences file name and the key inside it; isActivated treats the
     * stored value "2" as activated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    /**
     * Cached value for the request's sysinfo element; null means it has not been resolved yet.
     */
    private String sysinfo;
    /**
     * Makes the vendor-specific permission prompt run only on the first onResume of this activity
     * instance.
     */
    boolean miuiPermissionChecked = false;
    /**
     * The only request code that onRequestPermissionsResult inspects.
     */
    private final int permissionRequestCode = 1;
    String tag = "PKI";
    /**
     * Guards the first clip's completion listener so that the second clip is chained at most once
     * per activity instance.
     */
    boolean hintCompleted = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the activity is created with day mode already in effect.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Configures ViewPump with a Calligraphy interceptor: a default font path under assets,
        // and AttrIds.fontPath as the per-view override attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build()))
                .build());

        setContentView(LayoutResources.activity_activation);

        // Only an instance that is the root of its task continues; an instance launched on top of
        // other activities closes at once.
        if (!isTaskRoot())
        {
            finish();
            return;
        }

        // This can call finish() but does not return, so onCreate returns here on a rejected
        // device.
        checkDeviceSafety();
        if (isFinishing()) return;

        // Created before any request can run, because the network callbacks, openMainActivity and
        // openSmsVerify all cancel it.
        progressDialog = new ProgressDialog(ActivationActivity.this);
        txtMobileNo = findViewById(ViewIds.txtmobileNo);

        // Tapping a non-empty field selects all of its text, so the next keystrokes replace the
        // old value.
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

        // Validator(this) reads the Saripaar annotations on this activity's fields; the listener
        // must be in place before validateForm calls validate().
        formValidator = new Validator(this);
        formValidator.setValidationListener(this);

        versionLabel = findViewById(ViewIds.lblVersion);
        // An activation stored earlier skips the form: openMainActivity starts MKeyoneActivity and
        // finishes this screen.
        if (isActivated()) {
            openMainActivity();
        } else {
            versionLabel.setText("Version: 2.9.0-72");
            // Resolves sysinfo early. A failure is only printed, and startActivation calls
            // initSysinfo again.
            try {
                initSysinfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Notification channels exist only from API 26 (O); on older versions this block is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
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
            // Any exception from Firebase setup is swallowed so that the activation screen still
            // loads; the completion toast shows the subscribed or failed string depending on
            // task.isSuccessful().
            try {
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging.getInstance()
                        .subscribeToTopic("weather")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                            }

                        });

            } catch (Exception e) {
                e.toString();
            }
        }
        // These two objects are shared with the date listener below, which reads jalaliDate again
        // after convert has run on it.
        jalaliDate = new JalaliDate();
        dateConverter = new DateConverter();
        datePicker = new ir.hamsaa.persiandatepicker.b(ActivationActivity.this)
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
                    // Runs when the user confirms a date; it fills both date fields and then moves
                    // input to the mobile field.
                    @Override
                    public void onDateReady(DateModel dateModel) {
                        int year = dateModel.getYear();
                        int month = dateModel.getMonth();
                        int day = dateModel.getDay();

                        // Ternaries pad single digits only: year 1360, month 3, day 7 gives
                        // "1360/03/07", while month 11 stays "11".
                        selectedDateRaw = String.valueOf(year)
                                + "/"
                                + String.valueOf((month < 10) ? "0" + String.valueOf(month) : month)
                                + "/"
                                + String.valueOf((day < 10) ? "0" + String.valueOf(day) : day);

                        jalaliDate.setYear(year);
                        // normalizeDatePart returns the same number for every input, so month and
                        // day reach jalaliDate unchanged.
                        jalaliDate.setMonth(normalizeDatePart(month));
                        jalaliDate.setDay(normalizeDatePart(day));
                        // selectedDateFormatted is built from jalaliDate after this call, so it
                        // holds whatever values convert leaves in the object.
                        dateConverter.convert(jalaliDate);
                        selectedDateFormatted = String.valueOf(jalaliDate.getYear())
                                + "/"
                                + String.valueOf(jalaliDate.getMonth())
                                + "/"
                                + String.valueOf(jalaliDate.getDay());


                        // Focuses the mobile field and opens the keyboard after a short delay, so
                        // entry can continue without another tap.
                        ActivationActivity.showKeyboardFor(ActivationActivity.this, txtMobileNo);
                    }
                });
        checkActivationState();
        // Posts a separate gethelplink request; a success response stores the returned link
        // through AppPreferences.
        fetchHelpLink();

        AppCompatImageView hintButton = findViewById(ViewIds.ivPlayHint);
        // The icon starts as volume_off when auto-play is disabled; playOrStopHint switches both
        // the icon and the preference.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            hintButton.setImageResource(DrawableIds.volume_off);

        // After 2000 ms, and only if versionLabel is still attached, which means this screen is
        // still shown, an enabled auto-play simulates a tap on the hint button.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run() {
                if (versionLabel.isAttachedToWindow()) {
                    boolean autoPlayHint = AppPreferences.getAutoPlayHint(getApplicationContext());
                    if (autoPlayHint)
                    {
                        hintButton.performClick();
                        // Disabling the button for 4000 ms keeps an immediate user tap from
                        // toggling the hint back off.
                        DeviceUtils.disableViewFor4000ms(hintButton);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Cancels the progress dialog and finishes, so Back from MKeyoneActivity does not return to
     * activation.
     */
    private void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(),
                MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player on destroy as well as on pause, so hint audio never outlives
        // the screen.
        HintPlayer.release();
    }

    /**
     * The MediaPlayer argument is ignored; the method has this shape to match the callback that
     * playOrStopHint passes to HintPlayer.startPlayback, and it starts HintPlayer's shared player.
     */
    private static void startHintPlayer(MediaPlayer mediaPlayer) {
        MediaPlayer player = HintPlayer.getMediaPlayer();
        player.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground stops and releases the hint audio.
        HintPlayer.release();
    }

    /**
     * Changes both the JVM default locale and the application resources' configuration.
     * getOrCreateKeyPair switches to English here and restores the earlier default on each of its
     * exits.
     */
    private void setAppLocale(Locale desiredLocale) {
        Locale.setDefault(desiredLocale);
        Resources res = getApplicationContext().getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = desiredLocale;
        res.updateConfiguration(conf, displayMetrics);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only permissionRequestCode results are examined; any other code falls through the
        // switch.
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }

    /**
     * Any single heuristic flags the device. A flagged device gets an error toast and finish(). An
     * exception while probing is treated the same way, with a hard-coded message.
     */
    private void checkDeviceSafety() {
        try {

            DeviceInfo deviceInfo = new DeviceInfo(this.getApplicationContext());

            boolean error = false;

            String radioVersion = Build.getRadioVersion();

            boolean containsVbox = Build.PRODUCT.contains("vbox");

            boolean endsWithTestKeys = Build.FINGERPRINT.endsWith("test-keys");

            // Lowercased before matching, so "Intel" and "VBOX" are caught as well.
            boolean containHardware = Build.HARDWARE.toLowerCase().contains("intel")
                    || Build.HARDWARE.toLowerCase().contains("vbox");

            boolean isGenyMotion = Build.MANUFACTURER.equals("Genymotion");


            // The test-keys fingerprint counts only together with that manufacturer string; each
            // of the other conditions is enough on its own.
            if (deviceInfo.isEmulator()
                    || RootDetector.isRooted(this)
                    || (radioVersion == null || radioVersion.isEmpty()
                    || radioVersion.equals("1.0.0.0"))
                    || containHardware
                    || (endsWithTestKeys && isGenyMotion)
                    || containsVbox
                    || DeviceChecks.isCompromised())
                error = true;

            if (error) {
                StyleableToast.makeText(this,
                        getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            StyleableToast.makeText(this,
                    "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            finish();
        }
    }

    /**
     * Stores the result of getOrCreateSysinfo; this is the step that caches a GUID-derived value
     * in the field.
     */
    private void initSysinfo() throws NoSuchAlgorithmException {
        sysinfo = getOrCreateSysinfo();
    }

    /**
     * Shown when no Firebase token is available. The continue button still submits, through
     * submitActivationRequest, and then closes the dialog.
     */
    private void showGoogleTokenError() {
        ErrorDialog errorDialog =
                new ErrorDialog(ActivationActivity.this,
                        "توجه"
                        , getResources().getString(StringResources.google_token_error),
                        "متوجه شدم");

        errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button for 500 ms so that a double tap cannot send two requests.
                preventTwoClick(view);
                submitActivationRequest();
                errorDialog.dismiss();
            }
        });

        errorDialog.show();
    }

    /**
     * Focus is requested at once. showSoftInput is posted 200 ms later, giving the focus change
     * time to settle before the input method is asked to open.
     */
    public static void showKeyboardFor(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final InputMethodManager keyboard = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * An empty sysinfo fails without any crypto work. Otherwise CryptoUtils.verifySignature checks
     * activeKey against sysinfo using the embedded certificate. The declared exceptions propagate
     * to the response handler's catch, which shows a generic error toast.
     */
    private boolean verifyActivationKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String sysinfoValue = getOrCreateSysinfo();
        if (sysinfoValue.equals(""))
            return false;
        boolean result =
                CryptoUtils.verifySignature(activeKey, sysinfoValue, publicCertificate);
        return result;
    }

    /**
     * Kept so that a second prompt is not built while the first one is still showing.
     */
    SuccessDialog miuiPermissionDialog = null;

    private void requestMiuiPermission() {
        try {
            // Locale.ROOT keeps the lowercasing independent of the device language, so locale case
            // rules such as dotless i cannot break the comparison.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {

                if ((miuiPermissionDialog == null) ||
                        !miuiPermissionDialog.isShowing()) {

                    // The explicit component opens the vendor's permission editor for this
                    // package, named by the "extra_pkgname" extra.
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");

                    intent.putExtra("extra_pkgname", getPackageName());

                    miuiPermissionDialog =
                            new SuccessDialog(this,
                                    "درخواست اجازه دسترسی",
                                    "ل" +
                                            "طفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:" + "\n" + " " + "\n" + "- Display pop-up windows while running in the background" + "\n" + "- Display popup window",
                                    "باز کردن تنظیمات");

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
     * Passes the values as Serializable extras under fixed keys, along with activationRequestXml.
     * It then cancels the progress dialog and finishes, so Back does not reopen the form.
     */
    private void openSmsVerify(String license, String email, String customerCode,
                               String url) {
        Intent intent = new Intent(getApplicationContext(),
                SMSVerifyActivity.class);

        Bundle extras = new Bundle();
        extras.putSerializable("license", license);
        extras.putSerializable("email", email);
        extras.putSerializable("customerCode", customerCode);
        extras.putSerializable("url", url);
        extras.putSerializable("activationInfo", activationRequestXml);

        intent.putExtras(extras);
        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    /**
     * Repeats startActivation from the key-pair step onward; it is reached only from the
     * token-error dialog.
     */
    private void submitActivationRequest() {
        publicKey = getOrCreateKeyPair();
        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }
        // Values are joined in as plain text. The googletoken element receives the text "null",
        // because Java string concatenation turns a null reference into "null".
        String requestXml = "<request>\n" +
                "\t<application>7</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>YOUR_CUSTOMER_CODE</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>" + sysinfo + "</sysinfo>\n" +
                "\t\t<googletoken>" + null + "</googletoken>\n" +
                "\t\t<GUID>" + deviceGuid + "</GUID>\n" +
                "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";
        // Saved before the sysinfo check, so the field always holds the last request built.
        activationRequestXml = requestXml;
        // An empty or null sysinfo stops the request, with a message asking for the requested
        // permissions.
        if (sysinfo == null || sysinfo.isEmpty())
        {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }

        String requestUrl =
                "https://activation.example/api/activation/xmlrequest";

        sendActivationRequest(requestUrl, requestXml);
    }

    /**
     * Returns the cached field if it is set. Otherwise it returns the sysinfo from the stored
     * license body and caches it. Failing that, it creates deviceGuid if needed and returns the
     * hex of the GUID's UTF-16LE bytes, without caching; a 36-character GUID gives 72 bytes, e.g.
     * '4' becomes 0x34 0x00.
     */
    private String getOrCreateSysinfo() throws NoSuchAlgorithmException {
        String result = sysinfo;
        if (result == null) {
            sysinfo = StorageHelper.getLicenseBody(this).getSysinfo();
            if (sysinfo != null)
                return sysinfo;
            if (deviceGuid == null || deviceGuid.equals(""))
                deviceGuid = UUID.randomUUID().toString();

            // copyRange from 0 to the full length covers the whole array; the second getBytes call
            // is used only for that length.
            result = CryptoUtils.toHex(CryptoUtils.copyRange(deviceGuid.getBytes(StandardCharsets.UTF_16LE), 0, deviceGuid.getBytes(StandardCharsets.UTF_16LE).length));
        }
        return result;
    }

    /**
     * getEncoded yields the key's standard encoded form, X.509 SubjectPublicKeyInfo for an RSA
     * public key, which CryptoUtils.toHex turns into text for the request.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        byte[] publicKeyBytes = publicKey.getEncoded();
        String publicKeyHex = CryptoUtils.toHex(publicKeyBytes);
        return publicKeyHex;
    }

    private void checkActivationState() {
        isActivated();
    }

    /**
     * Re-enables the view after 500 ms. The Runnable is posted on the view itself, so it does not
     * run if the view is never attached.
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
     * Each step must succeed before the next one runs. A failure cancels the progress dialog and
     * returns, and any exception ends in one generic error toast.
     */
    public void startActivation() {
        try {

            // When overlay permission is missing, the dialog is shown and activation stops; the
            // user must submit again after granting it.
            if (!checkOverlayPermission())
                return;



            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();

            // Runs again here in case the call in onCreate failed.
            initSysinfo();

            // A null or empty token does not end the flow: the user is offered
            // showGoogleTokenError, which submits without a token.
            String googleToken = FirebaseInstanceId.getInstance().getToken();
            if (googleToken == null || googleToken.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!",
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).show();
                showGoogleTokenError();
                return;
            }
            else
            {
                String msg = "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!";
                StyleableToast.makeText(this, msg,
                        Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
            }

            // Reuses the RSA_MASTER key if it exists, otherwise generates it; null covers both a
            // keystore failure and an alias of the wrong entry type.
            publicKey = getOrCreateKeyPair();
            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                return;
            }
            String requestXml = "<request>\n" +
                    "\t<application>7</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>YOUR_CUSTOMER_CODE</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysinfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + googleToken + "</googletoken>\n" +
                    "\t\t<GUID>" + deviceGuid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                    "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";
            activationRequestXml = requestXml;
            // Same empty-sysinfo guard as in submitActivationRequest.
            if (sysinfo == null || sysinfo.isEmpty())
            {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                return;
            }

            String requestUrl =
                    "https://activation.example/api/activation/xmlrequest";

            sendActivationRequest(requestUrl, requestXml);
        }
        catch(Exception e)
        {
            progressDialog.cancel();
            StyleableToast.makeText(this,
                    "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * True only when an active network exists that is both available and connected; any exception
     * yields false.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected());
        } catch (Exception e) {
            e.getMessage();
            return result;
        }
    }

    /**
     * A missing value makes getString return null, and the NullPointerException that follows is
     * caught, giving false. Only the exact string "2" counts as activated.
     */
    public boolean isActivated() {
        boolean result = false;
        try {
            SharedPreferences shared = getSharedPreferences(userActivatedKey, MODE_PRIVATE);
            String status = (shared.getString(userActivatedKey, null));

            result = status.equals("2");
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * For values under 10 it prepends "0" and parses the result back, so 7 becomes "07" and then 7
     * again; values of 10 and above are returned unchanged.
     */
    public int normalizeDatePart(int datePart) {
        int result = datePart;
        if (datePart < 10) {
            String strDatePart = "0" + Integer.toString(datePart);
            result = Integer.parseInt(strDatePart);
        }
        return result;
    }

    /**
     * Runs the keystore work under Locale.ENGLISH and restores the previous default locale on
     * every return and on the exception path. An existing RSA_MASTER private-key entry is reused;
     * an absent alias leads to generation; a wrong entry type, or any exception, returns null.
     */
    public PublicKey getOrCreateKeyPair() {
        Locale prelocale = Locale.getDefault();
        try {
            setAppLocale(Locale.ENGLISH);
            PrivateKey privateKey = null;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before its aliases or entries
            // can be read.
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            boolean shouldCreateNew = false;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.equals("RSA_MASTER")) {
                    // AndroidKeyStore entries take no protection parameter, hence the null.
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    // An RSA_MASTER alias that is not a private-key entry marks shouldCreateNew,
                    // and the loop goes on to the next alias.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        shouldCreateNew = true;
                        continue;
                    }
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    // Also assigns the publicKey field, so the cached field matches the returned
                    // key.
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate()
                            .getPublicKey();

                    KeyPair pair =
                            new java.security.KeyPair(publicKey, privateKey);

                    setAppLocale(prelocale);
                    return publicKey;
                }
            }
            // Generation happens only when no RSA_MASTER alias was found at all; the wrong-type
            // case reaches the null return at the end.
            if (shouldCreateNew == false) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");

                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();

                // One year of validity
                endDate.add(Calendar.YEAR, 1);

                // Builds a 1024-bit RSA key with a self-signed certificate, CN=RSA_MASTER with
                // serial 1337, valid from now until one year later.
                KeyPairGeneratorSpec spec =
                        new KeyPairGeneratorSpec.Builder(
                                this.getApplicationContext())
                                .setAlias("RSA_MASTER")
                                .setKeySize(1024)
                                .setSubject(new X500Principal("CN=RSA_MASTER"))
                                .setSerialNumber(BigInteger.valueOf(1337))
                                .setStartDate(startDate.getTime())
                                .setEndDate(endDate.getTime())
                                .build();

                kpg.initialize(spec);
                KeyPair pair = kpg.generateKeyPair();

                setAppLocale(prelocale);
                privateKey = pair.getPrivate();
                return pair.getPublic();
            }
            setAppLocale(prelocale);
        } catch (Exception e) {
            setAppLocale(prelocale);
            e.toString();
        }

        return null;
    }


    /**
     * Shared by checkOverlayPermission and onResume so that only one overlay dialog exists at a
     * time.
     */
    SuccessTwoButtonDialog overlayPermissionDialog;

    /**
     * Returns false only when it has just shown a new permission dialog. When the permission is
     * granted, any open dialog is dismissed and the method returns true.
     */
    public boolean checkOverlayPermission() {

        if (OverlayPermissionHelper.isOverlayRequired()) {
            if (!OverlayPermissionHelper.canDrawOverlays(this)) {
                if (!Settings.canDrawOverlays(this)) {

                    if (overlayPermissionDialog == null ||
                            !overlayPermissionDialog.isShowing()) {
                        overlayPermissionDialog =
                                new SuccessTwoButtonDialog(this,
                                        "درخواست اجازه دسترسی",
                                        "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                                        "انصراف",
                                        "باز کردن تنظیمات");
                        // The OK button opens the overlay settings through OverlayPermissionHelper
                        // and closes the dialog; Cancel only closes it.
                        overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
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
                else
                {
                    if(overlayPermissionDialog != null)
                        overlayPermissionDialog.dismiss();
                }
            }
        }
        return true;
    }

    /**
     * Method 1 is POST in Volley's Request.Method. The XML goes in the form parameter
     * "requestdata", and errors are ignored.
     */
    public void requestHelpLink(String url, String requestXml) {
        StringRequest helpRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // The Java literal produces <code id=\"0\"> with backslashes, so it
                            // matches a response whose quotes arrive escaped.
                            String code = XmlUtils.extractBetween(response,
                                    "<code id=\\\"0\\\">",
                                    "</code>");
                            if (code != null && code.equals("success")) {
                                String link = XmlUtils.extractBetween(response, "<link>", "</link>");

                                // Stored only on a success code; a failure leaves any earlier link
                                // in place.
                                AppPreferences.putString(getApplicationContext(), link);
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //do nothing
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestXml);
                return params;
            }
        };

        RequestSingleton.getInstance(this).
                addToRequestQueue(helpRequest);

    }




    /**
     * Posts requestXml as the "requestdata" form parameter to requestUrl. A success code with a
     * verified activekey saves the response and moves on to SMS verification; anything else ends
     * in an error toast, plus a dialog when the code is not success.
     */
    public void sendActivationRequest(String requestUrl, String requestXml) {
        StringRequest activationRequest = new StringRequest(1, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cancelled first, so the spinner closes whatever the outcome.
                        progressDialog.cancel();
                        try {

                            String code =
                                    XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null && code.equals("success")) {
                                String activekey =
                                        XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String license =
                                        XmlUtils.extractBetween(response, "<license>", "</license>");
                                // Only a key that verifies against this device's sysinfo leads to
                                // saving the license.
                                boolean result = verifyActivationKey(activekey);
                                if (result) {
                                    // The whole response text is saved, not just the license
                                    // element.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.makeText(ActivationActivity.this,
                                            "مجوز با موفقیت تایید شد",
                                            Toast.LENGTH_LONG,
                                            StyleResources.myToast_Is_Successfull).show();

                                    openSmsVerify(license, "", "YOUR_CUSTOMER_CODE", requestUrl);
                                } else {
                                    StyleableToast.makeText(ActivationActivity.this,
                                            "کد مشتری نامعتبر است",
                                            Toast.LENGTH_LONG,
                                            StyleResources.myToast_Is_Error).show();
                                }
                            } else {
                                // A null here causes a NullPointerException in replaceAll, which
                                // ends in the generic toast.
                                String msg = XmlUtils.extractBetween(response,
                                        "<code ",
                                        "</code>");

                                // The regex \\ removes single backslashes. Traced:
                                // id=\"12\">Invalid becomes id="12">Invalid, then id=12>Invalid
                                // after the quotes go, then id=12 Invalid.
                                msg = msg.replaceAll("\\\\", "");
                                msg = msg.replaceAll("\"", "");
                                msg = msg.replaceAll(">", " ");

                                StyleableToast.makeText(ActivationActivity.this,
                                        "خطا در فرایند بررسی مجوز" +
                                                "\r\n" + msg,
                                        Toast.LENGTH_LONG,
                                        StyleResources.myToast_Is_Error).show();
                                ErrorDialog errorDialog =
                                        new ErrorDialog(ActivationActivity.this,
                                                "پایان فرایند", msg,
                         "متوجه شدم");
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

                            StyleableToast.makeText(ActivationActivity.this,
                                    "خطا در فرایند بررسی مجوز",
                                    Toast.LENGTH_LONG,
                                    StyleResources.myToast_Is_Error).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a network or HTTP failure; the toast adds VolleyError's message.
                progressDialog.cancel();

                StyleableToast.makeText(ActivationActivity.this,
                        "خطا در فرایند بررسی مجوز" +
                                "\r\n" + error.getMessage(),
                        Toast.LENGTH_LONG,
                        StyleResources.myToast_Is_Error).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestXml);
                return params;
            }
        };

        RequestSingleton.getInstance(this).
                addToRequestQueue(activationRequest);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // An EditText shows its message inline; any other view type falls back to a toast.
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
        // Digits are converted and written back before the checks, so both the checks and the
        // request read the converted text.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));


        // UserDataFragment.isValidNationalCode checks the 10-character value that already passed
        // the length annotation.
        if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())) {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        // With the length already fixed at 11, "09123456789" passes and "19123456789" fails.
        if (!txtMobileNo.getText().toString().startsWith("09")) {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }
        startActivation();
    }

    /**
     * A fixed request for help item 5010 with customercode 0, sent to the same endpoint as
     * activation; exceptions are only printed.
     */
    public void fetchHelpLink() {
        try {

            String requestXml =
                    "<request>\n" +
                            "\t<application>7</application>\n" +
                            "\t<action>gethelplink</action>\n" +
                            "\t<customercode>0</customercode>\n" +
                            "\t<body>\n" +
                            "\t\t<id>5010</id>\n" +
                            "\t</body>\n" +
                            "</request>";

            String requestUrl =
                    "https://activation.example/api/activation/xmlrequest";
            requestHelpLink(requestUrl, requestXml);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops playback if a clip is playing, turns the icon off and clears auto-play. Otherwise it
     * starts m0.mpeg, whose completion chains m1.mpeg once and then sets auto-play to true.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView hintButton = (AppCompatImageView) view;
        MediaPlayer player = HintPlayer.getMediaPlayer();

        if (player.isPlaying()) {
            HintPlayer.stopPlayback();
            hintButton.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(),Boolean.FALSE);
        }
        else {
            HintPlayer.startPlayback(getApplicationContext(),
                    "m0.mpeg",
                    ActivationActivity::startHintPlayer,

                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // hintCompleted stays true for the rest of this activity instance, so
                            // later completions do not chain m1.mpeg again.
                            if(hintCompleted)
                                return;
                            hintCompleted=true;

                            HintPlayer.stopPlayback();
                            HintPlayer.playHint(getApplicationContext(),
                                    "m1.mpeg",
                                    new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    MediaPlayer player = HintPlayer.getMediaPlayer();
                                    player.start();

                                }
                            });

                            // Auto-play is re-enabled only after the first clip has finished.
                            AppPreferences.setAutoPlayHint(getApplicationContext(),Boolean.TRUE);

                            return;
                        }
                    });
            // The icon switches to volume_high as soon as playback is requested, without waiting
            // for preparation.
            hintButton.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Network availability is checked before validation, so an offline device never reaches the
     * Validator callbacks.
     */
    public void validateForm(View view) {

        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                    Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            return;
        }
        formValidator.validate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The vendor permission prompt is attempted on the first resume only.
        if (!miuiPermissionChecked) {

        miuiPermissionChecked=true;
        requestMiuiPermission();
        }

            // Rechecked on every resume, so returning from settings with the permission granted
            // dismisses an open dialog, and a denial brings the prompt back.
            if(OverlayPermissionHelper.isOverlayRequired()) {
                if (!OverlayPermissionHelper.canDrawOverlays(this)) {
                    if (!Settings.canDrawOverlays(this)) {

                        if (overlayPermissionDialog == null ||
                                !overlayPermissionDialog.isShowing()) {
                            overlayPermissionDialog =
                                    new SuccessTwoButtonDialog(ActivationActivity.this,
                                            "درخواست اجازه دسترسی",
                                            "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                                            "انصراف",
                                            "باز کردن تنظیمات");
                            overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DeviceUtils.disableViewFor500ms(view);
                                    OverlayPermissionHelper.requestOverlayPermission(ActivationActivity.this);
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

                    } else {
                        if(overlayPermissionDialog != null)
                        overlayPermissionDialog.dismiss();
                    }
                }
            }


    }


}
