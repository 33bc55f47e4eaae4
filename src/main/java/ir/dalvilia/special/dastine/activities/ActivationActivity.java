/*
 * Runs the first-run activation screen: it finishes at once on devices that fail root, emulator
 * and build checks, and goes straight to MKeyoneActivity when a stored flag says the app is
 * already activated. Otherwise the user enters a mobile number and a national ID, which pass
 * Saripaar annotation checks and then the extra checks in onValidationSucceeded before
 * startActivation runs. startActivation gathers a device value (sysInfo, cached in a field by
 * getSysInfo), a Firebase token and an Android Keystore RSA public key, puts them into an XML
 * request and posts it with Volley. A success reply is accepted only if its activekey verifies
 * against the embedded certificate; the reply is then saved and SMSVerifyActivity opens. Around
 * that flow the screen fetches a help link, plays voice hints through HintPlayer, and asks for
 * overlay and vendor-specific permissions on resume.
 */
package ir.dalvilia.special.dastine.activities;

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
import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.SMSVerifyActivity;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceChecks;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;

import app.ui.OverlayPermissionHelper;
import app.model.DateModel;
import app.model.DateModelListener;
import app.dialogs.SuccessTwoButtonDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;

import security.RootDetector;
import device.DeviceInfo;
import xml.XmlUtils;
import calendar.JalaliDate;
import calendar.DateConverter;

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

import taldabex.RequestSingleton;

/**
 * Implements Validator.ValidationListener, so validator.validate() in validateForm calls back into
 * onValidationSucceeded or onValidationFailed on this same instance.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Device identity value sent in the activation XML and later used as the signed message in
     * verifyActiveKey. It is filled lazily by getSysInfo and kept, so both steps see the same
     * value within one activity instance.
     */
    private String sysInfo;

    /**
     * Saripaar rejects an empty field and any text whose length is not exactly 11 characters,
     * showing the given message on the field through onValidationFailed.
     */
    @NotEmpty(message = "\u0641\u06cc\u0644\u062f \u0627\u062c\u0628\u0627\u0631\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f")
    @Length(min = 11, max = 11, message = "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u0628\u0627\u06cc\u062f 11 \u0631\u0642\u0645 \u0628\u0627\u0634\u062f")
    EditText txtMobileNo;
    /**
     * Same Saripaar checks as the mobile field, with an exact length of 10 characters; the
     * checksum-style check runs later in onValidationSucceeded.
     */
    @NotEmpty(message = "\u0641\u06cc\u0644\u062f \u0627\u062c\u0628\u0627\u0631\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f")
    @Length(min = 10, max = 10, message = "\u06a9\u062f \u0645\u0644\u06cc \u0628\u0627\u06cc\u062f 10 \u0631\u0642\u0645 \u0628\u0627\u0634\u062f")
    EditText txtNationalId;

    Validator validator;

    DateConverter dateProcessor;


    JalaliDate persianDate;

    String selectedDateText;
    /**
     * Stays null until getSysInfo needs to derive sysInfo. A random UUID is then generated once
     * and kept, so later calls and the GUID element of the request use the same value.
     */
    String deviceGuid;

    ir.hamsaa.persiandatepicker.b datePickerDialog;
    /**
     * Set only in the date listener, from persianDate after dateProcessor.convert has run on it.
     */
    String selectedDate;
    /**
     * Holds the last activation XML built by startActivation or sendActivationRequest;
     * openSmsVerify forwards it as the activationInfo extra.
     */
    String activationRequestXml;
    ProgressDialog progressDialog;
    TextView versionLabel;

    /**
     * Base64 certificate string passed to CryptoUtils.verifySignature; a server reply is accepted
     * only when its activekey verifies against this certificate.
     */
    public String certificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";

    /**
     * Sent as the customercode element of the activation request and forwarded to
     * SMSVerifyActivity.
     */
    private final String customerCode = "CUSTOMER_CODE";
    /**
     * Used both as the SharedPreferences file name and as the key inside it; checkActivated treats
     * the stored string "3" as activated.
     */
    public static String ACTIVATED_KEY = "USER_ACTIVATED";
    public String licenseKeyName = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";
    PublicKey publicKey;
    SuccessTwoButtonDialog overlayDialog;

    /**
     * Makes onResume call showMiuiPermissionDialog only on the first resume of this instance, not
     * on every return from settings.
     */
    boolean permissionHandled = false;

    private final int startupFlag = 1;

    /**
     * Collects several device signals and finishes the activity with an error toast if any one of
     * them matches. onCreate checks isFinishing right after this call because finish() only
     * schedules the close.
     */
    private void checkDeviceIntegrity() {
        DeviceInfo deviceInfo = null;
        try {
            deviceInfo = new DeviceInfo(getApplicationContext());
            // Check radio version
            String radioVersion = Build.getRadioVersion();

            // Check for emulator
            boolean isEmulator = false;
            String buildProduct = Build.PRODUCT;
            // A product name containing "vbox" marks the device as an emulator; the flag is later
            // read through isVbox.
            isEmulator = buildProduct.contains("vbox");

            // Check fingerprint
            String fingerprint = Build.FINGERPRINT;
            // Builds signed with test keys count only when combined with the manufacturer match
            // below, not on their own.
            boolean suspiciousFingerprint = fingerprint.endsWith("test-keys");

            // Check hardware
            String hardware = Build.HARDWARE;
            // Hardware is lower-cased before matching, so "Intel" and "INTEL" both match.
            boolean suspiciousHardware = hardware.toLowerCase().contains("intel") || hardware.toLowerCase().contains("vbox");

            // Check manufacturer
            String manufacturer = Build.MANUFACTURER;
            // Compared case-sensitively with equals, unlike the hardware check above.
            boolean sus = manufacturer.equals("Genymotion");

            // Any of the following signs means the application is running on an emulator or an unsafe device:
            // Intel hardware
            // VirtualBox built product
            // Have suspicious key fingerprint and it's manufacturer is Genymotion
            boolean isVbox = isEmulator;


            if (deviceInfo.isUnsafe() || RootDetector.isRooted(this)
                    || radioVersion == null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0")
                    || suspiciousHardware
                    || (suspiciousFingerprint && sus)
                    || isVbox
                    || DeviceChecks.isEmulator()
            ) {
                StyleableToast.makeText(this, getString(R.string.execution_error),
                        Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                // The device checks share the same outcome: the toast shows and the activity
                // closes, with no retry path.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while probing the device is also treated as a failed check, so a
            // throwing DeviceInfo constructor or detector closes the screen as well.
            StyleableToast.makeText(this, "\u0627\u0645\u06a9\u0627\u0646 \u0627\u062c\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0631 \u0631\u0648\u06cc \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",
                    Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            finish();
        }
    }


    /**
     * Returns true only when an active network exists and reports both available and connected;
     * any exception from the system service gives false.
     */
    public boolean isNetworkAvailable() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null with no network, which is why it is checked before
            // the two state calls.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected())
                connected = true;


            return connected;
        } catch (Exception e) {
            e.getMessage();

            return false;
        }

    }


    /**
     * Stores getSysInfo's result in the field, so later getSysInfo calls return it from the cache.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException {

        sysInfo = getSysInfo();
    }

    /**
     * Focuses the field at once, then asks the input method to show the keyboard 200 ms later,
     * after the focus change has taken effect. The date listener uses this to move the user to the
     * mobile field.
     */
    public static void showKeyboardDelayed(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Verifies the server's activekey as a signature over the current sysInfo using the embedded
     * certificate. Because getSysInfo returns the cached value, this is the same sysInfo that went
     * into the request.
     */
    private boolean verifyActiveKey(String activationKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String message = getSysInfo();
        // An empty sysInfo gives false without calling the crypto code.
        if (message.equals("")) {
            return false;
        } else {
            return CryptoUtils.verifySignature(activationKey, message, certificate);
        }
    }

    /**
     * Changes the JVM default locale and the application resources' configuration;
     * getOrCreatePublicKey uses it to switch to English and back.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * The passed player is not used; playback starts on whatever HintPlayer.getMediaPlayer()
     * returns.
     */
    private static void startHintPlayback(MediaPlayer mp) {
        // Starts playback once the player is prepared
        ir.co.quaberex.dastine.HintPlayer.getMediaPlayer().start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces light mode before super.onCreate so the theme is applied when the activity is
        // first created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Installs a Calligraphy interceptor through ViewPump so inflated views use the font at
        // the given asset path unless a fontPath attribute overrides it.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(ir.co.quaberex.dastine.R.attr.fontPath)
                        .build()))
                .build());

        setContentView(ir.co.quaberex.dastine.R.layout.activity_activation);

        // Only continue when this activity is the root of its task
        if (!isTaskRoot()) {
            // Closing here and returning skips every later step, including the device checks and
            // field setup.
            finish();
            return;
        }


        // finish inside this check does not stop onCreate by itself, so onCreate returns here
        // when the check has finished the activity.
        checkDeviceIntegrity();
        if (isFinishing()) return;

        // Created before checkActivated so openKeyoneActivity and the request callbacks can cancel
        // it.
        progressDialog = new ProgressDialog(this);

        txtMobileNo = findViewById(R.id.txtmobileNo);
        // Tapping a non-empty field selects its whole text, so a new value replaces the old one.
        txtMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
                }
            }
        });

        txtNationalId = findViewById(R.id.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
                }
            }
        });

        // The validator scans this activity's annotated fields and reports through the listener
        // set on the next line.
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = findViewById(R.id.lblVersion);

        // An activated install never sees the form: openKeyoneActivity starts the next screen and
        // finishes this one, though the rest of onCreate still runs on this instance.
        if (checkActivated()) {
            openKeyoneActivity();
        } else {

            versionLabel.setText("Version: 2.9.0-72");


            try {
                // Fills sysInfo early so it is ready before the user submits; a failure is only
                // printed and startActivation calls loadSysInfo again.
                loadSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Notification channels exist only from Android O, so older versions skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
                String channelId = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }

            // Handle possible data accompanying notification message.
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                }
            }

            try {
                FirebaseApp.initializeApp(getApplicationContext());
                // Subscribes to the "weather" topic and shows a toast with the subscribed or
                // failed message when the task completes; any exception while setting this up is
                // swallowed.
                FirebaseMessaging.getInstance().subscribeToTopic("weather")
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                String msg = getString(R.string.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(R.string.msg_subscribe_failed);
                                }
                                StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();
                            }
                        });
            } catch (Exception ex) {
                ex.toString();
            }


        }


        // Shared by the date listener, which fills persianDate and passes it to
        // dateProcessor.convert on every pick.
        persianDate = new JalaliDate();
        dateProcessor = new DateConverter();


        datePickerDialog = new ir.hamsaa.persiandatepicker.b(this)
                .OooOOO("\u062a\u0623\u06cc\u06cc\u062f")
                .OooO0oO(20)
                .OooOOO0(20)
                .OooOO0o("\u0627\u0646\u0635\u0631\u0627\u0641")
                .OooOO0O(1300)
                .OooOO0(1390)
                .OooO0oo(1360, 1, 1)
                .OooO0o(getResources().getColor(R.color.black))
                .OooOOOo(2)
                .OooOOOO(true)
                .OooO(new DateModelListener() {
                    @Override
                    public void onDateSelected(DateModel dateModel) {
                        int year = dateModel.getYear();
                        int month = dateModel.getMonth();
                        int day = dateModel.getDay();

                        // Builds a zero-padded display form; for year 1365, month 3, day 7 it
                        // gives "1365/03/07".
                        selectedDateText = year + "/" + ((month < 10) ? ("0" + month) : month) + "/" + ((day < 10) ? ("0" + day) : day);

                        persianDate.setYear(year);
                        // padTwoDigits returns an int, so 3 stays 3; zero padding only exists in
                        // the string built above.
                        persianDate.setMonth(padTwoDigits(month));
                        persianDate.setDay(padTwoDigits(day));
                        // selectedDate is read from persianDate after this call, so it reflects
                        // whatever values convert left in the object.
                        dateProcessor.convert(persianDate);

                        selectedDate = persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay();
                        // After a date is chosen, focus moves to the mobile field with the
                        // keyboard shown.
                        showKeyboardDelayed(ActivationActivity.this, txtMobileNo);
                    }

                });

        // Re-reads the activation flag; the result is not used here.
        recheckActivation();

        // Fires an asynchronous help-link request on every creation, whether or not the app is
        // activated.
        requestHelpLink();

        AppCompatImageView ivPlayHint = findViewById(R.id.ivPlayHint);

        // Reads the stored auto-play preference only to pick the icon; playOrStopHint changes it
        // when the user stops or finishes a hint.
        boolean autoPlayHint = ir.co.quaberex.dastine.util.AppPreferences.getAutoPlayHint(getApplicationContext());

        if (!autoPlayHint) {
            ivPlayHint.setImageResource(R.drawable.volume_off);
        }


        // Try to play automatically voice hint after 2 seconds
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 2 seconds. The attached-window check skips the click if
        // the screen has already gone, and the preference is read again in case it changed in the
        // meantime.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Play only if auto play of the hint is enabled
                if (versionLabel.isAttachedToWindow() && ir.co.quaberex.dastine.util.AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    // Autoplay after 2 seconds after opening activity
                    ivPlayHint.performClick();
                    // Disables the icon for 4 seconds after the automatic click, so an immediate
                    // tap cannot stop or restart the hint.
                    DeviceUtils.disableViewFor4000ms(ivPlayHint);
                }
            }
        }, 2000);
    }

    /**
     * Set on the first completion of the first hint, so the second hint is chained at most once
     * per activity instance.
     */
    boolean hintCompleted = false;

    /**
     * Toggles the hint: if something is playing it stops it, shows the muted icon and turns
     * auto-play off; otherwise it starts the first clip and shows the playing icon at once, before
     * preparation ends.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView ivPlayHint = (AppCompatImageView) view;


        // Assumes HintPlayer.getMediaPlayer() returns a player here, since isPlaying is called on
        // it directly.
        if (ir.co.quaberex.dastine.HintPlayer.getMediaPlayer().isPlaying()) {
            ir.co.quaberex.dastine.HintPlayer.stopPlayback();
            ivPlayHint.setImageResource(R.drawable.volume_off);
            ir.co.quaberex.dastine.util.AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            // Starts "m0.mpeg"; its prepared listener starts playback and its completion listener
            // may chain the second clip.
            ir.co.quaberex.dastine.HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    startHintPlayback(mediaPlayer);
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    if (hintCompleted) {
                        // The second hint is played only once.
                        return;
                    }
                    hintCompleted = true;
                    ir.co.quaberex.dastine.HintPlayer.stopPlayback();
                    // Plays "m1.mpeg" with only a prepared listener, so its own completion does
                    // not reach the handler above.
                    ir.co.quaberex.dastine.HintPlayer.playHint(getApplicationContext(), "m1.mpeg", new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            ir.co.quaberex.dastine.HintPlayer.getMediaPlayer().start();
                        }
                    });

                    // Hearing the first clip to the end turns auto-play back on for later visits.
                    ir.co.quaberex.dastine.util.AppPreferences.setAutoPlayHint(getApplicationContext(), true);

                }
            });

            // The icon switches to the playing image when start is requested, even though audio
            // begins only after preparation.
            ivPlayHint.setImageResource(R.drawable.volume_high);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared player when the activity is destroyed.
        ir.co.quaberex.dastine.HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also released on pause, so playback stops whenever the screen leaves the foreground.
        ir.co.quaberex.dastine.HintPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * Returns the cached field if set; otherwise tries the sysinfo element of the saved license
     * XML, and as a last resort derives a value from deviceGuid. Only the license branch writes
     * the field here; the derived value is stored by loadSysInfo.
     */
    private String getSysInfo() throws NoSuchAlgorithmException {
        if (sysInfo != null)
            return sysInfo;


        // Once a license has been saved after activation, later calls reuse the sysinfo stored in
        // it instead of deriving a new one.
        sysInfo = XmlUtils.extractBetween(StorageHelper.getAppLicense(ActivationActivity.this), "<sysinfo>", "</sysinfo>");

        if (sysInfo != null) {
            // Sysinfo stored in the saved license XML.
            return sysInfo;
        }

        // Otherwise derive it from the device GUID, generating a random one if needed.

        if (deviceGuid == null || deviceGuid.equals(""))
            deviceGuid = UUID.randomUUID().toString();
        // Both the input and its length come from the UTF-16LE bytes of the GUID, so a
        // 36-character UUID string gives 72 input bytes; the result is then text-encoded by
        // CryptoUtils.encode.
        byte[] derivedSysInfo = CryptoUtils.derive(deviceGuid.getBytes(StandardCharsets.UTF_16LE), 0, deviceGuid.getBytes(StandardCharsets.UTF_16LE).length);
        return CryptoUtils.encode(derivedSysInfo);
    }

    /**
     * Shows a settings dialog only on devices whose manufacturer matches one specific value, and
     * only when that dialog is not already showing.
     */
    private void showMiuiPermissionDialog() {
        String manufacturer = Build.MANUFACTURER;

        try {
            // The manufacturer is lower-cased with Locale.ROOT so the match does not depend on the
            // device's language.
            if ("xiaomi".equals(manufacturer.toLowerCase(Locale.ROOT))) {

                if (miuiDialog != null && miuiDialog.isShowing())
                    return;

                // An explicit intent to the vendor's permission editor for this package; opening
                // it happens only when the dialog's button is pressed.
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());

                String message = "\u0644\u0637\u0641\u0627\u064b \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0630\u06cc\u0644 \u0631\u0627 \u0635\u0627\u062f\u0631 \u0646\u0645\u0627\u06cc\u06cc\u062f \u062a\u0627 \u0627\u0645\u06a9\u0627\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u06af\u0648\u0627\u0647\u06cc \u062f\u06cc\u062c\u06cc\u062a\u0627\u0644 \u0628\u0631\u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u0634\u06cc\u0627\u0626\u0648\u0645\u06cc \u0641\u0639\u0627\u0644 \u0634\u0648\u062f:\n \n- Display pop-up windows while running in the background\n- Display popup window";
                miuiDialog = new SuccessDialog(this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u062c\u0627\u0632\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc", message, "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");
                miuiDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button for 500 ms keeps a double tap from starting the
                        // settings screen twice.
                        DeviceUtils.disableViewFor500ms(view);
                        startActivity(intent);
                        miuiDialog.dismiss();
                    }
                });
                miuiDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Kept as a field so showMiuiPermissionDialog can see whether its dialog is still showing and
     * the click handler can dismiss it.
     */
    SuccessDialog miuiDialog = null;

    /**
     * Opens the main screen and finishes this one, so Back does not return to activation.
     */
    private void openKeyoneActivity() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        // Cancels any progress spinner before the activity finishes.
        if (progressDialog != null)
            progressDialog.cancel();
        finish();

    }

    private void recheckActivation() {
        // Recheck authorized
        checkActivated();
    }


    /**
     * Passes the license, email, customer code, request URL and the last request XML to
     * SMSVerifyActivity as serializable extras, then finishes so the form is not kept in the back
     * stack.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url) {
        // Pass the activation data to the SMS verification screen
        Intent intent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle mbundle = new Bundle();
        mbundle.putSerializable("license", license);
        mbundle.putSerializable("email", email);
        mbundle.putSerializable("customerCode", customerCode);
        mbundle.putSerializable("url", url);
        // activationRequestXml comes from the last built request; it is null if no request was
        // built in this instance.
        mbundle.putSerializable("activationInfo", activationRequestXml);
        intent.putExtras(mbundle);

        startActivity(intent);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();

    }


    public static String encodePublicKey(PublicKey key) {
        return CryptoUtils.encode(key.getEncoded());
    }

    /**
     * Returns the public key of the "RSA_MASTER" Keystore entry, creating a 1024-bit RSA pair with
     * one year of validity if no entry with that alias exists. It returns null when the alias
     * exists but is not a private key entry, and also on any exception.
     */
    public PublicKey getOrCreatePublicKey() {


        Locale defaultLocale = Locale.getDefault();

        try {
            // Set for now to be able to see the public key encryption strings.
            setAppLocale(Locale.ENGLISH);

            // Android key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before its aliases can be read.
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();

            boolean existAlias = false;

            // Scans all aliases; the first match that holds a private key ends the method with
            // that key's certificate public key.
            while (aliases.hasMoreElements()) {
                String currentAlias = aliases.nextElement();

                String enKey = "RSA_MASTER";
                if (currentAlias.equals(enKey)) {
                    KeyStore.Entry entry = keyStore.getEntry(enKey, null);

                    // A non-private-key entry under the alias sets existAlias, which later blocks
                    // generation and leads to a null return.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        existAlias = true;
                        continue;
                    }
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

                    // The public key comes from the stored certificate, since the Keystore entry
                    // only exposes the private key directly.
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair keyPair = new KeyPair(publicKey, privateKey);

                    return publicKey;
                }
            }


            // Generates a new pair only when no "RSA_MASTER" entry was seen at all.
            if (!existAlias) {
                // Generate a key pair for encryption
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                // The certificate is valid from now until the same moment one year later.
                endDate.add(Calendar.YEAR, 1);
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");


                kpg.initialize(
                        new KeyPairGeneratorSpec.Builder(getApplicationContext())
                                .setAlias("RSA_MASTER")
                                .setKeySize(1024)
                                .setSubject(new X500Principal("CN=RSA_MASTER"))
                                .setSerialNumber(BigInteger.valueOf(1337))
                                .setStartDate(startDate.getTime())
                                .setEndDate(endDate.getTime())
                                .build());

                KeyPair kp = kpg.generateKeyPair();

                // The caller's locale is restored before returning a newly generated key.
                setAppLocale(defaultLocale);

                return kp.getPublic();

            } else {
                return null;
            }
        } catch (Exception ex) {
            // On failure the original locale is restored and null is returned, which callers
            // report as a key generation error.
            setAppLocale(defaultLocale);
            ex.toString();
        }
        return null;
    }

    /**
     * POSTs requestData as a form parameter named "requestdata" and, on a success code, stores the
     * returned link through AppPreferences. Network errors are ignored.
     */
    public void postHelpLinkRequest(String url, final String requestData) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {

                        try {
                            // The markers contain backslash-escaped quotes, so they match a reply
                            // where the quotes around the id are written as \" in the text.
                            String statusCode = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");

                            if (statusCode == null || !statusCode.equals("success")) {
                                return;
                            }

                            String helpLink = XmlUtils.extractBetween(response, "<link>", "</link>");
                            // Stored only after the status is "success"; any other or missing
                            // status leaves the stored value unchanged.
                            AppPreferences.putString(getApplicationContext(), helpLink);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map getParams() {
                // Volley sends the map returned by getParams as the form body of the POST.
                Map params = new HashMap();

                params.put("requestdata", requestData);

                return params;
            }
        };
        // Added to the shared queue; the response callbacks run later, after this method has
        // returned.
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    public void requestHelpLink() {

        try {
            // A fixed help-link request that sends customer code 0 and no user data.
            String requestXml1 = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>0</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>5010</id>\n" +
                    "\t</body>\n" +
                    "</request>";

            postHelpLinkRequest("https://activation.service.example/api/activation/xmlrequest",
                    requestXml1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the same int for any input: for 7 it builds "07" and parses it back to 7, and inputs
     * of 10 or more are returned unchanged.
     */
    public int padTwoDigits(int input) {
        if (input < 10) {
            String last = Integer.toString(input);
            String res = "0" + last;
            return Integer.parseInt(res);
        } else {
            return input;
        }
    }

    /**
     * Runs the activation request after validation. It stops early if overlay permission is
     * missing, hands off to sendActivationRequest when no Firebase token is available, and reports
     * errors on key failure, empty sysInfo or any exception.
     */
    public void startActivation() {


        try {

            // checkOverlayPermission may show a permission dialog; in that case the user has to
            // submit the form again afterwards.
            if (!checkOverlayPermission()) {
                return;
            }

            progressDialog.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc ...");
            progressDialog.show();

            // Makes sure sysInfo is set before it is put into the XML.
            loadSysInfo();

            // The Firebase token can be null before registration completes.
            String token = FirebaseInstanceId.getInstance().getToken();

            // Without a Google token the request is sent without it
            if (token != null && token != "") {
                StyleableToast.makeText(this, "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631 \u0646\u0648\u062a\u06cc\u0641\u06cc\u06a9\u06cc\u0634\u0646 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f!",
                        Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();
            } else {


                // The spinner is cancelled before the fallback, so the tokenless request runs
                // without a progress dialog.
                progressDialog.cancel();
                sendActivationRequest();
                return;
            }

            // The Keystore key is fetched or created only after a token is known, and its public
            // part goes into the request.
            publicKey = getOrCreatePublicKey();

            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u062a\u0648\u0644\u06cc\u062f \u06a9\u0644\u06cc\u062f!",
                        Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                return;
            }

            // The activation XML holds the customer code, sysInfo, token, GUID, encoded public key
            // and both form fields; email and birthdate are sent empty.
            String requestXml = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>" + customerCode + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + token + "</googletoken>\n" +
                    "\t\t<GUID>" + deviceGuid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                    "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";

            // Saved before the sysInfo check, so it keeps the latest built request even if nothing
            // is sent.
            activationRequestXml = requestXml;

            // An empty sysInfo stops the request with a message instead of sending an unusable
            // identity.
            if (sysInfo == null || sysInfo.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "\u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627\u06cc \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u062f\u0647 \u0631\u0627 \u0627\u0639\u0637\u0627 \u0628\u0641\u0631\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                return;
            }

            // The reply is handled asynchronously in postActivationRequest's listener, which also
            // cancels the spinner.
            postActivationRequest("https://activation.service.example/api/activation/xmlrequest", requestXml);


        } catch (Exception ex) {


            // Any exception in the steps above cancels the spinner and shows a generic error
            // toast.
            progressDialog.cancel();
            StyleableToast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0641\u0631\u0627\u06cc\u0646\u062f \u0627\u0639\u0637\u0627\u06cc \u0645\u062c\u0648\u0632", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
        }
    }

    /**
     * Same request as startActivation for the case with no Firebase token; it reads the sysInfo
     * already loaded by startActivation.
     */
    private void sendActivationRequest() {

        publicKey = getOrCreatePublicKey();

        if (publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u062a\u0648\u0644\u06cc\u062f \u06a9\u0644\u06cc\u062f!",
                    Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            return;
        }

        // Concatenating the null literal writes the text "null" into the googletoken element.
        String requestXml = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>" + customerCode + "</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>" + sysInfo + "</sysinfo>\n" +
                "\t\t<googletoken>" + null + "</googletoken>\n" +
                "\t\t<GUID>" + deviceGuid + "</GUID>\n" +
                "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>\n" +
                "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";

        // Stored for openSmsVerify, just as in startActivation.
        activationRequestXml = requestXml;

        // Checked after the XML is built, so an empty sysInfo still updates activationRequestXml
        // but sends nothing.
        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "\u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0647\u0627\u06cc \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u062f\u0647 \u0631\u0627 \u0627\u0639\u0637\u0627 \u0628\u0641\u0631\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            return;
        }

        postActivationRequest("https://activation.service.example/api/activation/xmlrequest", requestXml);
    }

    /**
     * POSTs the activation XML and handles the reply. A success code with a verifying activekey
     * saves the reply and opens SMS verification; a success code whose key does not verify shows
     * an error toast; any other code shows the server's error text in a toast and a dialog.
     */
    public void postActivationRequest(String url, final String requestData) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {
                        // The spinner is cancelled first, so it closes whatever the reply
                        // contains.
                        progressDialog.cancel();

                        try {
                            // Volley delivers responses on the main thread, so the toasts and
                            // dialogs below can be shown directly.
                            String statusCode = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");

                            if (statusCode != null && statusCode.equals("success")) {

                                String activeKey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String license = XmlUtils.extractBetween(response, "<license>", "</license>");

                                // A null activeKey or a throwing verifier ends in the catch block
                                // below, which shows the generic check error.
                                if (verifyActiveKey(activeKey)) {
                                    // The whole reply is saved; getSysInfo later reads its sysinfo
                                    // element if one is present.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.makeText(ActivationActivity.this,
                                            "\u0645\u062c\u0648\u0632 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u0627\u06cc\u06cc\u062f \u0634\u062f", Toast.LENGTH_LONG, R.style.myToast_Is_Successfull).show();
                                    // The email argument is empty, and the same URL the request
                                    // went to is passed on.
                                    openSmsVerify(license, "", customerCode, url);
                                } else {
                                    StyleableToast.makeText(ActivationActivity.this,
                                            "\u06a9\u062f \u0645\u0634\u062a\u0631\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                                }
                            } else {


                                // Extract the error details from the response.
                                String errorData = XmlUtils.extractBetween(response, "<code ", "</code>");
                                // Cleans the text between "<code " and "</code>": for
                                // id=\"12\">bad it first removes backslashes to id="12">bad, then
                                // quotes to id=12>bad, then turns > into a space, giving id=12
                                // bad.
                                errorData = errorData.replaceAll("\\\\", "");
                                errorData = errorData.replaceAll("\"", "");
                                errorData = errorData.replaceAll(">", " ");


                                StyleableToast.makeText(ActivationActivity.this,
                                        "\u062e\u0637\u0627 \u062f\u0631 \u0641\u0631\u0627\u06cc\u0646\u062f \u0628\u0631\u0631\u0633\u06cc \u0645\u062c\u0648\u0632\r\n" + errorData, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();

                                // The same cleaned error text is shown in a dialog that stays open
                                // until its button is pressed.
                                ErrorDialog errorDialog = new ErrorDialog(ActivationActivity.this, "\u067e\u0627\u06cc\u0627\u0646 \u0641\u0631\u0627\u06cc\u0646\u062f", errorData, "\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645");
                                errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Disables the button for 500 ms before dismissing, so a
                                        // double tap is ignored.
                                        preventTwoClick(view);
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.show();


                            }
                        } catch (Exception e) {
                            StyleableToast.makeText(ActivationActivity.this,
                                    "\u062e\u0637\u0627 \u062f\u0631 \u0641\u0631\u0627\u06cc\u0646\u062f \u0628\u0631\u0631\u0633\u06cc \u0645\u062c\u0648\u0632", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On network or HTTP errors the spinner closes and the toast appends
                        // error.getMessage(), which shows as "null" when the error has no message.
                        progressDialog.cancel();
                        StyleableToast.makeText(ActivationActivity.this,
                                "\u062e\u0637\u0627 \u062f\u0631 \u0641\u0631\u0627\u06cc\u0646\u062f \u0628\u0631\u0631\u0633\u06cc \u0645\u062c\u0648\u0632\r\n" + error.getMessage(), Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                    }
                }
        ) {
            @Override
            protected Map getParams() {
                // The XML travels as the "requestdata" form field, the same way as in
                // postHelpLinkRequest.
                Map params = new HashMap();

                params.put("requestdata", requestData);

                return params;
            }
        };
        // Queued through RequestSingleton; callers return before any reply arrives.
        RequestSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Check to see if the application has been activated before or not.
    public boolean checkActivated() {

        boolean isAuthorized = false;

        try {
            SharedPreferences sp = getSharedPreferences(ACTIVATED_KEY, MODE_PRIVATE);
            String isActivated = sp.getString(ACTIVATED_KEY, null);
            // A missing value makes getString return null, and the resulting exception is caught,
            // so a fresh install reads as not activated; only the exact string "3" counts as
            // activated.
            isAuthorized = isActivated.equals("3");
        } catch (Exception ignored) {
        }


        return isAuthorized;
    }


    String logTag = "PKI";

    // Validate the form only when a network connection is available.
    public void validateForm(View view) {

        // With no connection the form is not validated at all, so no field errors are shown.
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this,
                    "\u0644\u0637\u0641\u0627 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u062e\u0648\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u062d\u0627\u0635\u0644 \u0646\u0645\u0627\u06cc\u06cc\u062f.!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            return;
        }

        // Runs the Saripaar annotation checks and calls exactly one of the two listener methods.
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        // Persian digits are converted and written back into the fields, so the checks below and
        // the request XML use the converted text.
        String convertedTxtMobileNo = DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString());
        txtMobileNo.setText(convertedTxtMobileNo);

        String convertedNationalCode = DeviceUtils.convertPersianDigits(txtNationalId.getText().toString());
        txtNationalId.setText(convertedNationalCode);

        // Only runs after the annotation checks, so the value is already exactly 10 characters
        // long here.
        boolean isValidNationalCode = ir.co.quaberex.dastine.UserDataFragment.isValidNationalCode(txtNationalId.getText().toString());

        // NationalCode
        if (!isValidNationalCode) {
            txtNationalId.setError("\u0641\u06cc\u0644\u062f \u06a9\u062f \u0645\u0644\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a!");
            return;
        }

        // MobileNo
        if (!txtMobileNo.getText().toString().startsWith("09")) {
            txtMobileNo.setError("\u0641\u06cc\u0644\u062f \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u0646\u0627 \u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a!");
            return;
        }

        // Both extra checks passed, for example an 11-character mobile value beginning with "09".
        startActivation();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed rule is shown on its EditText as a field error; errors on other view types
        // become toasts.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // The flag is set before the dialog is shown, so later resumes skip it even if the dialog
        // failed to open.
        if (!permissionHandled) {
            permissionHandled = true;
            showMiuiPermissionDialog();
        }

        // Runs on every resume, including the return from the overlay settings screen, so the
        // dialog is either shown again or closed to match the current permission state.
        if (!OverlayPermissionHelper.isRequired() ||
                OverlayPermissionHelper.isGranted(this)) {
            // We have permission
        } else {
            // We don't have permission.
            if (!Settings.canDrawOverlays(this)) {
                // We don't have permission yet
                if (overlayDialog == null || !overlayDialog.isShowing()) {

                    // Show message
                    overlayDialog = new SuccessTwoButtonDialog(this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u062c\u0627\u0632\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc",
                            "\u0644\u0637\u0641\u0627\u064b \u0627\u062c\u0627\u0632\u0647 \u0627\u062c\u0631\u0627 \u062f\u0631 \u067e\u0633 \u0632\u0645\u06cc\u0646\u0647 \u0631\u0627 \u0628\u062f\u0647\u06cc\u062f.",
                            "\u0627\u0646\u0635\u0631\u0627\u0641", "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");

                    overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);

                            OverlayPermissionHelper.requestPermission(ActivationActivity.this);

                            overlayDialog.dismiss();


                        }
                    });

                    overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            overlayDialog.dismiss();
                        }
                    });
                    overlayDialog.show();
                }
            } else {
                // Permission now granted: any dialog still open from before is dismissed.
                if (overlayDialog != null) {
                    overlayDialog.dismiss();
                }
            }
        }
    }

    /**
     * Returns false only in the branch that has just shown the overlay permission dialog. When the
     * dialog is already showing, when drawing overlays is allowed, or when no permission is
     * needed, it returns true.
     */
    public boolean checkOverlayPermission() {
        if (!OverlayPermissionHelper.isRequired() ||
                OverlayPermissionHelper.isGranted(this)) {
            // We have permission
            return true;
        } else {
            // We don't have permission.
            if (!Settings.canDrawOverlays(this)) {
                // We don't have permission yet
                if (overlayDialog == null || !overlayDialog.isShowing()) {

                    // Show message
                    overlayDialog = new SuccessTwoButtonDialog(this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u062c\u0627\u0632\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc",
                            "\u0644\u0637\u0641\u0627\u064b \u0627\u062c\u0627\u0632\u0647 \u0627\u062c\u0631\u0627 \u062f\u0631 \u067e\u0633 \u0632\u0645\u06cc\u0646\u0647 \u0631\u0627 \u0628\u062f\u0647\u06cc\u062f.",
                            "\u0627\u0646\u0635\u0631\u0627\u0641", "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");

                    overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            OverlayPermissionHelper.requestPermission(ActivationActivity.this);

                            overlayDialog.dismiss();


                        }
                    });

                    overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            overlayDialog.dismiss();
                        }
                    });
                    overlayDialog.show();
                    // Returning false makes startActivation stop before the spinner appears.
                    return false;
                }
            } else {
                if (overlayDialog != null) {
                    overlayDialog.dismiss();
                }
            }
        }
        // Also reached when a permission dialog is already open, so startActivation goes on in
        // that case.
        return true;
    }

    /**
     * Disables the view and re-enables it 500 ms later on its own message queue, so rapid repeat
     * taps are ignored.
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
}
