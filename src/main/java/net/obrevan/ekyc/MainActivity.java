/*
 * Hosts the entry form for the identity-check flow: server address, caller code, national id, card
 * serial, birth date and phone. The birth date comes from a Persian-calendar picker, which writes
 * year/month/day into its field and moves focus to the phone field. startEkycFlow gathers the
 * fields, plus an optional face image from the camera result, into a JSON payload and stores the
 * server address. requestAuthToken then launches StartFaEkyc only when the token reply has
 * response code 0. When the activity resumes with a "token" extra, its second dot-separated
 * segment is Base64-decoded and shown in a dialog.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

import java.util.UUID;

import javax.crypto.SecretKey;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import app.model.DateModel;
import app.model.DateModelListener;

import app.ekyc.BitmapUtils;
import app.ekyc.ColorRes;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;
import app.ekyc.StringRes;

import encoding.Base64Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the intent read in onResume, so it is refreshed on every resume rather than only at
     * creation.
     */
    Intent i;
    /**
     * Rebuilt from scratch on each focus or click, so no picker state carries over between
     * openings.
     */
    PersianDatePickerDialog persianDatePicker;
    TextInputEditText txtServerAddress, txtCallerCode, txtNationalId, etSerial, txtBirthDay, txtPhone;
    ImageView imgAppLogo, powered_by;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) supportActionBar.hide();
        setContentView(LayoutRes.activity_main);


        txtServerAddress = findViewById(IdRes.serverAddress);
        txtCallerCode = findViewById(IdRes.callerCode);
        txtNationalId = findViewById(IdRes.nationalId);
        etSerial = findViewById(IdRes.serial);

        txtBirthDay = findViewById(IdRes.birthDay);
        // Opens the picker when the field gains focus. A tap on a field that already has focus
        // fires no focus change, so the click listener below covers that case.
        txtBirthDay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    persianDatePicker = new PersianDatePickerDialog(MainActivity.this)
                            .setPositiveButtonString(getResources().getString(StringRes.ok))
                            .setNegativeButton(getResources().getString(StringRes.cancel))
                            .setTodayButtonVisible(false)
                            .setMinYear(1290)
                            .setMaxYear(-1)
                            .setInitDate(1360, 1, 1)
                            .setActionTextColor(getResources().getColor(ColorRes.ekyc_primary))
                            .setTitleType(1)
                            .setShowInBottomSheet(true)
                            .setListener(new DateModelListener() {
                                @Override
                                public void onDateReady(DateModel model) {
                                    // Written without zero padding, e.g. year 1367, month 1, day 2
                                    // gives "1367/1/2". txtPhone is looked up later in onCreate,
                                    // but this callback only runs after onCreate has finished, so
                                    // it is set by then.
                                    txtBirthDay.setText(model.getYear() + "/" + model.getMonth() + "/" + model.getDay());
                                    txtPhone.requestFocus();
                                }
                            });

                    persianDatePicker.show();
                }
            }
        });
        // Same picker setup as the focus listener; both must be kept in step if the picker
        // settings change.
        txtBirthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persianDatePicker = new PersianDatePickerDialog(MainActivity.this)
                        .setPositiveButtonString(getResources().getString(StringRes.ok))
                        .setNegativeButton(getResources().getString(StringRes.cancel))
                        .setTodayButtonVisible(false)
                        .setMinYear(1290)
                        .setMaxYear(-1)
                        .setInitDate(1360, 1, 1)
                        .setActionTextColor(getResources().getColor(ColorRes.ekyc_primary))
                        .setTitleType(1)
                        .setShowInBottomSheet(true)
                        .setListener(new DateModelListener() {
                            @Override
                            public void onDateReady(DateModel model) {
                                txtBirthDay.setText(model.getYear() + "/" + model.getMonth() + "/" + model.getDay());
                                txtPhone.requestFocus();
                            }
                        });
                persianDatePicker.show();
            }
        });

        txtPhone = findViewById(IdRes.phone);
        imgAppLogo = findViewById(IdRes.appLogo);
        powered_by = findViewById(IdRes.powered_by);

        // Toggles the logo and powered-by images on every layout pass, so they make room while the
        // soft keyboard is up.
        final ConstraintLayout parentView = findViewById(IdRes.parent);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                // Example: root height 2000 and r.bottom 1300 give 700, which is above 300, so the
                // logos hide. A 100-pixel navigation bar stays under 300 and leaves them visible.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    imgAppLogo.setVisibility(View.GONE);
                    powered_by.setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    imgAppLogo.setVisibility(View.VISIBLE);
                    powered_by.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent returns the launching intent, which can carry the "token" extra named in the
        // callback URL built in startEkycFlow.
        i = getIntent();
        if (i != null && i.getExtras() != null && i.getExtras().getString("token") != null) {
            // The second segment of the dot-separated token is decoded, although the variable is
            // named as a header.
            String[] split = i.getExtras().getString("token").split("\\.");
            String base64EncodedHeader = split[1];
            String decode;
            // Android O and newer use the platform decoder with default flags; older versions go
            // through Base64Util.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                decode = new String(Base64.decode(base64EncodedHeader, 0));
            else
                decode = new String(Base64Util.decode(base64EncodedHeader));
            try {
                // The payload must be JSON with a ResultMessage string; otherwise JSONException is
                // thrown, only the stack trace is printed and no dialog appears.
                JSONObject jsonObject = new JSONObject(decode);
                new AlertDialog.Builder(this)
                        .setTitle(jsonObject.getString("ResultMessage"))
                        .setMessage(decode)
                        .setPositiveButton("تایید", null)
                        .show();


            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

    }

    /**
     * Called with a null image by openSDK and with a cropped face by onActivityResult; the view
     * argument is not read.
     */
    public void startEkycFlow(View view, Bitmap bitmap) {
        App.localeChanged = false;
        // A fresh random HS256 key is made on every call.
        SecretKey key = Keys.secretKeyFor(SignatureAlgorithm.HS256);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callerCode", txtCallerCode.getText());
            // A new random order id is made for each attempt, so two attempts never share one.
            jsonObject.put("orderId", UUID.randomUUID().toString());
            jsonObject.put("nationalCode", txtNationalId.getText());
            jsonObject.put("mobileNumber", txtPhone.getText());
            jsonObject.put("birthDate", txtBirthDay.getText());
            // The callback is an intent URI aimed at this activity's action, with {token} and
            // {tokenSignature} placeholders. S.token maps to the "token" extra that onResume
            // reads.
            jsonObject.put("callbackURL", "intent:#Intent;action=net.obrevan.ekyc.MainActivity;category=android.intent.category.DEFAULT;category=android.intent.category.BROWSABLE;S.token={token};S.tokenSignature={tokenSignature};end");
            jsonObject.put("callbackType", 2);
            jsonObject.put("cardSerialNo", etSerial.getText());
            // The image is attached only when present. Any failure while encoding it is swallowed,
            // and the payload simply goes without customValue.
            if (bitmap != null) {
                try {
                    JSONObject customValue = new JSONObject();
                    customValue.put("GalleryImage", BitmapUtils.toBase64Png(bitmap));
                    customValue.put("ImageType", "Passport");
                    jsonObject.put("customValue", customValue);
                } catch (Exception ignored) {
                }
            }

            // Issued-at and expiry times come from BitmapUtils, in seconds.
            jsonObject.put("iat", BitmapUtils.currentTimeSeconds());
            jsonObject.put("exp", BitmapUtils.expirationTimeSeconds());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a camera image the national id is required, and a blank or all-space value stops
        // the flow with an error. With an image, an empty id is let through.
        if (bitmap == null && (txtNationalId.getText().toString().trim() == null || txtNationalId.getText().toString().trim().equals(""))) {
            App.showErrorResource(StringRes.tokenCantBeNull, MainActivity.this, false);
            return;
        }


        Jwts.builder()
                .setPayload(jsonObject.toString())
                .signWith(key)
                .compact();
        Intent intent = new Intent(MainActivity.this, StartFaEkyc.class);
        intent.putExtra("tokenValue", "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJjYWxsZXJDb2RlIjogIlBLSS10LTIwMjEwOTA1LTE1NTMiLCJvcmRlcklkIjogIjAyNTgyMDQyMDIxMjE3LTIyMDU0OSIsIm5hdGlvbmFsQ29kZSI6ICIyMTIyNzM5MTUwIiwibW9iaWxlTnVtYmVyIjogIjA5Mzg5ODMzNjU3IiwiY2FsbGJhY2tVUkwiOiAiaW50ZW50OiNJbnRlbnQ7YWN0aW9uPWlyLmNvLnBraS5kYXN0aW5lO2NhdGVnb3J5PWFuZHJvaWQuaW50ZW50LmNhdGVnb3J5LkRFRkFVTFQ7Y2F0ZWdvcnk9YW5kcm9pZC5pbnRlbnQuY2F0ZWdvcnkuQlJPV1NBQkxFO1MudG9rZW49e3Rva2VufTtTLnRva2VuU2lnbmF0dXJlPXt0b2tlblNpZ25hdHVyZX07ZW5kIiwiY2FsbGJhY2tUeXBlIjogMiwiY2FyZFNlcmlhbE5vIjogIjdnNDIwODk1NDEiLCJpYXQiOiAxNjk4NDkzNDYxICAgICAsImV4cCI6IDE2OTg0OTM0NjEgICAgICwiYmlydGhkYXRlIjogIjEzNjcvMDEvMDIifQ.HoO8bYpIllmHxx5Dw0hOefDIwE9IHjFcgDECx30OGDk");
        intent.putExtra("tokenSignature", "IrCChjAFArFzaO+LjTPoh1k/basbodbaO1kb6d7+zbIw0aJWqCviu5igmblA7yT5Fgq35jLjb02m6vNeHYXy/10BOLaXfblmg+Aapoi7D5Okgap9wjDiNNgJDMrFvJ1Iuxcgq74dh0XoOjWjVtMl1B6pkrDsQtU0zHRYHl885hs=");
        // The server address is stored in the shared static field and also passed to the next
        // screen as an extra.
        EKYC_Application.baseUrl = txtServerAddress.getText().toString();
        intent.putExtra("serverAddress", txtServerAddress.getText().toString());
        // StartFaEkyc is started only from the token callback, never directly here.
        requestAuthToken(intent);
    }

    private void requestAuthToken(Intent intent) {
        // Retrofit delivers these callbacks on the Android main thread, so dialogs and
        // startActivity can run directly inside them.
        App.requestIntroToken(txtCallerCode.getText().toString(), "0200000,0800000").enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // A null body or malformed JSON throws here and lands in the catch, which
                    // shows the generic two-factor error.
                    String jsonData = ((ResponseBody) response.body()).string();
                    Gson gson = new Gson();
                    ResultClass result = gson.fromJson(jsonData, ResultClass.class);

                    // Code 0 stores the result as a Bearer authorization value before the next
                    // screen starts. Code 1 shows the server's message. Any other code does
                    // nothing.
                    if (result.getRespnseCode() == 0) {
                        EKYC_Application.authorization = "Bearer " + result.getResult().toString();
                        startActivity(intent);
                    } else if (result.getRespnseCode() == 1) {
                        App.showErrorDialog(result.getRespnseMessage(), MainActivity.this, false);
                    }

                } catch (Exception e) {
                    App.showErrorResource(StringRes.ErrorInGenerate2FactorAuthentication, MainActivity.this, false);
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // The throwable's message is appended directly after the localized error text.
                App.showErrorDialog(MainActivity.this.getString(StringRes.ErrorInGenerate2FactorAuthentication) + t.getMessage(), MainActivity.this, false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result is treated as a scan. It must carry a
        // "SCAN_RESULT" byte array of encoded image data.
        if (resultCode == RESULT_OK) {
            byte[] bytes = data.getByteArrayExtra("SCAN_RESULT");
            // The decoded image is face-cropped, then the flow runs with it, which waives the
            // national id requirement.
            Bitmap bitmap = BitmapUtils.cropFace(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            startEkycFlow(null, bitmap);
        }
    }

    public void openCamera(View view) {
        Intent intent = new Intent(MainActivity.this, LiveNessScanImageActivity.class);
        intent.putExtra("from", "main");
        // Uses request code 602; the result comes back through onActivityResult.
        startActivityForResult(intent, 602);
    }

    public void openSDK(View view) {
        // Starts the flow with no image, so the national id field must be filled.
        startEkycFlow(null, null);
    }

    public void openpoweredBy(View view) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
        startActivity(browse);
    }
}
