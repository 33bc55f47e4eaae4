/*
 * Runs first-time activation for the app. On launch it closes if it is not the root of its task or
 * if the device looks emulated, rooted or tampered. If a stored flag marks the user as activated
 * it goes straight to MKeyoneActivity; otherwise it shows a form for mobile number and national
 * ID. A valid form leads to startActivation, which checks overlay permission, reads the messaging
 * token, gets or creates an RSA key in the Android keystore and posts an XML activation request. A
 * successful reply has its active key checked through CryptoUtils.verifySignature before the
 * response is saved and SMSVerifyActivity opens. The fields sysInfo, guid, publicKey and
 * activationRequest carry state between these steps.
 */
package ir.melrazo.special.dastine.activities;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.github.javiersantos.piracychecker.utils.LibraryUtilsKt;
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
import ir.co.quaberex.dastine.SecHelper;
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

import network.Response2;
import network.VolleyError;

import security.RootDetector;

import device.DeviceInfo;

import xml.XmlUtils;

import dates.DateConverter;
import dates.JalaliDate;

import prirobex.CryptoUtils;

import taldabex.RequestSingleton;

/**
 * Registered as the Saripaar validation listener in onCreate, so validator.validate() in
 * validateForm calls back into onValidationSucceeded or onValidationFailed here.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Saripaar reads these annotations from the field. Empty input fails NotEmpty, and any length
     * other than exactly 11 characters fails Length, before onValidationSucceeded runs its own
     * checks.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;
    /**
     * Same rule for the national ID, with an exact length of 10 characters.
     */
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;
    Validator validator;
    TextView versionLabel;

    /**
     * Used as both the SharedPreferences file name and the key inside it. isActivated treats only
     * the stored value "2" as activated.
     */
    public static String userActivatedKey = "USER_ACTIVATED";

    /**
     * Base64 text passed as the third argument to CryptoUtils.verifySignature in verifyActiveKey.
     * The server's active key must check out against it before a license is saved.
     */
    public String CertificateKey = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    public String AppLicenseKey = "APP_LICENSE";
    public String shouldActivateKey = "SHOULD_ACTIVATE";

    ir.hamsaa.persiandatepicker.b datePicker;

    JalaliDate jalaliDate;
    DateConverter dateConverter;

    /**
     * pickedDate and jalaliDateString are written only by the date picker callback in onCreate.
     */
    String pickedDate;
    String jalaliDateString;
    /**
     * Cached by generateSysInfo and loadSysInfo. It holds either the sysinfo element of a stored
     * license or a Base64 value derived from guid. Both activation request builders send it, and
     * an empty or null value stops the request.
     */
    private String sysInfo;
    /**
     * The last XML request built. openSmsVerify forwards it as the activationInfo extra.
     */
    String activationRequest;
    /**
     * Created lazily in generateSysInfo as a random UUID when null or empty. It is sent in the
     * GUID element, and its bytes are the source of sysInfo when no license is stored.
     */
    String guid;

    /**
     * Set by getOrCreatePublicKey, both through its return value and through direct assignment
     * when an existing keystore entry is found.
     */
    PublicKey publicKey;


    private final int initialState = 1;

    ProgressDialog progressDialog;
    SuccessTwoButtonDialog overlayPermissionDialog;
    /**
     * Makes onResume offer the manufacturer permission dialog only on the first resume of this
     * activity instance.
     */
    boolean permissionPromptShown = false;
    String appName = "PKI";
    /**
     * Makes the second hint clip start at most once per activity instance, on the first completion
     * seen by the listener in playOrStopHint.
     */
    boolean hintFinished = false;
    SuccessDialog miuiPermissionDialog = null;

    /**
     * Opens the main screen and finishes this one, so Back does not return here. progressDialog is
     * cancelled only if it was created.
     */
    private void openKeyoneActivity() {
        Intent i = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(i);
        if(progressDialog != null)
            progressDialog.cancel();

        finish();
    }

    /**
     * Used as the on-prepared callback for the first hint clip. It starts the player held by
     * HintPlayer, not the one passed in.
     */
    private static void startPlayback(MediaPlayer player) {
        HintPlayer.getMediaPlayer().start();
    }

    @Override
    protected void onDestroy() {
        // The hint audio is released both here and in onPause, so it stops whenever the screen
        // loses the foreground.
        super.onDestroy();

        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        HintPlayer.release();
    }

    private void setLocale(Locale locale){
        // Changes both the JVM default locale and the application resources configuration.
        // getOrCreatePublicKey switches to English with this and passes the saved previous locale
        // back on each exit path.
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * Any positive emulator, root or tamper check, or any exception while checking, shows an error
     * toast and finishes the activity. finish() only schedules the close, so the caller returns
     * when it sees the activity finishing.
     */
    private void checkDeviceIntegrity() {
        try {
            // Created inside the try, so a failure while gathering device info also takes the
            // catch path and closes the activity.
            DeviceInfo device = new DeviceInfo(getApplicationContext());


            //region Check Phone Privilege
            String radioVersion = Build.getRadioVersion();
            new StringBuilder().append("radioVersion: ").append(radioVersion);


            String product = Build.PRODUCT;
            // True when the product name contains "vbox". The check is case-sensitive here, unlike
            // the hardware check.
            boolean p1 = product.contains("vbox");
            new StringBuilder().append("Build.PRODUCT: ").append(product);


            String Finger = Build.FINGERPRINT;
            // Counts only together with the manufacturer match below. A test-keys fingerprint
            // alone does not flag the device.
            boolean Finger2 = Finger.endsWith("test-keys");
            new StringBuilder().append("Build.FINGERPRINT: ").append(Finger);

            boolean p3 = false;
            String hardware = Build.HARDWARE;
            // Lowercased first, so hardware "Intel_x86" becomes "intel_x86" and sets p3.
            if (hardware.toLowerCase().contains("intel") || hardware.toLowerCase().contains("vbox")) {
                p3 = true;
            }
            new StringBuilder().append("Build.HARDWARE: ").append(hardware);

            String manufacturer = Build.MANUFACTURER;
            // Exact, case-sensitive comparison with the literal. Used only in combination with
            // Finger2.
            boolean genymotion = manufacturer.equals("Genymotion");
            new StringBuilder().append("Build.MANUFACTURER: ").append(manufacturer);

            //endregion
            if (device.isEmulator() || RootDetector.isRooted(this) || radioVersion == null || radioVersion.isEmpty()
                    || radioVersion.equals("1.0.0.0")|| p3 || (Finger2 && genymotion) || (p1) || (DeviceChecks.isTampered())) {

                StyleableToast.makeText(this, getString(StringResources.execution_error), 1, StyleResources.myToast_Is_Error).show();

                finish();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", 1, StyleResources.myToast_Is_Error).show();
            finish();
        }
    }

    /**
     * Stores generateSysInfo's result in the field. Because generateSysInfo returns the field
     * whenever it is non-null, calls after the first keep the same value.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException{
        sysInfo = generateSysInfo();
    }

    /**
     * Lets the user continue without a messaging token. The confirm button runs
     * sendActivationRequest, whose googletoken element then holds the text null, because Java
     * string concatenation turns a null reference into "null".
     */
    private void showGoogleTokenError(){
        ErrorDialog dialog = new ErrorDialog(this,"توجه",getResources().getString(StringResources.google_token_error), "متوجه شدم");
        View btnConfirm = dialog.getContinueButton();
        btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disables the button for 500 ms so a quick second tap cannot send a second
                // request.
                preventTwoClick(view);
                sendActivationRequest();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Focus is requested at once, and the soft keyboard is asked for 200 ms later through the
     * view's message queue. Exceptions are printed and not rethrown.
     */
    public static void showKeyboard(final Context context, final EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        // After loadSysInfo has run, this returns the cached sysInfo, so the signature is checked
        // against the same value that was sent in the request.
        String sysInfo2 = generateSysInfo();
        // An empty system info rejects the key without calling the crypto code. Exceptions from
        // verification propagate to the caller, which in onResponse is the catch that shows the
        // generic error toast.
        if(sysInfo2.equals(""))
            return false;
        return CryptoUtils.verifySignature(activeKey, sysInfo2, CertificateKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 1 is AppCompatDelegate.MODE_NIGHT_NO, which forces the light theme. It is set before
        // super.onCreate, so the delegate applies it when the activity is created.
        AppCompatDelegate.setDefaultNightMode(1);

        super.onCreate(savedInstanceState);

        // Installed before setContentView, the first layout inflation in this method. The fontPath
        // attribute lets views override the default font file.
        FontHelper.install(
                FontHelper.newBuilder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(AttrIds.fontPath)
                                        .build()))
                        .build());


        setContentView(LayoutResources.activity_activation);

        // When another activity sits below this one in its task, this instance closes at once and
        // does no further setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // If this check finishes the activity, onCreate returns here, because finish() does not
        // return from this method.
        checkDeviceIntegrity();
        if (isFinishing()) return;


        for (String dbToken: LibraryUtilsKt.OooO0Oo(this)) {
        }


        // Configured with a one-element key array from SecHelper.getSKey. Its DoNotAllowCallback
        // calls System.exit(0), which ends the whole process rather than just this activity.
        String[] keys; keys = new String[1];
        keys[0] = SecHelper.getSKey();
        new PiracyChecker(this)
                .OooOOo(keys)
                .OooOOo0(new DoNotAllowCallback() {
                    @Override
                    public void OooO00o(PiracyCheckerError error, PirateApp app) {
                        System.exit(0);
                    }
                })
                .OooOo0();


        // Created before the branch below, because openKeyoneActivity and each activation path
        // cancel it.
        progressDialog = new ProgressDialog(this);

        txtMobileNo =  (EditText)findViewById(ViewIds.txtmobileNo);
        // Tapping a field that already has text selects all of it, so the next input replaces it.
        // An empty field is left as it is.
        txtMobileNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!txtMobileNo.getText().toString().isEmpty())
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
            }
        });


        txtNationalId =  (EditText)findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!txtNationalId.getText().toString().isEmpty())
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
            }
        });

        // The Validator scans this activity's annotated fields. Results reach the listener methods
        // only when validate() is called.
        validator = new Validator(this);
        validator.setValidationListener(this);

        versionLabel = (TextView) findViewById(ViewIds.lblVersion);
        // Only the else block depends on this. The date picker, help-link request and delayed hint
        // below run on both paths.
        if(isActivated()) {
            openKeyoneActivity();
        }else{
            versionLabel.setText("Version: 2.9.0-72");



            try {
                // Fills sysInfo early. A NoSuchAlgorithmException is only printed, which leaves
                // sysInfo as it was.
                loadSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId  = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                android.app.NotificationChannel channel = com.google.android.gms.common.e.OooO00o(
                        channelId, channelName, android.app.NotificationManager.IMPORTANCE_LOW);
                // Registering a channel id that already exists is allowed by the platform and does
                // not reset settings the user has changed.
                notificationManager.createNotificationChannel(channel);
            }

            // Handle possible data accompanying notification message.
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    new StringBuilder().append("Key: ").append(key).append(" Value: ").append(value);
                }
            }

            try{
                // Any exception from Firebase setup is swallowed, so the form stays usable. The
                // completion listener shows msg_subscribed, or msg_subscribe_failed when
                // task.OooOOO() returns false.
                FirebaseApp.OooOOO0(getApplicationContext());
                FirebaseMessaging.OooO0Oo().OooOOO("weather")
                        .OooO0O0(new OnCompleteListener<Void>() {
                            @Override
                            public void OooO00o(Task<Void> task) {
                                String msg = getString(StringResources.msg_subscribed);
                                if (!task.OooOOO()) {
                                    msg = getString(StringResources.msg_subscribe_failed);
                                }
                                StyleableToast.makeText(ActivationActivity.this, msg, 1, StyleResources.myToast_Is_Successfull).show();
                            }
                        });
            }
            catch (Exception ex){
                ex.toString();
            }
        }



        // Both objects are reused by every date picker callback, so each pick overwrites the
        // previous values.
        jalaliDate = new JalaliDate();
        dateConverter = new DateConverter();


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
                .OooO(new DateModelListener() {
                    @Override
                    public void onDateReady(DateModel date) {

                        int dayOfWeek = date.getDayOfWeek();
                        int year = date.getYear();
                        int day = date.getDay();


                        // Values below 10 get a leading zero in the string. For example, dayOfWeek
                        // 3, year 1365 and day 7 give "3/1365/07".
                        pickedDate = dayOfWeek + "/" + (year < 10 ? "0"+year : (year)) + "/" + (day < 10 ? "0"+day : (day) );

                        jalaliDate.setYear(dayOfWeek);
                        jalaliDate.setMonth(normalizeDatePart(year));
                        jalaliDate.setDay(normalizeDatePart(day));
                        // jalaliDateString is read back from jalaliDate after convert, so it
                        // reflects whatever convert changed on the object.
                        dateConverter.convert(jalaliDate);

                        jalaliDateString = jalaliDate.getYear() + "/" + jalaliDate.getMonth() + "/" + jalaliDate.getDay();

                        showKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });

        checkActivation();

        // Runs in the background. Its result only updates a stored preference, and failures show
        // nothing.
        fetchHelpLink();

        AppCompatImageView playHintImage = (AppCompatImageView) findViewById(ViewIds.ivPlayHint);
        // The icon reflects the saved auto-play preference before any playback starts.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            playHintImage.setImageResource(DrawableIds.volume_off);
        }
        // Waits 2000 ms on the main thread. If versionLabel is no longer attached, for example
        // because the activity finished in the meantime, nothing plays.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(versionLabel.isAttachedToWindow()) {
                    if(AppPreferences.getAutoPlayHint(getApplicationContext())){
                        // performClick runs the image's click handler as if tapped. The view is
                        // then disabled through DeviceUtils.disableViewFor4000ms so a real tap
                        // cannot toggle it straight away.
                        playHintImage.performClick();
                        DeviceUtils.disableViewFor4000ms(playHintImage);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Integer.parseInt("0" + "7") gives 7, so the returned value equals the input for non-negative
     * numbers. Any padding for display happens in the string building of the date callback. A
     * negative input gives text like "0-3", and parseInt throws NumberFormatException.
     */
    public int normalizeDatePart(int value){
        if(value < 10){
            return Integer.parseInt("0" + Integer.toString(value));
        }
        else
            return value;
    }

    private String generateSysInfo() throws NoSuchAlgorithmException {

        // Lookup order: the cached field, then the sysinfo element of the stored license, then a
        // value built from guid. The assignment also stores a null result, so the field stays null
        // when no license is stored.
        if(sysInfo == null) {
            sysInfo = XmlUtils.extractBetween(StorageHelper.getAppLicense(this), "<sysinfo>", "</sysinfo>");
            if(sysInfo != null)
                return sysInfo;

            // guid is created once per activity instance and reused, so repeated calls derive the
            // same value.
            if(guid == null || guid.equals(""))
                guid = UUID.randomUUID().toString();

            // The generated value is returned but not stored in sysInfo
            byte[] guidBytes = guid.getBytes(StandardCharsets.UTF_16LE);
            return CryptoUtils.encodeBase64(CryptoUtils.subBytes(guidBytes, 0, guidBytes.length));
        }
        return sysInfo;
    }

    /**
     * PublicKey.getEncoded gives the standard X.509 SubjectPublicKeyInfo bytes, which are sent as
     * Base64 in the publickey element.
     */
    public static String encodePublicKey(PublicKey publicKey){
        return CryptoUtils.encodeBase64(publicKey.getEncoded());
    }

    private void checkActivation(){
        isActivated();
    }

    /**
     * The view ignores taps for 500 ms and is then re-enabled through its own message queue. The
     * delayed run still happens if the view is detached in the meantime.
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0) {
                int d = grantResults[0];
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The flag is set before showing, so later resumes, such as returning from the settings
        // screen, do not offer the dialog again.
        if (!permissionPromptShown) {
            permissionPromptShown = true;
            showMiuiPermissionDialog();
        }

        // Three conditions must all hold before the dialog appears: the helper says overlay is
        // required, the helper says it is not granted, and Settings.canDrawOverlays is false. If
        // the system reports the permission was granted while away, any leftover dialog is
        // dismissed.
        if (OverlayPermissionHelper.isOverlayRequired()) {
            if (!OverlayPermissionHelper.isPermissionGranted(this)) {
                if (!Settings.canDrawOverlays(this)) {
                    // A dialog already on screen is left as it is instead of being stacked with a
                    // second one.
                    if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                        overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                        View btnContinue = overlayPermissionDialog.getOkButton();
                        btnContinue.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeviceUtils.disableViewFor500ms(view);
                                OverlayPermissionHelper.requestPermission(ActivationActivity.this);
                                overlayPermissionDialog.dismiss();
                            }
                        });

                        View btnCancel = overlayPermissionDialog.getCancelButton();
                        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeviceUtils.disableViewFor500ms(view);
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

    private void showMiuiPermissionDialog(){
        try {
            // Locale.ROOT keeps the lowercase comparison independent of the device language.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                if (miuiPermissionDialog == null || !miuiPermissionDialog.isShowing()) {
                    // An explicit component intent for the manufacturer's permission editor, with
                    // this package passed as extra_pkgname. It is started only when the user
                    // presses the dialog button.
                    Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    localIntent.putExtra( "extra_pkgname", getPackageName());

                    String desc = "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:";
                    String lblViewSettings = "باز کردن تنظیمات";
                    miuiPermissionDialog = new SuccessDialog(this, "درخواست اجازه دسترسی", desc + "\n" + " " +
                            "\n" + "- Display pop-up windows while running in the" +
                            " background" + "\n" + "- Display popup window" , lblViewSettings);

                    View btnOk = miuiPermissionDialog.getContinueButton();
                    btnOk.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeviceUtils.disableViewFor500ms(view);
                            startActivity(localIntent);
                            miuiPermissionDialog.dismiss();
                        }
                    });

                    miuiPermissionDialog.show();
                }
            }
        }
        catch (Exception ex){

        }
    }
    /**
     * Step order matters. The overlay check comes before the progress dialog, so a refusal shows
     * nothing extra. sysInfo is loaded before the token, key and request body that use it. Every
     * early return cancels the progress dialog, and any exception cancels it and shows a generic
     * toast.
     */
    public void startActivation(){
        try {

            // Stops here when checkOverlayPermission has just shown its permission dialog. The
            // user starts activation again after answering it.
            if (!checkOverlayPermission()) return;

            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();

            loadSysInfo();

            String googleToken = FirebaseInstanceId.OooOO0().OooOOOO();
            new StringBuilder().append("Google token: ").append(googleToken);


            if (googleToken == null || googleToken == ""){
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", 1, StyleResources.myToast_Is_Information).show();

                // Hands the choice to the user. Continuing from that dialog goes through
                // sendActivationRequest, which reuses sysInfo and guid from this call.
                showGoogleTokenError();
                return;
            }
            else
                StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", 1, StyleResources.myToast_Is_Successfull).show();


            new StringBuilder().append("Google Token: ").append(googleToken);

            // Null when the RSA_MASTER alias exists but is not a private key entry, or when
            // keystore access throws.
            publicKey = getOrCreatePublicKey();

            if(publicKey == null) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در تولید کلید!", 1, StyleResources.myToast_Is_Error).show();

                return;
            }

            String br = "\n";

            // The CUSTOMER_CODE text is sent literally. nationalid and tel hold the
            // digit-converted field contents written back in onValidationSucceeded.
            final String requestBody = "<request>" + br +
                    "\t" + "<application>7</application>" + br +
                    "\t" + "<action>activation</action>" + br +
                    "\t" + "<customercode>CUSTOMER_CODE</customercode>" + br +
                    "\t" + "<body>" + br +
                    "\t\t" + "<email></email>" + br +
                    "\t\t" + "<sysinfo>" + sysInfo + "</sysinfo>" + br +
                    "\t\t" + "<googletoken>" + googleToken + "</googletoken>" + br +
                    "\t\t" + "<GUID>" + guid + "</GUID>" + br +
                    "\t\t" + "<publickey>" + encodePublicKey(publicKey) + "</publickey>" + br +
                    "\t\t" + "<nationalid>" + txtNationalId.getText().toString() + "</nationalid>"  + br +
                    "\t\t" + "<tel>" + txtMobileNo.getText().toString() + "</tel>" + br +
                    "\t\t" + "<birthdate></birthdate>" + br +
                    "\t\t" + "<otprequired>True</otprequired>" + br +
                    "\t" + "</body>" + br +
                    "</request>";

            // Kept in the field so openSmsVerify can forward the exact request text that was sent.
            activationRequest = requestBody;

            new StringBuilder().append("Activation: ").append(activationRequest);


            // Checked after the body is built, so an empty sysInfo still produces
            // activationRequest but no network call.
            if(sysInfo == null || sysInfo.isEmpty()) {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", 1, StyleResources.myToast_Is_Error).show();

            }
            else {
                postXmlRequest("https://licensing.example/api/activation/xmlrequest", requestBody);
            }
        }
        catch (Exception ex){
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", 1, StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * True only when an active network exists and reports both available and connected. Any
     * exception, such as a missing system service, gives false.
     */
    public boolean isNetworkAvailable() {

        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && activeNetworkInfo.isConnected();
        }
        catch (Exception e){
            e.getMessage();
            return false;
        }
    }

    /**
     * A missing value makes getString return null, and the equals call then throws. The catch
     * turns that into false, as it does for any value other than "2", such as "1".
     */
    public boolean isActivated(){
        try {
            SharedPreferences preferences = this.getSharedPreferences(userActivatedKey, MODE_PRIVATE);
            String activated = preferences.getString(userActivatedKey, null);
            return  activated.equals("2");
        }
        catch (Exception e){
            return  false;
        }
    }


    public PublicKey getOrCreatePublicKey(){

        // Captured before the switch to English, and restored on each return path, including the
        // catch.
        Locale currentLocale2 = Locale.getDefault();

        try{
            setLocale(Locale.ENGLISH);


            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before its aliases or
            // entries can be read.
            ks.load(null);
            Enumeration aliases = ks.aliases();
            boolean isRSAMasterCreated = false;
            while (aliases.hasMoreElements()) {
                String alias1 = (String) aliases.nextElement();
                new StringBuilder().append("Alias: ").append(alias1);
                // A RSA_MASTER entry that holds a private key gives back its certificate's public
                // key. The key pair built from it is not used further.
                if(alias1.equals("RSA_MASTER")) {

                    KeyStore.Entry entry = ks.getEntry("RSA_MASTER", null);
                    // Marks the alias as taken without a usable key. After the loop this leads to
                    // a null return instead of generating a key over the existing entry.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        isRSAMasterCreated = true;
                        continue;
                    }

                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                    KeyPair keyPair = new KeyPair(publicKey, privateKey);

                    setLocale(currentLocale2);
                    return publicKey;
                }
            }

            if(!isRSAMasterCreated) {

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                // Create a keypair and store it in the Android Keystore
                String keyAlias = "RSA_MASTER";
                // 2048-bit RSA with subject CN=RSA_MASTER and serial 1337, valid from now for one
                // year. Generating through the AndroidKeyStore provider stores the pair under the
                // alias, so later calls find it in the loop above.
                KeyPairGeneratorSpec kpgs = new KeyPairGeneratorSpec.Builder(getApplicationContext()).setAlias(keyAlias).setKeySize(2048).setSubject(new X500Principal("CN=" + keyAlias)).setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
                kpg.initialize(kpgs);
                KeyPair kp = kpg.generateKeyPair();

                setLocale(currentLocale2);

                return kp.getPublic();
            }
            else {
                setLocale(currentLocale2);
                return  null;
            }

        }
        catch (Exception e){
            setLocale(currentLocale2);
            e.toString();
            return null;
        }
    }

    /**
     * Uses the same three conditions as onResume. It returns false only when it has just built and
     * shown the permission dialog, which makes startActivation stop. When permission turns out to
     * be granted, a leftover dialog is dismissed and the result is true.
     */
    public boolean checkOverlayPermission() {
        if (OverlayPermissionHelper.isOverlayRequired()) {
            if (!OverlayPermissionHelper.isPermissionGranted(this)) {
                if (!Settings.canDrawOverlays(this)) {

                    if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                        overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                        View btnContinue = overlayPermissionDialog.getOkButton();
                        btnContinue.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                OverlayPermissionHelper.requestPermission(ActivationActivity.this);
                                overlayPermissionDialog.dismiss();
                            }
                        });

                        View btnCancel = overlayPermissionDialog.getCancelButton();
                        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                overlayPermissionDialog.dismiss();
                            }
                        });

                        overlayPermissionDialog.show();
                        return  false;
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
     * Toggles the hint audio. Stopping saves auto-play as false, which the delayed auto-click in
     * onCreate checks on later launches. Starting plays m0.mpeg and switches the icon to
     * volume_high.
     */
    public void playOrStopHint(View view){

        AppCompatImageView ivPlayHint = (AppCompatImageView) view;

        if(HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            ivPlayHint.setImageResource(DrawableIds.volume_off);

            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        }
        else {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg",
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            startPlayback(mediaPlayer);
                        }
                    }

                    , new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            // On the first completion, m0 is stopped, m1.mpeg is played, and
                            // auto-play is saved as true. Later completions do nothing because of
                            // the flag.
                            if(!hintFinished) {
                                hintFinished = true;
                                HintPlayer.stopPlayback();

                                HintPlayer.playHint(getApplicationContext(), "m1.mpeg",
                                        new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                HintPlayer.getMediaPlayer().start();
                                            }
                                        });

                                AppPreferences.setAutoPlayHint(getApplicationContext(), true);
                            }
                        }
                    }

            );

            ivPlayHint.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * The network check comes first. Validation, and with it any request, runs only when
     * isNetworkAvailable is true.
     */
    public void validateForm(View view) {
        if(!isNetworkAvailable()){
            StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", 1, StyleResources.myToast_Is_Error).show();
        }
        else
            validator.validate();
    }

    @Override
    public void onValidationSucceeded() {

        // The fields are rewritten with DeviceUtils.convertPersianDigits before the checks below,
        // so both the checks and the request body use the converted text.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));

        // The national code is checked before the mobile number, and the first failure sets an
        // inline error and stops.
        if(!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString())){
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        // For example, "09121234567" passes, while "98912123456" is rejected even though it has
        // the 11 characters the annotation needs.
        if(!txtMobileNo.getText().toString().startsWith("09")){
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }

        startActivation();

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Errors on EditText fields appear inline. Errors on any other view type become a toast
        // each.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, 1, StyleResources.myToast_Is_Error).show();
            }
        }
    }

    /**
     * The response listener cancels the progress dialog before parsing, so every reply, success or
     * not, clears it. Parsing errors, including those thrown by verifyActiveKey, end in the
     * generic toast from the catch.
     */
    public void postXmlRequest(final String url, String requestBody) {

        new StringBuilder().append("Activation request:").append(url);
        String finalRequestBody = requestBody;
        com.android.volley.toolbox.n sr = new com.android.volley.toolbox.n(1, url, new Response2.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                new StringBuilder().append("Activation Response: ").append(response);
                try {
                    // The Java literal yields the text <code id=\"0\"> with the backslashes
                    // included, so the match expects escaped quotes inside the response.
                    String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (code != null && code.equals("success")) {

                        String activeKey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                        String license = XmlUtils.extractBetween(response, "<license>", "</license>");

                        new StringBuilder().append("activekey: ").append(activeKey);


                        if (verifyActiveKey(activeKey)) {
                            // The whole response is stored. A later generateSysInfo with an empty
                            // cache reads the sysinfo element back out of it.
                            StorageHelper.saveAppLicense(response, ActivationActivity.this);
                            StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", 1, StyleResources.myToast_Is_Successfull).show();

                            // Passes the extracted license, an empty email, the literal customer
                            // code and the request URL to the SMS step, and this activity then
                            // finishes.
                            openSmsVerify(license, "",  "CUSTOMER_CODE", url);
                            return;
                        } else
                            StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", 1, StyleResources.myToast_Is_Error).show();
                    } else {
                        // Cleans the first code element for display. For example, <code
                        // id=\"12\">bad request</code> becomes id=12 bad request. If
                        // extractBetween returns null, the replaceAll call throws and the catch
                        // shows the generic toast.
                        String error = XmlUtils.extractBetween(response, "<code ", "</code>").replaceAll("\\\\", "").replaceAll("\"", "").replaceAll(">", " ");
                        StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error, 1, StyleResources.myToast_Is_Error).show();

                        final ErrorDialog dialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند" , error, "متوجه شدم");
                        View btnConfirm = dialog.getContinueButton();
                        btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                } catch (Exception e) {
                    StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", 1, StyleResources.myToast_Is_Error).show();
                }
            }
        }, new Response2.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure also cancels the progress dialog, and the toast appends the
                // error's message.
                progressDialog.cancel();
                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), 1, StyleResources.myToast_Is_Error).show();
                new StringBuilder().append("error: ").append(error.getMessage());
            }}) {
            // The overridden OooOOOO returns a one-entry map whose requestdata key holds the XML
            // body.
            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", finalRequestBody);
                return params;
            }
        };
        new StringBuilder().append("Activation Request: ").append(requestBody);
        RequestSingleton.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * Built the same way as postXmlRequest, but silent. A success element with a link stores it
     * through AppPreferences.putString, and any other reply or failure changes nothing.
     */
    public void requestHelpLink(final String url, String requestBody) {

        String finalRequestBody = requestBody;
        com.android.volley.toolbox.n sr = new com.android.volley.toolbox.n(1, url, new Response2.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (code != null && code.equals("success")) {
                        String link = XmlUtils.extractBetween(response, "<link>", "</link>");
                        AppPreferences.putString(getApplicationContext(), link);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },new Response2.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        } ) {
            @Override
            protected Map<String, String> OooOOOO() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", finalRequestBody);
                return params;
            }
        };

        RequestSingleton.getInstance(this).addToRequestQueue(sr);
    }

    /**
     * The fallback path after a missing messaging token. It does not reload sysInfo and relies on
     * the value left by the startActivation call that led here.
     */
    private void sendActivationRequest(){
        publicKey = getOrCreatePublicKey();

        if(publicKey == null) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در تولید کلید!", 1, StyleResources.myToast_Is_Error).show();
            return;
        }

        String br = "\n";

        final String requestBody = "<request>" + br +
                "\t" + "<application>7</application>" + br +
                "\t" + "<action>activation</action>" + br +
                "\t" + "<customercode>CUSTOMER_CODE</customercode>" + br +
                "\t" + "<body>" + br +
                "\t\t" + "<email></email>" + br +
                "\t\t" + "<sysinfo>" + sysInfo + "</sysinfo>" + br +
                "\t\t" + "<googletoken>" + null + "</googletoken>" + br +
                "\t\t" + "<GUID>" + guid + "</GUID>" + br +
                "\t\t" + "<publickey>" + encodePublicKey(publicKey) + "</publickey>" + br +
                "\t\t" + "<nationalid>" + txtNationalId.getText().toString() + "</nationalid>"  + br +
                "\t\t" + "<tel>" + txtMobileNo.getText().toString() + "</tel>" + br +
                "\t\t" + "<birthdate></birthdate>" + br +
                "\t\t" + "<otprequired>True</otprequired>" + br +
                "\t" + "</body>" + br +
                "</request>";


        activationRequest = requestBody;

        new StringBuilder().append("Activation: ").append(activationRequest);

        // As in startActivation, an empty sysInfo cancels progress and asks for permissions
        // instead of sending.
        if(sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", 1, StyleResources.myToast_Is_Error).show();
        }
        else {
            postXmlRequest("https://licensing.example/api/activation/xmlrequest", requestBody);
        }
    }

    public void fetchHelpLink() {
        try {

            // The customer code is "0" and the requested id is 5010. The body has the same
            // request/body layout as the activation request.
            final String requestBody = "<request>\n" +
                    "\t<application>7</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>" + "0" + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>5010</id>\n" +
                    "\t</body>\n" +
                    "</request>";

            new StringBuilder().append("Manual: ").append(requestBody);

            requestHelpLink("https://licensing.example/api/activation/xmlrequest", requestBody);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every value, including the activationRequest field, is put as a Serializable String extra.
     * The activity finishes after starting the SMS screen, so Back does not return here.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url){

        Intent i = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationRequest);
        i.putExtras(bundle);
        startActivity(i);

        if(progressDialog != null)
            progressDialog.cancel();

        finish();

    }
}
