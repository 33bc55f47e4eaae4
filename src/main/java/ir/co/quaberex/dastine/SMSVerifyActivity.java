/*
 * Runs the SMS code step of activation. It shows a masked phone number and takes the code the user
 * types. It signs that code with an RSA key from the Android key store and sends the signature
 * with the license to the activation service. On success it records activation in shared
 * preferences and opens MKeyoneActivity; any failure shows a red snackbar. A two-minute countdown
 * keeps the resend button disabled. Resending either re-posts the stored OTP request through
 * Retrofit or, in createUserAgain, posts the raw activation info through Volley. onCreate reads
 * the intent extras that every later call relies on, and hint audio goes through HintPlayer,
 * released on pause and destroy.
 */
package ir.co.quaberex.dastine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpConfirmReqBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpConfirmRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpResponse;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.ActivationOtpConfirmResponse;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.inflationx.viewpump.ViewPump;

import snackbar.SnackbarHelper;

import retrofit2.Call;
import retrofit2.Callback;

import okhttp3.ResponseBody;

import xml.XmlUtils;

import taldabex.RequestSingleton;

import prirobex.CryptoUtils;

public class SMSVerifyActivity extends AppCompatActivity {

    /**
     * Filled from the intent extras in onCreate. tel may then be replaced by the saved license
     * body's number, and maskedPhone and the two enterCode parts build the prompt text.
     */
    String tel, url, activationInfo, enterCodePrefix, enterCodeSuffix, maskedPhone, customerCode, email, telFromInfo;
    ProgressDialog progressDialog;
    ConstraintLayout rootLayout;
    EditText confirmationCodeInput;
    /**
     * The license string from the previous screen. onValidationSucceeded sends it as the first
     * argument of sendActivationConfirm, so it fills the activation-code slot of the confirm
     * request.
     */
    String license;
    /**
     * The serialized request taken from the "activationBody" extra. requestActivationOtp re-posts
     * it unchanged each time the user asks for a new code.
     */
    ActivationOtpRequest otpRequest;
    /**
     * Stays null until the first countdown starts in onCreate. Each later call to
     * startResendCountdown replaces the reference with a new timer.
     */
    CountDownTimer resendTimer = null;
    String activationUrlPrefix = "https://activation.vendor.example/api/activation/xmsrequest?requestdata=";
    TextView versionLabel, enterCodeLabel;
    AppCompatButton resendButton;

    /**
     * Uses the window token of the given view, normally the button that was tapped, so the
     * keyboard closes for the window that holds it.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Signs the UTF-8 bytes of data with SHA1withRSA and returns the result of CryptoUtils.encode
     * on the raw signature bytes. Any exception from algorithm lookup, key init or signing goes to
     * the caller.
     */
    private String signData(PrivateKey key, String data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] messageByte = data.getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(messageByte);
        byte[] signedBytes = s.sign();

        return CryptoUtils.encode(signedBytes);
    }

    /**
     * Builds the OTP-confirm request from the signer type code and ID number held by
     * SignerProfile, the fixed action name and a body that pairs activationCode with sign. The
     * call is made asynchronously through Retrofit.
     */
    private void sendActivationConfirm(String activationCode, String sign) {
        String signerTypeCode = SignerProfile.Companion.getSignerTypeCode();
        String requestCode = "activationotpconfirm";
        String signerIdNumber = SignerProfile.Companion.getSignerIdNumber();
        ActivationOtpConfirmReqBody body = new ActivationOtpConfirmReqBody(activationCode, sign);

        ActivationOtpConfirmRequest activationOtpConfirmRequest = new ActivationOtpConfirmRequest(signerTypeCode, requestCode, signerIdNumber, body);
        ActivationApi api = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
        Call<ActivationOtpConfirmResponse> call = api.activationOtpConfirm(activationOtpConfirmRequest);
        call.enqueue(new Callback<ActivationOtpConfirmResponse>() {
            @Override
            public void onResponse(Call<ActivationOtpConfirmResponse> call, retrofit2.Response<ActivationOtpConfirmResponse> response) {
                // Each callback path closes the progress dialog first, so it never stays open
                // after an answer or a network failure.
                if (progressDialog.isShowing()) progressDialog.cancel();
                try {
                    if (response != null && response.isSuccessful()) {
                        // A code id of 0 means the service accepted the code. Any other id shows
                        // the service's own message. If body or code is missing, the exception is
                        // caught below and the generic error is shown.
                        if (response.body().getCode().getId() == 0) {
                            // Preferences are committed before the next screen opens, so
                            // MKeyoneActivity already sees the activated state.
                            saveActivationState();
                            openMKeyoneActivity();
                        } else {
                            SnackbarHelper.show(SMSVerifyActivity.this, response.body().getCode().getMessage(), rootLayout, R.drawable.snackbar_red_bg);
                        }
                    } else {
                        SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
                    }
                } catch (Exception exception) {
                    SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(Call<ActivationOtpConfirmResponse> call, Throwable t) {
                if (progressDialog.isShowing()) progressDialog.cancel();
                SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند فعالسازی", rootLayout, R.drawable.snackbar_red_bg);
            }
        });
    }

    /**
     * Static so any activity can call it. When nothing has focus, a new View stands in so there is
     * still a view to pass a window token from.
     */
    public static void hideKeyboardFor(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) currentFocusedView = new View(activity);
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    private static void startHintPlayback(MediaPlayer mediaPlayer) {
        MediaPlayer player = HintPlayer.getMediaPlayer();
        player.start();
    }

    /**
     * Re-sends the stored otpRequest through Retrofit and reads the reply as a raw body. It parses
     * that body by hand with Gson instead of letting Retrofit map it.
     */
    private void requestActivationOtp() {
        String signerTypeCode = SignerProfile.Companion.getSignerTypeCode();
        String signerIdNumber = SignerProfile.Companion.getSignerIdNumber();
        ActivationApi activateApi = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
        Call<ResponseBody> call = activateApi.activationOtpRequest(otpRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.cancel();
                try {
                    if (response != null && response.isSuccessful()) {
                        // The body is read once as a string. The fields application, customercode,
                        // action and code are required, and a missing one throws into the catch
                        // below, which shows the generic license-check error.
                        String strObj = response.body().string();
                        JsonObject jsonObjectResponse = (JsonObject) new Gson().fromJson(strObj, JsonObject.class);
                        String application = jsonObjectResponse.get("application").getAsString();
                        String customerCode = jsonObjectResponse.get("customercode").getAsString();
                        String requestCode = jsonObjectResponse.get("action").getAsString();
                        Code code = new Gson().fromJson(jsonObjectResponse.get("code"), Code.class);
                        Body body = null;
                        // body is optional. An absent, JSON null or non-object value all leave it
                        // null, so a reply such as "body": "" does not fail the parse.
                        if (!jsonObjectResponse.has("body") || jsonObjectResponse.get("body").isJsonNull() || !jsonObjectResponse.get("body").isJsonObject()) {
                            body = null;
                        } else {
                            body = new Gson().fromJson(jsonObjectResponse.get("body"), Body.class);
                        }
                        ActivationOtpResponse activationOtpResponse = new ActivationOtpResponse(application, customerCode, requestCode, code, body);
                        if (activationOtpResponse.getCode().getId() == 0) {
                            // When the code id is 0, the parsed body, possibly null, is stored as
                            // the license. onCreate later reads the phone number from it with
                            // StorageHelper.getLicenseBody.
                            StorageHelper.saveLicense(body, SMSVerifyActivity.this);
                        } else {
                            SnackbarHelper.show(SMSVerifyActivity.this, activationOtpResponse.getCode().getMessage(), rootLayout, R.drawable.snackbar_red_bg);
                        }


                    } else {
                        SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                    }
                } catch (Exception exception) {
                    SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog.isShowing()) progressDialog.cancel();
                SnackbarHelper.show(SMSVerifyActivity.this, "خطا در فرایند بررسی مجوز", rootLayout, R.drawable.snackbar_red_bg);
            }
        });
    }

    /**
     * Counts down 120000 ms in 1000 ms ticks. While it runs the resend button is disabled and
     * shows the seconds left, and onFinish re-enables it.
     */
    private void startResendCountdown() {
        resendTimer = new CountDownTimer(120000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long l) {
                // l is the remaining milliseconds, so a tick with 119000 ms left shows 119
                // seconds. Integer division drops any leftover fraction.
                resendButton.setText("درخواست مجدد کد فعالسازی " + l / 1000 + " ثانیه");
                resendButton.setEnabled(false);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onFinish() {
                resendButton.setText("> درخواست مجدد کد فعالسازی");
                resendButton.setEnabled(true);
            }
        };
        resendTimer.start();
    }

    /**
     * Disables the view for 500 ms and re-enables it on the view's own handler, so a quick double
     * tap triggers only one action.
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
     * Posts activationInfo as the "requestdata" form field to the url from the extras using
     * Volley. The method code 1 is POST in Volley's method constants. The reply is read as text,
     * not as JSON.
     */
    public void createUserAgain(View view) {
        StringBuilder stringBuilder = new StringBuilder().append("Activation request:").append(url);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                StringBuilder stringBuilder = new StringBuilder().append("Response: ").append(response);
                // Success needs the exact text between the literal marker <code id=\"0\"> (with
                // the backslashes) and </code> to be "success".
                String code = XmlUtils.getBetween(response, "<code id=\\\"0\\\">", "</code>");
                if (code != null && code.equals("success")) {
                    SnackbarHelper.show(SMSVerifyActivity.this, "کد فعالسازی با موفقیت ارسال شد.", rootLayout, R.drawable.snackbar_green_bg);
                } else {
                    // The error text lies between "<code " and "</code>", with the markup tidied
                    // for display. For example id=\"5\">bad becomes id="5">bad after removing
                    // backslashes, then id=5>bad after removing quotes, then id=5 bad.
                    String activationError = XmlUtils.getBetween(response, "<code ", "</code>");
                    activationError = activationError.replaceAll("\\\\", "")
                            .replaceAll("\"", "")
                            .replaceAll(">", " ");
                    SnackbarHelper.show(SMSVerifyActivity.this, "خطا در ارسال کد فعال سازی\r\n" + activationError, rootLayout, R.drawable.snackbar_red_bg);
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the error path closes the progress dialog here.
                progressDialog.cancel();
                SnackbarHelper.show(SMSVerifyActivity.this, "خطا در ارسال کد فعال سازی", rootLayout, R.drawable.snackbar_red_bg);
                StringBuilder stringBuilder = new StringBuilder().append("error: ").append(error.getMessage());
            }
        };
        // request
        StringRequest request = new StringRequest(1, url, responseListener, errorListener) {

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("requestdata", activationInfo);
                return params;
            }

        };
        // The request runs on the shared queue of RequestSingleton, and its listeners run later on
        // the main thread.
        RequestSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Returns to ActivationActivity and finishes this screen, so Back from there does not return
     * here.
     */
    public void goToActivationActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
        startActivity(intent);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Finishing after the start removes this verification screen from the back stack once
     * activation has succeeded.
     */
    public void openMKeyoneActivity() {
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        startActivity(intent);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    /**
     * Loads the "AndroidKeyStore" provider and walks its aliases looking for "RSA_MASTER". It
     * returns that entry's private key only when the entry is a PrivateKeyEntry. In every other
     * case, including any exception while loading or reading, it returns null.
     */
    public PrivateKey loadPrivateKey() {
        try {
            KeyStore pkcs12Store = KeyStore.getInstance("AndroidKeyStore");
            pkcs12Store.load(null);
            Enumeration<String> alias = pkcs12Store.aliases();
            while (alias.hasMoreElements()) {
                String al = alias.nextElement();
                StringBuilder stringBuilder = new StringBuilder().append("Alias: ").append(al);
                if (al.equals("RSA_MASTER")) {
                    KeyStore.Entry entry = pkcs12Store.getEntry("RSA_MASTER", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        continue;
                    }

                    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            }


        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Marks activation as completed in shared preferences.
     */
    public void saveActivationState() {
        // The preferences file and the key inside it share the name
        // ActivationActivity.ACTIVATED_KEY. The value "2" is what this screen writes on success.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(ActivationActivity.ACTIVATED_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putString(ActivationActivity.ACTIVATED_KEY, "2");
        // commit writes synchronously, unlike apply, so the flag is saved before
        // openMKeyoneActivity runs.
        spe.commit();
    }

    // check if network connection is available
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Returns true only when an active network exists and reports both available and
            // connected. A null ConnectivityManager or any other exception gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
    }


    /**
     * Overrides the default back action to reopen ActivationActivity explicitly, then closes any
     * dialog and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
        startActivity(intent);
        if (progressDialog != null) progressDialog.cancel();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify);
        // default font
        ViewPump.init(
                ViewPump.builder().addInterceptor(
                        new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()))
                        .build()
        );

        rootLayout = (ConstraintLayout) findViewById(R.id.sms_verify_root);
        progressDialog = new ProgressDialog(this);
        versionLabel = (TextView) findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 2.9.0-72");

        // Get data from the previous activity
        Bundle bundle = getIntent().getExtras();
        // Without extras, license, url, activationInfo and otpRequest stay null. tel must then
        // come from the saved license body, or the masking step below fails.
        if (bundle != null) {
            license = (String) bundle.getSerializable("license");
            email = (String) bundle.getSerializable("email");
            tel = (String) bundle.getSerializable("tel");
            customerCode = (String) bundle.getSerializable("customerCode");
            url = (String) bundle.getSerializable("url");
            activationInfo = (String) bundle.getSerializable("activationInfo");
            // telFromInfo is pulled from the <tel> element inside the activationInfo text.
            telFromInfo = XmlUtils.getBetween(activationInfo, "<tel>", "</tel>");
            otpRequest = (ActivationOtpRequest) bundle.getSerializable("activationBody");
        }
        confirmationCodeInput = (EditText) findViewById(R.id.txtConfirmationCode2);
        // Validate when user press ok on virtual keyboard
        confirmationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                            @Override
                                                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                                // Only the IME Done action is handled and consumed.
                                                                // Other actions return false so the default handling
                                                                // still runs.
                                                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                    hideKeyboardFor(SMSVerifyActivity.this);
                                                                    if (!isNetworkAvailable()) { // if no internet connection
                                                                        SnackbarHelper.show(SMSVerifyActivity.this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, R.drawable.snackbar_red_bg);
                                                                    } else {
                                                                        onValidationSucceeded();
                                                                    }
                                                                    return true;
                                                                }
                                                                return false;
                                                            }
                                                        }
        );
        Body body = StorageHelper.getLicenseBody(this);
        // A stored license body's phone number takes priority over the "tel" extra.
        if (body != null) tel = body.getTel();
        enterCodePrefix = "لطفا\u064b کد احراز هویت ارسال شده به شماره ";
        // tel must have at least 11 characters. For 09001234567 the mask is 67****0900: characters
        // 9 to 10 come first, then four stars, then characters 0 to 3, which fits the
        // right-to-left prompt.
        maskedPhone = tel.substring(9, 11) + "****" + tel.substring(0, 4);
        enterCodeSuffix = " را وارد نمایید.";
        enterCodeLabel = (TextView) findViewById(R.id.lblEnterCode);
        enterCodeLabel.setText(enterCodePrefix + maskedPhone + enterCodeSuffix);
        resendButton = findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: debounce the tap, send the OTP request, then restart the
                // countdown that disables the button again.
                preventTwoClick(view);
                requestActivationOtp();
                startResendCountdown();
            }
        });
        // The first countdown starts as soon as the screen opens, because a code was just sent
        // before arriving here.
        startResendCountdown();
        AppCompatImageView playHintButton = findViewById(R.id.ivPlayHint);
        // The icon shows the saved auto-play setting before any audio plays.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext()))
            playHintButton.setImageResource(R.drawable.volume_off);
        // After 2000 ms a tap on the hint button is simulated if auto-play is on. The guard skips
        // it when the screen is no longer attached or resumed, for example after the user has
        // already left.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!versionLabel.isAttachedToWindow() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
                if (AppPreferences.getAutoPlayHint(getApplicationContext())) playHintButton.performClick();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the shared hint player when the screen goes away.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause stops hint audio as soon as the screen leaves the foreground.
        HintPlayer.release();
    }

    /**
     * Rewrites the field through DeviceUtils.convertPersianDigits, then rejects an empty code with
     * a message. Otherwise it signs the code with the RSA_MASTER key. The confirm request goes out
     * only when both the key and the signature are non-null; a signing exception prints its trace
     * and sends nothing.
     */
    public void onValidationSucceeded() {
        confirmationCodeInput.setText(DeviceUtils.convertPersianDigits(confirmationCodeInput.getText().toString()));
        String confirmationCode = confirmationCodeInput.getText().toString();
        if (confirmationCode.isEmpty()) {
            SnackbarHelper.show(this, "لطفا\u064c کد تأیید را وارد نمایید", rootLayout, R.drawable.snackbar_red_bg);
        } else {
            PrivateKey privateKey = loadPrivateKey();
            String sign = null;
            try {
                sign = signData(privateKey, confirmationCode);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
            if (sign != null && privateKey != null)
                sendActivationConfirm(license, sign);
        }
    }

    // Play or stop the hint audio
    public void playOrStopHint(View view) {
        // Toggles playback. The chosen state is saved as the auto-play preference, so the next
        // visit to the screen follows the user's last choice.
        AppCompatImageView play = (AppCompatImageView) view;
        MediaPlayer mediaPlayer = HintPlayer.getMediaPlayer();
        if (mediaPlayer.isPlaying()) {
            HintPlayer.stopPlayback();
            play.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            // The lambda receives a MediaPlayer, and startHintPlayback starts the player returned
            // by HintPlayer.getMediaPlayer().
            HintPlayer.playHint(getApplicationContext(), "m2.mpeg", mp -> startHintPlayback(mp));
            play.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(getApplicationContext(), true);
        }
    }

    /**
     * Follows the same path as the keyboard Done action: hide the keyboard, check the network,
     * then validate and submit.
     */
    public void validateForm(View view) {
        hideKeyboard(view);
        if (!isNetworkAvailable()) { // if no internet connection
            SnackbarHelper.show(this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", rootLayout, R.drawable.snackbar_red_bg);
        } else {
            onValidationSucceeded();
        }
    }
}
