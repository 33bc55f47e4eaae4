/*
 * Runs the registration screen that turns a mobile number and national ID into a verified
 * activation. onCreate screens the device, sends users already marked activated to
 * MKeyoneActivity, and otherwise sets up the form, a notification channel, a messaging topic call,
 * a date picker and a spoken hint. A submit tap goes through validateForm, the Saripaar validator
 * and onValidationSucceeded into startActivation. That method builds an XML request from sysInfo,
 * guid, an Android keystore RSA public key and the form fields, and sendActivationRequest posts
 * it. The response listener checks the returned active key against the embedded certificate, then
 * stores the response and moves on to SMSVerifyActivity. The fields sysInfo, guid, publicKey,
 * activationRequest and progressDialog are written by earlier steps and read by later ones, so
 * onCreate must run before any request is sent.
 */
package ir.zenmevio.special.dastine.activities;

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
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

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
import viewpump.ViewPump;
import app.ui.OverlayPermissionHelper;

import network.Response;
import network.VolleyError;

import security.RootDetector;

import device.DeviceInfo;

import xml.XmlUtils;

import date.DateConverter;
import date.JalaliDate;

import prirobex.CryptoUtils;

import taldabex.RequestSingleton;

/**
 * Implementing Validator.ValidationListener lets validator.validate() in validateForm report back
 * through onValidationFailed or onValidationSucceeded, which keeps the activation flow behind the
 * annotated field rules.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener
{
    /**
     * Serves as both the SharedPreferences file name and the key inside it in isActivated, and
     * only the stored string "2" counts as activated there.
     */
    public static String USER_ACTIVATED_KEY = "USER_ACTIVATED";
    private final int activationMode = 1;
    /**
     * Filled by getOrCreateKeyPair from the keystore entry or a newly generated pair, then encoded
     * into the publickey element of the activation XML.
     */
    PublicKey publicKey;
    /**
     * Saripaar checks these annotations only when validator.validate() runs, so an 11-character
     * value passes here, and onValidationSucceeded still checks for the "09" prefix afterwards.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;
    /**
     * Exactly 10 characters are required here, and onValidationSucceeded then runs
     * UserDataFragment.isValidNationalCode on the digit-converted text as a second gate.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    EditText txtNationalId;
    /**
     * Passed as-is to CryptoUtils.verifySignature in verifyActiveKey as the material that a
     * returned active key is checked against; changing it changes which server responses are
     * accepted.
     */
    public String certificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw==";
    TextView versionLabel;
    /**
     * dateUpdater and persianDate are used together only in the date picker callback, where
     * persianDate is filled, converted by dateUpdater and then read into formattedDate.
     */
    DateConverter dateUpdater;
    JalaliDate persianDate;
    public String APP_LICENSE_KEY = "APP_LICENSE";
    String issuerName = "PKI";
    /**
     * Stays null until loadSysInfo stores the result of getSysInfoHash, after which every
     * getSysInfoHash call returns this cached value, so one instance sends and verifies against a
     * single value.
     */
    private String sysInfo;
    ProgressDialog progressDialog;
    /**
     * Holds the last activation XML built, which openSmsVerify forwards as "activationInfo".
     * Inside sendActivationRequest a local StringRequest of the same name hides this field.
     */
    String activationRequest;
    String formattedDate;
    Validator validator;
    /**
     * Created lazily in getSysInfoHash when empty and sent in the GUID element, so the request
     * carries the same guid whose bytes produced sysInfo when no stored license supplied it.
     */
    String guid;
    PersianDatePickerDialog datePicker;
    /**
     * Set by the date picker callback as year/month/day with month and day padded to two
     * characters.
     */
    String birthDate;
    SuccessTwoButtonDialog overlayDialog;
    /**
     * Guards requestMiuiPermission so it runs on the first onResume of this instance only, not on
     * every return to the screen.
     */
    boolean permissionDialogShown = false;
    public String SHOULD_ACTIVATE_KEY = "SHOULD_ACTIVATE";
    /**
     * Lets the completion listener in playOrStopHint start the second clip once per instance, so
     * it cannot chain again after finishing itself.
     */
    boolean hintFinished = false;
    /**
     * Kept as a field so requestMiuiPermission can see a dialog already on screen and avoid
     * stacking a second one.
     */
    SuccessDialog miuiPermissionDialog = null;

    /**
     * Ends the activity when any environment heuristic matches; onCreate tests isFinishing right
     * after this call because finish() only schedules closing and does not stop onCreate.
     */
    private void checkDeviceEnvironment()
    {
        try {
            // DeviceInfo is built from the application context, and its isEmulator result is one
            // term of the combined check below.
            DeviceInfo deviceInfo = new DeviceInfo(this.getApplicationContext());
            /**
            Check if device has emulator
             **/
            String radioVersion = Build.getRadioVersion();
            new StringBuilder().append("radioVersion: ").append(radioVersion);
            String buildProduct = Build.PRODUCT;
            // Each flag below reads one android.os.Build property; the StringBuilder lines beside
            // them build text that is never stored or passed on.
            boolean vbox86 = buildProduct.contains("vbox");
            new StringBuilder().append("Build.PRODUCT: ").append(buildProduct);
            String buildFingerPrint = Build.FINGERPRINT;
            boolean testKeys = buildFingerPrint.endsWith("test-keys");
            new StringBuilder().append("Build.FINGERPRINT: ").append(buildFingerPrint);
            String buildHardWare = Build.HARDWARE;
            // Both substrings are checked on the lower-cased value, so a HARDWARE of "Intel_x86"
            // or "VBOX86" matches regardless of case.
            boolean goldFishOrRanchu = buildHardWare.toLowerCase().contains("intel") || buildHardWare.toLowerCase().contains("vbox");
            new StringBuilder().append("Build.HARDWARE: ").append(buildHardWare);
            String buildManufacturer = Build.MANUFACTURER;
            boolean genyMotion = buildManufacturer.equals("Genymotion");
            new StringBuilder().append("Build.MANUFACTURER: ").append(buildManufacturer);

            // Because && binds tighter than ||, testKeys && genyMotion acts as one term. The null
            // test comes before isEmpty and equals, so short-circuiting keeps a null radioVersion
            // from throwing, and any single true term finishes the activity.
            if (deviceInfo.isEmulator() || RootDetector.isRooted(this) || radioVersion == null || radioVersion.isEmpty()  ||
                    radioVersion.equals("1.0.0.0") || goldFishOrRanchu || testKeys && genyMotion || vbox86  || DeviceChecks.isCompromised()) {
                StyleableToast toast = StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
                finish();
            }
        }
        catch (Exception ex)
        {
            // Any exception during the checks is handled like a positive result: a fixed error
            // toast is shown and the activity finishes, so a failing probe never lets the screen
            // continue.
            ex.printStackTrace();
            StyleableToast toast = StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            finish();
        }
    }
    /**
     * The parameter is ignored and the player held by HintPlayer is started instead;
     * playOrStopHint passes this as a method reference in the third argument of
     * HintPlayer.startPlayback.
     */
    private static void startHintPlayback(MediaPlayer mediaplayer) {
        HintPlayer.getMediaPlayer().start();
    }
    /**
     * Stores getSysInfoHash into the field; since that method returns the field when it is already
     * set, repeated calls keep the first value.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException
    {
        sysInfo = getSysInfoHash();
    }
    /**
     * Changes both the JVM default locale and the application resources configuration, so text
     * formatted afterwards anywhere in the process follows the new locale until it is set again.
     */
    private void setAppLocale(Locale locale)
    {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    /**
     * Focus is requested at once, and the keyboard call is posted 200 ms later on the view's queue
     * so it runs after the focus change has been handled; any exception is only printed.
     */
    public static void showKeyboard(final Context contex, final EditText editText)
    {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) contex.getSystemService(INPUT_METHOD_SERVICE);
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
     * An empty hash returns false without contacting CryptoUtils. Otherwise the active key is
     * verified over the same cached sysInfo that went into the request, using the embedded
     * certificate.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException
    {
        String result = getSysInfoHash();
        if (result.equals(""))
            return false;
        return CryptoUtils.verifySignature(activeKey, result, certificate);
    }

    /**
     * Only for one manufacturer, compared in lower case with Locale.ROOT, this offers a dialog
     * whose button opens that vendor's permission editor for this package; any exception, such as
     * a failing startActivity, ends the method silently.
     */
    private void requestMiuiPermission() {
        try {
            String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            if ("xiaomi".equals(manufacturer)) {
                if (miuiPermissionDialog != null && miuiPermissionDialog.isShowing()) {
                    return;
                }
                // Declared final because the click listener below captures it, and the extra
                // carries this package name so the editor opens for this app.
                final Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", getPackageName());
                String title = "درخواست اجازه دسترسی";
                String content = "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید "
                        + "تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:"
                        + "\n" + " " + "\n" +
                        "- Display pop-up windows while running in the background" + "\n" +
                        "- Display popup window"
                        ;
                String button1Text = "باز کردن تنظیمات";
                miuiPermissionDialog = new SuccessDialog(this,title,content,button1Text);
                miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The button is briefly disabled before launching settings, so a quick
                        // double tap cannot start the editor twice.
                        DeviceUtils.disableViewFor500ms(v);
                        startActivity(localIntent);
                        miuiPermissionDialog.dismiss();
                    }
                });
                miuiPermissionDialog.show();
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Cancels the progress dialog, if one exists, before finish(), so the dialog is not left
     * attached to a window that is going away.
     */
    private void goToMainAndFinish(){
        Intent mkeyoneActivity = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(mkeyoneActivity);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }


    /**
     * The four arguments and the activationRequest field travel to SMSVerifyActivity as
     * Serializable bundle entries under fixed keys; this activity then finishes, so Back does not
     * return to the form.
     */
    private void openSmsVerify(String license, String email, String customerCode, String url) {
        Intent i = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", customerCode);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationRequest);
        i.putExtras(bundle);
        startActivity(i);
        if (progressDialog != null)
            progressDialog.cancel();
        finish();
    }

    private void checkActivatedState()
    {
        isActivated();
    }
    /**
     * getEncoded() on the public key gives its standard encoded bytes, which CryptoUtils.encode
     * turns into the text placed in the publickey element.
     */
    public static String encodePublicKey(PublicKey pk)
    {
        return CryptoUtils.encode(pk.getEncoded());
    }
    //اگر توکن کلود نداشت
    private void activateWithoutGoogleToken()
    {
        // Used by startActivation when no token value is returned; the null gToken is concatenated
        // into the googletoken element as the literal text "null".
        String gToken = null;
        publicKey = getOrCreateKeyPair();
        if (publicKey == null)
        {
            progressDialog.cancel();
            StyleableToast toast = StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            return;
        }
        // The same endpoint serves activation and the help link request, and the action element
        // inside the XML tells them apart.
        String url = "https://activation.service.example/api/activation/xmlrequest";

        // The element layout matches the one in startActivation; only the googletoken value
        // differs between the two paths.
        String xmlRequest = "<request>"
                + "\n" + "\t<application>7</application>"
                + "\n" + "\t<action>activation</action>"
                + "\n" + "\t<customercode>YOUR_CUSTOMER_CODE</customercode>"
                + "\n" + "\t<body>"
                + "\n" + "\t\t<email></email>"
                + "\n" + "\t\t<sysinfo>" + sysInfo + "</sysinfo>"
                + "\n" + "\t\t<googletoken>" + gToken + "</googletoken>"
                + "\n" + "\t\t<GUID>" + guid + "</GUID>"
                + "\n" + "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>"
                + "\n" + "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>"
                + "\n" + "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>"
                + "\n" + "\t\t<birthdate></birthdate>"
                + "\n" + "\t\t<otprequired>True</otprequired>"
                + "\n" + "\t</body>"
                + "\n" + "</request>";
        // Stored before the sysInfo check, so even an attempt stopped below replaces the previous
        // request text.
        activationRequest = xmlRequest;
        new StringBuilder().append("Activation: ").append(xmlRequest);
        // This check runs after getOrCreateKeyPair, so a keystore pair may already exist even when
        // no request is sent.
        if (sysInfo == null || sysInfo.isEmpty()) {
            progressDialog.cancel();
            StyleableToast toast = StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            return;
        }

        sendActivationRequest(url, xmlRequest);
    }

    /**
     * Chooses the value in three steps. It returns the cached field, or the text between sysinfo
     * tags in the stored license, or a digest of guid encoded by CryptoUtils. In the third case
     * the field is left null, and loadSysInfo is what stores it.
     */
    private String getSysInfoHash() throws NoSuchAlgorithmException
    {
        if (sysInfo == null)
        {
            String existingSysInfo = StorageHelper.getAppLicense(ActivationActivity.this);
            sysInfo = XmlUtils.extractBetween(existingSysInfo,  "<sysinfo>",  "</sysinfo>");
            if (sysInfo != null)
                return sysInfo;
            if (guid == null || guid.equals(""))
            {
                guid = UUID.randomUUID().toString();
            }

            // The guid is taken as UTF-16LE bytes, two per character, so a 36-character UUID gives
            // a 72-byte input; for "ab" the bytes are 61 00 62 00, a length of 4.
            String sysInfoHash = CryptoUtils.encode(CryptoUtils.digest(guid.getBytes(StandardCharsets.UTF_16LE), 0, guid.getBytes(StandardCharsets.UTF_16LE).length));
            return sysInfoHash;
        }
        return sysInfo;
    }
    /**
     * Disables the view at once and re-enables it 500 ms later through a runnable posted to the
     * view, which absorbs a second tap in that window.
     */
    public static void preventTwoClick(final View view)
    {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; a null NetworkInfo or any exception gives false.
     */
    public boolean isNetworkAvailable()
    {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }

    }
    /**
     * Runs in a fixed order: the overlay permission gate, the progress dialog, sysInfo, the token,
     * the key, the XML and the send. An exception at any step cancels the dialog and shows one
     * generic error.
     */
    public void startActivation()
    {
        try
        {
            // When checkOverlayPermission shows its dialog and returns false, activation stops
            // here before the progress dialog appears, and the user has to submit again after
            // granting.
            if (!checkOverlayPermission()) return;
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();
            loadSysInfo();
            // The result held in gToken chooses the path: null or empty goes to
            // activateWithoutGoogleToken, anything else is sent in the googletoken element.
            String    gToken = FirebaseInstanceId.getInstance().OooOOOO();

            new StringBuilder().append("Google token: ").append(gToken);

            // The progress dialog is cancelled before the fallback runs, and the fallback builds
            // and sends its own request.
            if (gToken == null || gToken=="")
            {
                progressDialog.cancel();
                activateWithoutGoogleToken();
                return;
            }
            new StringBuilder().append("Google Token: ").append(gToken);
            // Returns the public key of the existing RSA_MASTER entry or of a newly generated
            // pair; null means neither was obtained, and activation stops with a key error toast.
            publicKey = getOrCreateKeyPair();
            if (publicKey == null) {
                progressDialog.cancel();
                StyleableToast toast = StyleableToast.makeText(this, "خطا در تولید کلید!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
                return;
            }
            String url = "https://activation.service.example/api/activation/xmlrequest";

            String xmlRequest = "<request>"
                    + "\n" + "\t<application>7</application>"
                    + "\n" + "\t<action>activation</action>"
                    + "\n" + "\t<customercode>YOUR_CUSTOMER_CODE</customercode>"
                    + "\n" + "\t<body>"
                    + "\n" + "\t\t<email></email>"
                    + "\n" + "\t\t<sysinfo>" + sysInfo + "</sysinfo>"
                    + "\n" + "\t\t<googletoken>" + gToken + "</googletoken>"
                    + "\n" + "\t\t<GUID>" + guid + "</GUID>"
                    + "\n" + "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>"
                    + "\n" + "\t\t<nationalid>" + txtNationalId.getText().toString() + "</nationalid>"
                    + "\n" + "\t\t<tel>" + txtMobileNo.getText().toString() + "</tel>"
                    + "\n" + "\t\t<birthdate></birthdate>"
                    + "\n" + "\t\t<otprequired>True</otprequired>"
                    + "\n" + "\t</body>"
                    + "\n" + "</request>";
            activationRequest = xmlRequest;
            new StringBuilder().append("Activation: ").append(xmlRequest);
            // An empty or null sysInfo stops the request before sending and asks the user to grant
            // the requested permissions.
            if (sysInfo == null || sysInfo.isEmpty())
            {
                progressDialog.cancel();
                StyleableToast toast = StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
                return;
            }

            sendActivationRequest(url, xmlRequest);
        }
        catch (Exception ex)
        {
            progressDialog.cancel();
            StyleableToast toast = StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
        }
    }
    /**
     * A missing preference yields null, and the equals call then throws into the catch, which
     * returns false; any stored value other than "2" also returns false.
     */
    public boolean isActivated()
    {
        try
        {
            SharedPreferences preferences =  getSharedPreferences(USER_ACTIVATED_KEY,0);
            String userActivatedState = preferences.getString(USER_ACTIVATED_KEY, null);
            if (userActivatedState.equals("2"))
                return true;
        }
        catch (Exception ex)
        {
            return false;
        }
        return false;
    }
    /**
     * Returns true when no check is needed, when the helper reports popup permission, or when
     * Settings.canDrawOverlays is true, in which case any old dialog is dismissed. With no
     * permission it shows a dialog and returns false; if that dialog is already on screen, it
     * falls through to true.
     */
    public boolean checkOverlayPermission() {
        if (!OverlayPermissionHelper.isOverlayCheckNeeded()) return true;
        if (OverlayPermissionHelper.hasPopupPermission(ActivationActivity.this)) return true;
        if (!Settings.canDrawOverlays(this)) {
            if (overlayDialog == null || !overlayDialog.isShowing()) {
                // The two-button dialog takes the cancel label before the settings label; the OK
                // button opens the permission settings and the cancel button only closes the
                // dialog.
                overlayDialog = new SuccessTwoButtonDialog(ActivationActivity.this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");

                overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivationActivity.preventTwoClick(v);
                        OverlayPermissionHelper.openPermissionSettings(ActivationActivity.this);
                        overlayDialog.dismiss();

                    }
                });
                overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivationActivity.preventTwoClick(v);
                        overlayDialog.dismiss();
                    }
                });
                overlayDialog.show();
                return false;
            }
        } else {
            if (overlayDialog != null) {
                overlayDialog.dismiss();
            }
        }
        return true;
    }
    public int padTwoDigits(int value) {
        return value < 10 ? Integer.parseInt("0" + Integer.toString(value)) : value;
    }
    /**
     * Builds a fixed gethelplink request with customercode 0 and hands it to sendHelpRequest;
     * failures while building or queuing are printed and otherwise ignored.
     */
    public void requestHelpLink() {
        try {

            String xmlRequest = "<request>"
                    + "\n" + "\t<application>7</application>"
                    + "\n" + "\t<action>gethelplink</action>"
                    + "\n" + "\t<customercode>0</customercode>"
                    + "\n" + "\t<body>"
                    + "\n" + "\t\t<id>5010</id>"
                    + "\n" + "\t</body>"
                    + "\n" + "</request>";
            new StringBuilder().append("Manual: ").append(xmlRequest);
            String url = "https://activation.service.example/api/activation/xmlrequest";
            sendHelpRequest(url, xmlRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs keystore work with English as the default locale and puts the saved locale back after
     * generating a new pair or after an exception. It returns the existing RSA_MASTER public key,
     * a new one, or null on failure.
     */
    public PublicKey getOrCreateKeyPair() {
        KeyStore keyStore = null;
        java.util.Locale currentLocale = java.util.Locale.getDefault();
        try {
            setAppLocale(Locale.ENGLISH);
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before its
            // aliases or entries can be read.
            keyStore.load(null);
            boolean keyPairExists = false;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                new StringBuilder().append("Alias: ").append(alias);
                if (alias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                    // An RSA_MASTER entry that is not a PrivateKeyEntry sets keyPairExists, which
                    // skips generation, so the method ends returning null and callers show the key
                    // error toast.
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        keyPairExists = true;
                    } else {
                        // For a valid entry, the public key comes from the entry's certificate and
                        // is also written to the publicKey field before being returned.
                        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                        publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                        KeyPair kp = new KeyPair(publicKey, privateKey);
                        return publicKey;
                    }
                }
            }
            if (!keyPairExists) {
                // The certificate validity runs from now until the same moment one calendar year
                // later, as set by adding one YEAR to a copy of the current time.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
                // Binding the generator to the AndroidKeyStore provider stores the private key
                // there under RSA_MASTER, so later calls find it through the alias loop and only
                // the public key leaves this method.
                KeyPairGenerator kpg =
                        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                kpg.initialize(new KeyPairGeneratorSpec.Builder(
                        getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(1024)
                        .setSubject(new X500Principal("CN=RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());

                KeyPair kp = kpg.generateKeyPair();
                setAppLocale(currentLocale);
                PrivateKey privateKey = kp.getPrivate();
                return kp.getPublic();
            }
        } catch (Exception e) {
            setAppLocale(currentLocale);
            e.toString();
        }
        return null;
    }
    /**
     * Sends the request with Volley method 1, POST, and getParams supplies the XML as the single
     * form field "requestdata". On a success code the link is saved through AppPreferences; the
     * error listener is empty, so a failed request leaves no trace.
     */
    public void sendHelpRequest(String url, String requestData) {
        StringRequest activationRequest = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    String link;
                    // The Java literal turns into <code id=\"0\"> with backslashes before the
                    // quotes, so the match only succeeds when the response carries
                    // backslash-escaped quotes.
                    String activationStatusCode = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (activationStatusCode != null && activationStatusCode.equals("success")) {
                        link = XmlUtils.extractBetween(response, "<link>", "</link>");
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
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        RequestSingleton.getInstance(this).addToRequestQueue(activationRequest);
    }

    /**
     * Posts the activation XML the same way as sendHelpRequest. The listener then decides among
     * three outcomes: a verified key leads to saving and SMS verification, a bad key gives a
     * toast, and any other code gives an error toast and dialog.
     */
    public void sendActivationRequest(final String url, String requestData)
    {
        new StringBuilder().append("Activation request:").append(url);
        StringRequest activationRequest = new StringRequest(1, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                handleResponse(response);
            }

            public void handleResponse(String response)
            {
                // Cancelled first so that every outcome below, including the exception path,
                // removes the progress dialog.
                progressDialog.cancel();
                String license;
                new StringBuilder().append("Activation Response: ").append(response);
                try {
                    String activationStatusCode = XmlUtils.extractBetween(response,  "<code id=\\\"0\\\">",  "</code>");
                    if (activationStatusCode != null && activationStatusCode.equals("success"))
                    {
                        // The active key and license are read only after the success code matches,
                        // and the license is forwarded to SMSVerifyActivity only when
                        // verifyActiveKey accepts the key.
                        String activeKey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                        license = XmlUtils.extractBetween(response, "<license>", "</license>");
                        new StringBuilder().append("activekey: ").append(activeKey);
                        if (verifyActiveKey(activeKey))
                        {
                            // The whole response text is stored, not just the license or key,
                            // before the success toast and the move to SMSVerifyActivity.
                            StorageHelper.saveAppLicense(response, ActivationActivity.this);
                            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull);
                            toast.OooOO0();
                            openSmsVerify(license, "",  "YOUR_CUSTOMER_CODE", url);
                        } else {
                            StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                            toast.OooOO0();
                        }
                    } else {
                        // The text after "<code " is cleaned in three passes. For example,
                        // id=\"3\">Bad becomes id="3">Bad once backslashes are removed, then
                        // id=3>Bad once quotes are removed, then id=3 Bad. If no code element is
                        // found, the null result throws into the generic catch below.
                        String errorMsg = XmlUtils.extractBetween(response, "<code ", "</code>");
                        String replacedErrorMsg = errorMsg.replaceAll("\\\\", "");
                        String result = replacedErrorMsg.replaceAll("\"", "");
                        result = result.replaceAll(">", " ");
                        StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + result, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                        toast.OooOO0();
                        ErrorDialog dialog = new ErrorDialog(ActivationActivity.this, "پایان فرایند", result,"متوجه شدم");
                        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                ActivationActivity.preventTwoClick(v);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                catch (Exception ex)
                {
                    StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                    toast.OooOO0();
                }
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network and HTTP failures come here; the progress dialog is cancelled
                        // and error.getMessage() is appended to the toast, which shows "null" when
                        // the error has no message.
                        progressDialog.cancel();
                        StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                        toast.OooOO0();
                        new StringBuilder().append("error: ").append(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        new StringBuilder().append("Activation Request: ").append(requestData);
        // Add the request to the RequestQueue.
        RequestSingleton.getInstance(this).addToRequestQueue(activationRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Night mode 1 is AppCompatDelegate.MODE_NIGHT_NO, and it is set before super.onCreate so
        // this activity is created with the light theme.
        AppCompatDelegate.setDefaultNightMode(1);
        super.onCreate(savedInstanceState);
        // ViewPump is set up before setContentView so the views inflated from the layout pass
        // through the font interceptor.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()))
                .build());
        setContentView(LayoutResources.activity_activation);
        // Only the root instance of the task goes on
        if (!isTaskRoot())
        {
            finish();
            return;
        }

        checkDeviceEnvironment();
        // Stops the rest of setup when checkDeviceEnvironment has already called finish().
        if (isFinishing()) return;
        // Created here once, and the activation methods call it without null checks, so they rely
        // on onCreate having reached this line.
        progressDialog = new ProgressDialog(this);
        txtMobileNo = findViewById(ViewIds.txtmobileNo);
        // Tapping a non-empty field selects all of its text, so a new value replaces the old one;
        // the national ID field below does the same.
        txtMobileNo.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = txtMobileNo.getText().toString();
                if (!mobileNumber.isEmpty())
                    txtMobileNo.setSelection(0, txtMobileNo.getText().length());
            }
        });

        txtNationalId = findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nationalId = txtNationalId.getText().toString();
                if (!nationalId.isEmpty())
                    txtNationalId.setSelection(0, txtNationalId.getText().length());
            }
        });

        // The validator reads the Saripaar annotations on this activity's fields, so txtMobileNo
        // and txtNationalId must be assigned before validate() is called.
        validator = new Validator(this);
        validator.setValidationListener(this);
        versionLabel = findViewById(ViewIds.lblVersion);
        // An already activated user goes straight to MKeyoneActivity, and the version label,
        // sysInfo loading, notification channel and topic setup below run only for users who are
        // not activated.
        boolean isUserActivated = isActivated();
        if (isUserActivated)
        {
            goToMainAndFinish();
        }
        else
        {
            versionLabel.setText("Version: 2.9.0-72");
            try {
                // A NoSuchAlgorithmException is only printed here, leaving sysInfo null;
                // startActivation later calls loadSysInfo again before building the request.
                loadSysInfo();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Notification channels exist from API 26 (O) on; the channel is created with low
            // importance and its id and name come from string resources.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                String channelId = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                NotificationManager notificationManager = getSystemService(NotificationManager.class) ;
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW));
            }

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    new StringBuilder().append("Key: ").append(key).append(" Value: ").append(value);

                }
            }
            try {
                // Firebase is initialised before FirebaseMessaging is used. The completion result
                // picks between two string resources, and both messages are shown with the success
                // toast style.
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseMessaging.getInstance().OooOOO("weather").addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        String msg = getString(StringResources.msg_subscribed);
                        if (!task.OooOOO()) {
                            msg = getString(StringResources.msg_subscribe_failed);
                        }
                        StyleableToast toast = StyleableToast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull);
                        toast.OooOO0();
                    }
                });
            }
            catch (Exception e)
            {
                e.toString();
            }
        }


        persianDate = new JalaliDate();
        dateUpdater = new DateConverter();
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
                    public void onDateReady(DateModel dateReady) {
                        // Month and day are padded as text for birthDate; for example 1370, 3, 7
                        // gives "1370/03/07".
                        int year = dateReady.getYear();
                        int month = dateReady.getMonth();
                        int day = dateReady.getDay();

                        String monthAsString = month < 10 ? "0" + month : String.valueOf(month);
                        String dayAsString = day < 10 ? "0" + day : String.valueOf(day);
                        birthDate = year + "/" + monthAsString + "/" + dayAsString;

                        persianDate.setYear(year);
                        persianDate.setMonth(padTwoDigits(month));
                        persianDate.setDay(padTwoDigits(day));
                        // formattedDate is built from persianDate after dateUpdater.convert has
                        // run on it, so it reflects whatever convert leaves in that object.
                        dateUpdater.convert(persianDate);
                        formattedDate = persianDate.getYear() +"/"+persianDate.getMonth()+"/"+persianDate.getDay();
                        // After a date is chosen, focus and the keyboard move to the mobile number
                        // field through showKeyboard.
                        showKeyboard(ActivationActivity.this ,txtMobileNo);
                    }
                });
        checkActivatedState();

        // The help link is requested on every creation of this activity, and its result is written
        // only through AppPreferences in sendHelpRequest.
        requestHelpLink();

        AppCompatImageView hintButton = findViewById(ViewIds.ivPlayHint);
        // The hint button icon follows the saved auto-play preference, so the muted icon is shown
        // when auto-play was turned off last time.
        boolean autoPlayHint = AppPreferences.getAutoPlayHint(getApplicationContext());
        if (!autoPlayHint) hintButton.setImageResource(DrawableIds.volume_off);

        // After 2000 ms on the main thread, the hint plays automatically only if the view is still
        // attached and auto-play is on; the button is then disabled for 4000 ms so an early tap
        // cannot toggle it straight back.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (versionLabel.isAttachedToWindow())
                {
                    if (AppPreferences.getAutoPlayHint(getApplicationContext()))
                    {
                        hintButton.performClick();
                        DeviceUtils.disableViewFor4000ms(hintButton);
                    }
                }
            }
        }, 2000);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing HintPlayer on destroy, and on pause below, stops hint audio when the screen is
        // left; playOrStopHint sets up playback again on the next tap.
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
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }
    /**
     * On the first resume only, the vendor permission dialog is offered. Every resume then
     * re-checks overlay permission, so returning from the settings screen with permission granted
     * dismisses the old dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!permissionDialogShown) {
            permissionDialogShown = true;
            requestMiuiPermission();
        }
        if (!OverlayPermissionHelper.isOverlayCheckNeeded() ||
                OverlayPermissionHelper.hasPopupPermission(ActivationActivity.this))
            return;
        if (!Settings.canDrawOverlays(this)) {
            if (overlayDialog == null || !overlayDialog.isShowing()) {
                overlayDialog = new SuccessTwoButtonDialog(ActivationActivity.this,
                        "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                        "انصراف", "باز کردن تنظیمات");

                overlayDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        OverlayPermissionHelper.openPermissionSettings(ActivationActivity.this);
                        overlayDialog.dismiss();
                    }
                });
                overlayDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        overlayDialog.dismiss();
                    }
                });
                overlayDialog.show();
            }
        } else {
            if (overlayDialog != null) {
                overlayDialog.dismiss();
            }
        }
    }
    /**
     * Each failed rule reports its message inline on an EditText, and on any other kind of view it
     * is shown as an error toast.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors)
    {
        for (ValidationError error : errors)
        {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText)
            {
                ((EditText) view).setError(message);
            }
            else
            {
                StyleableToast toast = StyleableToast.makeText(this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
                toast.OooOO0();
            }
        }
    }

    @Override
    public void onValidationSucceeded()
    {
        // Digits are converted with DeviceUtils.convertPersianDigits and written back into both
        // fields, so the checks below and the request XML read the converted text.
        txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
        txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));
        if (!UserDataFragment.isValidNationalCode(txtNationalId.getText().toString()))
        {
            txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            return;
        }

        // After the national code passes, the mobile number must start with "09"; with the
        // 11-character rule, for example, "09123456789" is accepted.
        if (!txtMobileNo.getText().toString().startsWith("09"))
        {
            txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            return;
        }
        startActivation();
    }
    /**
     * Toggles the hint: stopping it sets the muted icon and turns auto-play off. Starting it plays
     * m0.mpeg, and on completion m1.mpeg follows once and auto-play is turned on; the loud icon is
     * set straight away, not after playback begins.
     */
    public void playOrStopHint(View view)
    {
        AppCompatImageView ivVolume = (AppCompatImageView) view;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            ivVolume.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            HintPlayer.startPlayback(getApplicationContext(), "m0.mpeg", ActivationActivity::startHintPlayback, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (hintFinished)
                        return;
                    hintFinished = true;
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
            ivVolume.setImageResource(DrawableIds.volume_high);
        }
    }
    /**
     * Checks the network before validating, so without a connection the user sees a toast and no
     * field errors; otherwise validate() reports through the listener callbacks.
     */
    public void validateForm(View view)
    {
        if (!isNetworkAvailable())
        {
            StyleableToast toast = StyleableToast.makeText(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error);
            toast.OooOO0();
            return;
        }
        validator.validate();
    }
}
