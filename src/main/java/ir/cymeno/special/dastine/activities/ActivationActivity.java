/*
 * Runs the first-launch activation screen. It screens the device, then either forwards an already
 * activated user to the main screen or collects a mobile number and national id, validates them,
 * and posts an XML activation request. That request carries a device sysinfo value, a messaging
 * token and the public half of an RSA key kept in the Android keystore under one alias. The
 * sysinfo comes from a stored license or from a fresh random UUID. A successful reply's active key
 * is verified against sysinfo with the embedded certificate before the reply is saved and the SMS
 * verification screen opens. Overlay and Xiaomi permission dialogs, a help-link fetch and a spoken
 * hint run alongside this flow.
 */
package ir.cymeno.special.dastine.activities;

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
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.Request;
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

import app.transport.FontHelper;
import app.ui.OverlayPermissionHelper;
import app.model.DateModel;
import app.model.DateModelListener;
import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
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

import network.Response2;
import network.VolleyError;

import security.RootDetector;

import device.DeviceInfo;

import xml.XmlUtils;

import calendar.DateConverter;
import calendar.JalaliDate;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

/**
 * Acts as its own Saripaar ValidationListener: validateForm calls formValidator.validate(), and
 * the result comes back through onValidationFailed or onValidationSucceeded on this same instance.
 */
public class ActivationActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Saripaar checks the raw text here, so the length must be exactly 11 characters before any
     * digit conversion; the 09 prefix is tested later in onValidationSucceeded.
     */
    @Length(min = 11, max = 11, message = "شماره تلفن همراه باید 11 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtMobileNo;

    /**
     * Only the length of exactly 10 characters is checked here; the content is tested afterwards
     * by UserDataFragment.isValidNationalCode once Persian digits have been converted.
     */
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText txtNationalId;

    public String shouldActivateKey = "SHOULD_ACTIVATE";
    /**
     * The same string serves as the SharedPreferences file name and as the key inside that file;
     * isUserActivated counts the user as activated only when the stored value is the string "3".
     */
    public static String USER_ACTIVATED_KEY = "USER_ACTIVATED";
    TextView versionLabel;

    /**
     * Base64 device identifier written into the sysinfo element and used by verifyActiveKey as the
     * data the server's active key is checked against. loadSysInfo fills it.
     */
    private String sysInfo;
    /**
     * This literal text is what goes into the customercode element and what is passed on as
     * customerCode to the SMS screen; nothing from the form changes it.
     */
    private final String customerCode = "CUSTOMER_CODE";
    /**
     * Created in onCreate and shared by the whole activation flow; each failure branch and the
     * network callbacks cancel it so the spinner does not stay up.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the last XML built by startActivation or submitActivation, so openSmsVerify can
     * forward it as activationInfo.
     */
    String activationRequestXml;

    /**
     * Random UUID string, created in getOrCreateSysInfo only when no stored sysinfo is found, then
     * sent in the GUID element.
     */
    String deviceGuid;
    /**
     * Assigned by the callers from getOrCreateKeyPair's return value, and also directly inside it
     * when an existing keystore entry is found.
     */
    PublicKey publicKey;

    // Certificate used to verify the activation key returned by the server
    public String licenseCertificate = "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1NWObtPAULoeVK3KgNRYCanRxRONDKRJTGAY9zrFjFSPoAEDTCABpmTJM3KECDaXFOcJqA5JIZ3QGoJRPMkQYTsItG7ISC1BZfuMoYCJQQLD2GLEmhCVARGCPI7qBAfuN2bCMPWYvTSSlspurgE0v5KLSHREUNMKU5ODRPFTeWKTUMNaVdEF6RHDgrwqUxnF7jPFFu59kscLbHLgZU7ulGOSatncvelAY/T2V0s5/FrkeauH3vWT+Qhvlch0rZwBl0R/GmZkR/BtcoutxxFR3Ay2WG7IL0mITr+VQQ52s+BggVDhCUG/+KfEuDvW1+iNbVEthQNwEldq7MuRy3CT2/rpR1xsyy/gJgw05W5TheEAq0BArHbmdE1aa/QF8in6VnpPtOujDqDvlJbmtRuFe+kJk40sS/+zrwluTXfzKNdmgzkOJH+RbYL/SwH1j2jmsBGZVVHnkRi8VXNwYEDusiK47CdGT5R9Qz5QW0mOclEQjKgkEYqwRYEzQwHRJjDpvuzGmAEMLBTx0ZtJJBzPTVYELaVOEUILvNKNNWgAcOoUbicZuXLRHprNIPbiDF8qSlsA9HfUnOyGWopsC5gwAysJkMgyL0lyq0eyc7zU8IdRR9BE2PnEgXBFMHpDMOR0QzsWG3Bw78RbzyU+RvJsbUNVnGRPPEXGa1BEsIGWP7NU9WwXySFZTrPMLmzRabumCa9/BAx/ERNeKN5HRlwEMyNY0MqEtHmJCXhZ3RuaMmZUZv6eUI2Dy55CF93jpTmgeprT2SmDL8bs7ffW59wkDVkf1FfQ7SxP5YyRD7ZP6PgPaST/gCJXdRTzQAAJuaqnmuM4y8TDVyYEPLTVXXEJ4O4aVODnUULQ1tRiS98iPt6fIePS3GOVWpiGu0H79cvb8xT6Ncdci1BM5V+/j3HL+9gbBBZy84O9iQFRXBCmHNJXLTFtvp1FrSsmHjV8kC+1ZdrxbqZohIeDXwHcYkJ9QDzvghU0fYvXj9xebI1PAHKZbpHqloBhp66ILx3OTPQJ1etIuaDOxfmLbEwnA5JqZISuIDdZws898RbGWwDLPOvW7qCHrYFqNm6KQ+Y84/x3aOP6wYGqQ0/Rog9d+Up1EKq9QTOt2WVUTONq1I4L0GlWqnR6PeCpT4V4M9ZHamK3pLY6dxPhqqUhHWBcz9aTKZ4kS6tjPJo26AqKDCNWb==";
    public String licenseKeyName = "APP_LICENSE";
    /**
     * Compared with the request code delivered to onRequestPermissionsResult.
     */
    private final int requestCode = 1;

    Validator formValidator;
    JalaliDate persianDate;
    DateConverter dateConverter;
    PersianDatePickerDialog datePicker;
    /**
     * selectedDateText keeps the picked values as y/mm/dd text, while selectedDate is built from
     * persianDate after dateConverter has processed it.
     */
    String selectedDate,selectedDateText;
    String pkiTag = "PKI";

    /**
     * Kept in a field so onResume and checkOverlayPermission can tell whether a dialog is already
     * on screen and avoid stacking a second one.
     */
    SuccessTwoButtonDialog overlayPermissionDialog;
    SuccessDialog miuiPermissionDialog;
    /**
     * Once-per-instance guard: the Xiaomi prompt is attempted only on the first onResume of this
     * activity.
     */
    boolean miuiSettingsOpened = false;
    /**
     * Makes the follow-up hint m1.mpeg play only after the first completion of m0.mpeg; it is
     * never reset, so this happens once per activity instance.
     */
    boolean hintCompleted = false;

    /**
     * Focus is requested at once, but the keyboard is asked for 200 ms later so the focus change
     * has taken effect first. Failures are only printed, so a missing input service leaves the
     * keyboard closed without crashing.
     */
    public static void focusAndShowKeyboard(Context context, EditText editText) {
        try {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any open spinner and finishes this activity, so Back from the main screen does not
     * return to activation.
     */
    private void openMainScreen() {
        Intent mainIntent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(mainIntent);
        if(progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Ignores the MediaPlayer it is passed and starts whatever player HintPlayer.getMediaPlayer()
     * returns when it is called; it serves as the prepared callback for both hint files.
     */
    private static void startHintPlayback(MediaPlayer mp) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Changes the JVM default locale and the application resources' configuration together.
     * getOrCreateKeyPair uses it to switch to English around key generation and to restore the
     * saved locale afterwards.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources res = getApplicationContext().getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Any single indicator ends the activity with an error toast: a suspicious DeviceInfo, root, a
     * missing or placeholder baseband version, Intel or vbox hardware, test-keys on Genymotion, a
     * vbox product, or DeviceChecks reporting compromise. An exception raised while checking also
     * finishes the activity, with a fixed message.
     */
    private void checkDeviceSecurity() {
        try {
            DeviceInfo d = new DeviceInfo(this.getApplicationContext());
            String radioVersion = Build.getRadioVersion();
            boolean isVBox86 = Build.PRODUCT.contains("vbox");
            boolean isTestKey = Build.FINGERPRINT.endsWith("test-keys");
            // Both hardware tests use the lower-cased string, so "Intel" and "INTEL" match just as
            // "intel" does.
            boolean isIntel = Build.HARDWARE.toLowerCase().contains("intel") || Build.HARDWARE.toLowerCase().contains("vbox");
            boolean isGenymotion = Build.MANUFACTURER.equals("Genymotion");

            if(d.isSuspicious() ||
                    RootDetector.isRooted(this) ||
                    (radioVersion==null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0")) || //no baseband
                    isIntel || //isX86
                    (isTestKey && isGenymotion) || //isGenymotion
                    isVBox86 || //isVBox86
                    DeviceChecks.isCompromised()) {
                StyleableToast.makeText(this, getString(StringResources.execution_error), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                this.finish();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            StyleableToast.makeText(this, "امکان اجرای برنامه بر روی تلفن همراه شما وجود ندارد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            this.finish();
        }
    }

    /**
     * Caches the result in the field; later getOrCreateSysInfo calls then return it straight away,
     * and the value stays the same for the life of the activity.
     */
    private void loadSysInfo() throws NoSuchAlgorithmException {
        sysInfo = getOrCreateSysInfo();
    }

    /**
     * The continue button retries through submitActivation, which builds the same request without
     * a token, so activation can go ahead when the messaging token is unavailable.
     */
    private void showGoogleTokenError() {
        ErrorDialog d = new ErrorDialog(this, "توجه",getResources().getString(StringResources.google_token_error),"متوجه شدم");
        d.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                submitActivation();
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Rejects at once when no sysinfo can be produced. Otherwise it hands the server's active key,
     * the sysinfo string and the embedded Base64 certificate to CryptoUtils.verifySignature, whose
     * boolean is the result.
     */
    private boolean verifyActiveKey(String activeKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
        String genInfo = getOrCreateSysInfo();
        if(genInfo.equals("")){
            return false;
        }else{
            return CryptoUtils.verifySignature(activeKey, genInfo, licenseCertificate);
        }
    }

    /**
     * Acts only when the manufacturer, lower-cased with the root locale, equals "xiaomi". It
     * prepares an intent for the MIUI permission editor with this package name and opens it from
     * the dialog button. Any exception is swallowed, so a failure simply leaves no prompt.
     */
    private void requestXiaomiPermission() {
        try {
            final String desiredString = "xiaomi";
            String deviceLowerCase = android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT);

            if (desiredString.equals(deviceLowerCase)) {
                if(miuiPermissionDialog==null || !miuiPermissionDialog.isShowing()) {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    miuiPermissionDialog = new SuccessDialog(this, "درخواست اجازه دسترسی", "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:"+"\n"+" "+"\n"+"- Display pop-up windows while running in the background"+"\n"+"- Display popup window","باز کردن تنظیمات");
                    miuiPermissionDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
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
     * Passes the license text, email, customer code, URL and the request XML as serializable
     * extras, then cancels the spinner and finishes this screen so Back does not return to
     * activation.
     */
    private void openSmsVerify(String license, String email, String nationalid, String url) {
        Intent smsverifyIntent = new Intent(getApplicationContext(), SMSVerifyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("license", license);
        bundle.putSerializable("email", email);
        bundle.putSerializable("customerCode", nationalid);
        bundle.putSerializable("url", url);
        bundle.putSerializable("activationInfo", activationRequestXml);

        smsverifyIntent.putExtras(bundle);
        startActivity(smsverifyIntent);
        if(progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Token-less version of startActivation, reached from showGoogleTokenError. It expects sysInfo
     * and the progress dialog to be set up already by startActivation.
     */
    private void submitActivation() {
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
        // getOrCreateKeyPair reports its own failures by returning null, so this check is what
        // stops the request when no key is available.
        if(publicKey==null) {
            progressDialog.cancel();
            StyleableToast.makeText(this,"خطا در تولید کلید!",Toast.LENGTH_LONG,StyleResources.myToast_Is_Error).show();
            return;
        }

        // Concatenating the Java null literal writes the text null into googletoken. Only
        // nationalid and tel are HTML-escaped; the other values are inserted as they are.
        String activationRequest = "<request>\n" +
                "\t<application>8</application>\n" +
                "\t<action>activation</action>\n" +
                "\t<customercode>" + customerCode + "</customercode>\n" +
                "\t<body>\n" +
                "\t\t<email></email>\n" +
                "\t\t<sysinfo>"+this.sysInfo+"</sysinfo>\n" +
                "\t\t<googletoken>"+null+"</googletoken>\n" +
                "\t\t<GUID>"+deviceGuid+"</GUID>\n" +
                "\t\t<publickey>"+encodePublicKey(publicKey)+"</publickey>\n" +
                "\t\t<nationalid>"+TextUtils.htmlEncode(txtNationalId.getText().toString())+"</nationalid>\n" +
                "\t\t<tel>" + TextUtils.htmlEncode(txtMobileNo.getText().toString()) + "</tel>\n" +
                "\t\t<birthdate></birthdate>\n" +
                "\t\t<otprequired>True</otprequired>\n" +
                "\t</body>\n" +
                "</request>";
        activationRequestXml = activationRequest;
        // A null or empty sysInfo means no device identifier could be produced, so nothing is sent
        // and the user is asked to grant the requested permissions.
        if (this.sysInfo != null && !this.sysInfo.isEmpty()){
            try {
                sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", activationRequest);
            } catch (UnsupportedEncodingException e) {
                progressDialog.cancel();
                e.printStackTrace();
            }
        } else {
            progressDialog.cancel();
            StyleableToast.makeText(this,"لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        }
    }

    /**
     * Resolution order: the cached field; then the sysinfo element of the stored license; then a
     * new random GUID. For the GUID, a 36-character UUID string becomes 72 UTF-16LE bytes and 96
     * Base64 characters. The generated value is returned without being stored in the field;
     * loadSysInfo is what caches it.
     */
    private String getOrCreateSysInfo() throws NoSuchAlgorithmException {
        if (this.sysInfo == null){

            String orPlace = StorageHelper.getAppLicense(this);
            this.sysInfo = XmlUtils.extractBetween(orPlace, "<sysinfo>", "</sysinfo>");

            if (this.sysInfo != null){
                return this.sysInfo;
            }
            if (this.deviceGuid == null || this.deviceGuid.equals("")){
                this.deviceGuid = UUID.randomUUID().toString();
            }

            // building SYSInfo
            byte[] guidT = deviceGuid.getBytes(StandardCharsets.UTF_16LE);
            byte[] guidBuffer = CryptoUtils.sliceBytes(guidT, 0, guidT.length);
            return CryptoUtils.toBase64(
                    guidBuffer
            );
        }
        return sysInfo;
    }

    /**
     * getEncoded gives the key's standard encoded form (X.509 SubjectPublicKeyInfo for an RSA
     * public key), and that form is sent Base64-encoded in the publickey element.
     */
    public static String encodePublicKey(PublicKey publicKey) {
        return CryptoUtils.toBase64(publicKey.getEncoded());
    }

    private void loadSavedState() {
        boolean activated = isUserActivated();
    }

    /**
     * Disables the view for 500 ms so a quick double tap cannot run the same action twice.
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
     * Flow: overlay permission check, spinner, sysinfo, messaging token, keystore key, XML, then
     * POST. Every early exit cancels the spinner and shows a toast, and any unexpected exception
     * ends in the generic grant-failure toast.
     */
    public void startActivation() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            // If the overlay dialog has just been shown, this returns before the spinner appears;
            // the user must submit again after granting the permission.
            if (!checkOverlayPermission()) {
                return;
            }
            progressDialog.setMessage("در حال فعالسازی ...");
            progressDialog.show();

            loadSysInfo();

            // The synchronous token getter can return null while registration is still in
            // progress; that case goes to showGoogleTokenError, which offers the token-less
            // submitActivation.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token == null || token == "") {
                progressDialog.cancel();
                StyleableToast.makeText(this, "خطا در اتصال به سرورهای نوتیفیکیشن!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Information).show();
                showGoogleTokenError();
                return;
            } else {
                StyleableToast.makeText(this, "اتصال به سرور نوتیفیکیشن با موفقیت انجام شد!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
            }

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
            if(publicKey==null) {
                progressDialog.cancel();
                StyleableToast.makeText(this,"خطا در تولید کلید!",Toast.LENGTH_LONG,StyleResources.myToast_Is_Error).show();
                return;
            }

            String activationRequest = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>activation</action>\n" +
                    "\t<customercode>" + customerCode + "</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<email></email>\n" +
                    "\t\t<sysinfo>" + this.sysInfo + "</sysinfo>\n" +
                    "\t\t<googletoken>" + token + "</googletoken>\n" +
                    "\t\t<GUID>" + deviceGuid + "</GUID>\n" +
                    "\t\t<publickey>" + encodePublicKey(publicKey) + "</publickey>\n" +
                    "\t\t<nationalid>" + TextUtils.htmlEncode(txtNationalId.getText().toString()) + "</nationalid>\n" +
                    "\t\t<tel>" + TextUtils.htmlEncode(txtMobileNo.getText().toString()) + "</tel>\n" +
                    "\t\t<birthdate></birthdate>\n" +
                    "\t\t<otprequired>True</otprequired>\n" +
                    "\t</body>\n" +
                    "</request>";
            activationRequestXml = activationRequest;

            // The request goes out only when sysInfo holds a value; otherwise the user is told to
            // grant permissions and the spinner is closed.
            if (this.sysInfo != null && !this.sysInfo.isEmpty()) {
                try {
                    sendActivationRequest("https://activation.vendor.example/api/activation/xmlrequest", activationRequest);
                } catch (UnsupportedEncodingException e) {
                    progressDialog.cancel();
                    e.printStackTrace();
                }
            } else {
                progressDialog.cancel();
                StyleableToast.makeText(this, "لطفا دسترسی های درخواست شده را اعطا بفرمایید.", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            }
        } catch (Exception ex) {
            progressDialog.cancel();
            StyleableToast.makeText(this, "خطا در فرایند اعطای مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so AppCompat resolves the light theme from the start instead
        // of recreating the activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        // Installed before setContentView so the Calligraphy interceptor is already in place when
        // the layout inflates and can apply the default font path.
        FontHelper.install(
                FontHelper.newBuilder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()
                        ))
                        .build()
        );

        setContentView(LayoutResources.activity_activation);
        // When this instance is not the root of its task, it closes immediately instead of running
        // the activation screen a second time.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // This runs before the fields are bound. finish() only schedules closing, so onCreate
        // returns here once the check has finished the activity.
        checkDeviceSecurity();
        if (isFinishing()) return;

        // Created before any path below that shows or cancels it.
        progressDialog = new android.app.ProgressDialog(this);

        txtMobileNo = (EditText) findViewById(ViewIds.txtmobileNo);
        // Tapping a filled field selects all its text, so typing replaces the old value instead of
        // appending to it.
        txtMobileNo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!txtMobileNo.getText().toString().isEmpty()) {
                    txtMobileNo.setSelection(0,txtMobileNo.getText().length());
                }
            }
        });
        txtNationalId = (EditText) findViewById(ViewIds.txtNationalId);
        txtNationalId.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!txtNationalId.getText().toString().isEmpty()) {
                    txtNationalId.setSelection(0,txtNationalId.getText().length());
                }
            }
        });
        // The validator reads the Saripaar annotations on the fields of this instance, so the two
        // EditText fields must be bound above before validate runs.
        formValidator = new Validator(this);
        formValidator.setValidationListener(this);

        versionLabel = findViewById(ViewIds.lblVersion);
        // Activated users go straight to the main screen; the setup after this if/else still runs
        // in both branches.
        boolean activated = isUserActivated();
        if(activated){
            openMainScreen();
        }
        else{
            versionLabel.setText("Version: 2.9.0-72");
            try {loadSysInfo();} catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            NotificationManager manager;

            // Notification channels exist only from API 26, so older versions skip creating one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId  = getString(StringResources.default_notification_channel_id);
                String channelName = getString(StringResources.default_notification_channel_name);
                manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_LOW));
            }

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                }
            }

            // Firebase is initialised here before the topic subscription; the completion toast
            // reports success or failure. Any exception is swallowed so the screen still opens.
            try {
                FirebaseApp.initializeApp(this.getApplicationContext());
                FirebaseMessaging.getInstance().subscribeToTopic("weather")
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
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
        persianDate = new JalaliDate();
        dateConverter = new DateConverter();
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
                        // The picked values are formatted with two-digit month and day, for
                        // example year 1365, month 3, day 7 gives the text "1365/03/07".
                        int y = dateModel.getYear();
                        int m = dateModel.getMonth();
                        int d = dateModel.getDay();

                        selectedDateText = y + "/" + ((m<10)?"0"+m:m) + "/" + ((d<10)?"0"+d:d);
                        persianDate.setYear(y);
                        persianDate.setMonth(padTwoDigits(m));
                        persianDate.setDay(padTwoDigits(d));
                        // selectedDate is read from persianDate after convert, so it reflects
                        // whatever convert writes back, while selectedDateText keeps the values as
                        // picked.
                        dateConverter.convert(persianDate);
                        selectedDate = persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay();
                        // Once a date is chosen, focus moves to the mobile field and the keyboard
                        // opens.
                        focusAndShowKeyboard(ActivationActivity.this, txtMobileNo);
                    }
                });
        this.loadSavedState();
        try {
            // Fire-and-forget request whose reply only updates a stored preference; failures do
            // not affect activation.
            requestHelpLink();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The icon reflects the stored auto-play preference before any playback starts.
        AppCompatImageView playHintButton = ((AppCompatImageView)findViewById(ViewIds.ivPlayHint));
        if(!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            playHintButton.setImageResource(DrawableIds.volume_off);
        }
        // After 2 seconds the button is clicked only if the screen is still attached and auto-play
        // is on. The 4-second disable keeps the user from tapping it again while the hint starts.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(versionLabel.isAttachedToWindow()) {
                    if(AppPreferences.getAutoPlayHint(getApplicationContext())) {
                        playHintButton.performClick();
                        DeviceUtils.disableViewFor4000ms(playHintButton);
                    }
                }
            }
        }, 2000);
    }

    public int padTwoDigits(int digit) {
        return (digit < 10)?Integer.parseInt("0" + Integer.toString(digit)):digit;
    }

    /**
     * Returns the public key of the RSA pair under alias RSA_MASTER, generating the pair when the
     * alias is absent. It gives null if the alias holds something other than a private-key entry,
     * or on any exception. Generation runs with the app locale switched to English, and the saved
     * locale is put back after generation and in the catch.
     */
    public PublicKey getOrCreateKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException,
            UnrecoverableEntryException {
        final String alias = "RSA_MASTER";
        Locale localeBackup = Locale.getDefault();
        try {

            setAppLocale(Locale.ENGLISH);

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // load(null) is how the AndroidKeyStore provider is initialised; it takes no stream
            // and no password.
            ks.load(null);
            Enumeration<String> enumeration = ks.aliases();

            // Set when RSA_MASTER exists but is not a private-key entry; the method then returns
            // null rather than generating a new pair over it.
            boolean failedToLoadRSA_MASTER = false;
            while (enumeration.hasMoreElements()) {
                String myalias = enumeration.nextElement();

                if (myalias.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = ks.getEntry(alias, null);
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                        // The certificate stored with the entry supplies the public key, which is
                        // also written to the field before being returned.
                        publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
                        KeyPair kpTmp = new KeyPair(publicKey, privateKey);
                        return publicKey;
                    }
                    failedToLoadRSA_MASTER = true;
                }
            }
            if(failedToLoadRSA_MASTER) return null;

            // Generating through the AndroidKeyStore provider stores the new pair under the alias,
            // so the next call finds it in the loop above instead of creating another.
            java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // The self-signed certificate is valid from now until one year later; the key is 1024
            // bits, the subject is CN=RSA_MASTER and the serial number is fixed.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                    .setAlias(alias)
                    .setKeySize(1024)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            kpg.initialize(spec);
            KeyPair kp = kpg.generateKeyPair();
            setAppLocale(localeBackup);
            kp.getPrivate();
            return kp.getPublic();
        } catch (Exception ee) {
            setAppLocale(localeBackup);
            ee.toString();
            return null;
        }
    }

    /**
     * True only when an active network exists and reports both available and connected; any
     * exception leaves the result false.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            result = netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (Exception ex) {
            String msg = ex.getMessage();
        }
        return result;
    }

    /**
     * Any exception while reading preferences counts as not activated, as does a missing value or
     * any value other than "3".
     */
    public boolean isUserActivated() {
        SharedPreferences shared;
        boolean activated = false;
        try {
            shared = getSharedPreferences(USER_ACTIVATED_KEY, MODE_PRIVATE);
            String value = shared.getString(USER_ACTIVATED_KEY, null);
            if(value !=null && value.equals("3")){
                activated = true;
            }
        }catch (Exception ex){}

        return activated;
    }

    /**
     * POSTs the XML as the form field requestdata. Only a success code leads to the link being
     * stored through AppPreferences; error responses and failures are ignored.
     */
    public void sendHelpLinkRequest(String url, String xml) throws UnsupportedEncodingException {
        com.android.volley.toolbox.StringRequest myReq = new com.android.volley.toolbox.StringRequest(
                Request.Method.POST,
                url,
                new Response2.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            // The Java literal includes backslashes before the quotes, so it
                            // matches a response that carries the text <code id=\"0\"> with
                            // escaped quotes.
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null && code.equals("success")) {
                                String helpLink = XmlUtils.extractBetween(response, "<link>", "</link>");
                                AppPreferences.putString(getApplicationContext(),helpLink);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response2.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", xml);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Same POST format as the help-link request. The success listener cancels the spinner, checks
     * the code, verifies the active key, and then either saves the license and opens SMS
     * verification or shows the server's error code.
     */
    public void sendActivationRequest(String url, String xml) throws UnsupportedEncodingException {
        com.android.volley.toolbox.StringRequest myReq = new com.android.volley.toolbox.StringRequest(
                Request.Method.POST,
                url,
                new Response2.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cancelled first so every outcome below, including an exception, clears
                        // the spinner.
                        progressDialog.cancel();
                        try {
                            String code = XmlUtils.extractBetween(response, "<code id=\\\"0\\\">", "</code>");
                            if (code != null && code.equals("success")) {
                                String activekey = XmlUtils.extractBetween(response, "<activekey>", "</activekey>");
                                String info = XmlUtils.extractBetween(response, "<license>", "</license>");
                                // Only a key that verifies against this device's sysinfo lets the
                                // response be saved; otherwise the customer code is reported as
                                // invalid and nothing is stored.
                                if (verifyActiveKey(activekey)) {
                                    // The whole response string is stored, not only the license
                                    // element.
                                    StorageHelper.saveAppLicense(response, ActivationActivity.this);
                                    StyleableToast.makeText(ActivationActivity.this, "مجوز با موفقیت تایید شد", Toast.LENGTH_LONG, StyleResources.myToast_Is_Successfull).show();
                                    // Passes the fixed customerCode text and the same request URL,
                                    // with an empty email.
                                    openSmsVerify(info, "", customerCode, url);
                                } else {
                                    StyleableToast.makeText(ActivationActivity.this, "کد مشتری نامعتبر است", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                                }
                            } else {
                                // Worked example: a span of <code id=\"12\">fail</code> gives
                                // id=\"12\">fail; removing backslashes and quotes gives
                                // id=12>fail, and replacing > gives "id=12 fail".
                                String errorCode = XmlUtils.extractBetween(response, "<code ", "</code>").replaceAll("\\\\", "").replaceAll("\"", "").replaceAll(">", " ");
                                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + errorCode, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                                ErrorDialog d = new ErrorDialog(ActivationActivity.this, "پایان فرایند", errorCode,"متوجه شدم");
                                d.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        preventTwoClick(v);
                                        d.dismiss();
                                    }
                                });
                                d.show();
                            }
                        } catch (Exception e) {
                            // Any exception while reading or verifying the response ends here with
                            // the generic license-check error.
                            StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
                        }
                    }
                }, new Response2.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show Volley's message after the same generic prefix.
                progressDialog.cancel();
                StyleableToast.makeText(ActivationActivity.this, "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes the returned map as the POST body, so the server receives
                // requestdata=<xml>.
                Map<String, String> params = new HashMap<>();
                params.put("requestdata", xml);
                return params;
            }
        };
        RequestSingleton.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Returns false only in the call that newly shows the permission dialog. If no overlay is
     * required, the permission is already granted, or the dialog is already on screen, it returns
     * true.
     */
    public boolean checkOverlayPermission() {
        boolean overlayIssue = false;
        if(OverlayPermissionHelper.isOverlayRequired()) {
            if(!OverlayPermissionHelper.hasOverlayPermission(this)) {
                // If the settings check says overlays are allowed, any dialog left from an earlier
                // prompt is dismissed.
                if (!Settings.canDrawOverlays(this)) {
                    if(overlayPermissionDialog==null || !overlayPermissionDialog.isShowing()) {
                        overlayPermissionDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                        overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                preventTwoClick(v);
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
                        overlayIssue = true;
                    }
                } else {
                    if(overlayPermissionDialog != null){
                        overlayPermissionDialog.dismiss();
                    }
                }
            }
        }
        return !overlayIssue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here and in onPause stops the hint whenever the user leaves the screen.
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

        if(requestCode == this.requestCode && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * Runs the Xiaomi prompt once per instance, then repeats the overlay check on every resume.
     * Returning from the settings screen with the permission granted dismisses a dialog left on
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!miuiSettingsOpened) {
            miuiSettingsOpened = true;
            requestXiaomiPermission();
        }

        // Same conditions and dialog as checkOverlayPermission, but here the dialog is only shown
        // or dismissed and nothing is returned.
        if(OverlayPermissionHelper.isOverlayRequired()) {
            if(!OverlayPermissionHelper.hasOverlayPermission(this)) {
                if (!Settings.canDrawOverlays(this)) {
                    if(overlayPermissionDialog==null || !overlayPermissionDialog.isShowing()) {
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
                    if(overlayPermissionDialog != null){
                        overlayPermissionDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Each failing view gets its collated message, which joins every failed rule for that view;
     * for example, an empty mobile field can fail both NotEmpty and Length. Failures on views that
     * are not EditText are shown as toasts.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                StyleableToast.makeText(this, message, Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        try {
            // Converted text is written back into the fields, so both the checks below and the XML
            // built later see the converted digits.
            txtMobileNo.setText(DeviceUtils.convertPersianDigits(txtMobileNo.getText().toString()));
            txtNationalId.setText(DeviceUtils.convertPersianDigits(txtNationalId.getText().toString()));

            if (!UserDataFragment.isValidNationalCode(this.txtNationalId.getText().toString())) {
                txtNationalId.setError("فیلد کد ملی نامعتبر است!");
            } else if (!this.txtMobileNo.getText().toString().startsWith("09")) {
                txtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
            } else {
                startActivation();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a gethelplink request with customercode 0 and the fixed id, and sends it. All
     * exceptions are printed and swallowed, so onCreate is never interrupted by this call.
     */
    public void requestHelpLink() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            String id = "5010";
            String activationRequest = "<request>\n" +
                    "\t<application>8</application>\n" +
                    "\t<action>gethelplink</action>\n" +
                    "\t<customercode>0</customercode>\n" +
                    "\t<body>\n" +
                    "\t\t<id>" + id + "</id>\n" +
                    "\t</body>\n" +
                    "</request>";
            try {
                sendHelpLinkRequest("https://activation.vendor.example/api/activation/xmlrequest", activationRequest);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works as a toggle: a stop turns auto-play off, and a full first playback turns it back on.
     * Playback starts with m0.mpeg; when it completes the first time, m1.mpeg plays.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView playHintButton = ((AppCompatImageView)view);
        if(HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            playHintButton.setImageResource(DrawableIds.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(),false);
        }
        else {
            HintPlayer.startPlayback(getApplicationContext(), "m" + 0 + ".mpeg", b -> {
                startHintPlayback(b);
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer b) {
                    // Guarded so that a completion of m1.mpeg on the same player does not trigger
                    // another follow-up.
                    if(!hintCompleted) {
                        hintCompleted = true;
                        HintPlayer.stopPlayback();
                        HintPlayer.playHint(ActivationActivity.this.getApplicationContext(), "m" + 1 + ".mpeg", new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                startHintPlayback(mediaPlayer);
                            }
                        });
                        AppPreferences.setAutoPlayHint(getApplicationContext(),true);
                    }
                }
            });
            playHintButton.setImageResource(DrawableIds.volume_high);
        }
    }

    /**
     * Validation runs only with a connection, because a successful validation leads straight into
     * the network activation request.
     */
    public void validateForm(View view) {
        if (!isNetworkAvailable()) {
            StyleableToast.makeText(this,"لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, StyleResources.myToast_Is_Error).show();
        } else {
            formValidator.validate();
        }
    }
}
