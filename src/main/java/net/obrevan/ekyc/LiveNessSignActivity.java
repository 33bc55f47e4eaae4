/*
 * Gets a signature image, either drawn in LiveNessDoSignActivity or photographed with
 * LiveNessScanImageActivity, shows it, and on next uploads it as Base64 JSON to the SaveSignature
 * endpoint with the shared token and authorization. A response code of 0 moves the flow on: to
 * LiveNessEhrazActivity when the SelfiePermission extra is true, else to VideoCaptureActivity when
 * VideoPermission is true, else to App.verifyToken. isSubmitting blocks a second upload until the
 * request completes, and errors are shown through App helpers.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import app.ekyc.DrawableRes;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;
import app.ekyc.StringRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LiveNessSignActivity extends AppCompatActivity {

    ImageView signImageView;
    ImageView processImageView;
    /**
     * Bytes taken as-is from SCAN_RESULT and sent under the fileName Signature.png.
     */
    byte[] signatureBytes;

    boolean hasSignature = false;

    /**
     * Set at the start of next and cleared on the missing-signature check and at the top of both
     * network callbacks.
     */
    boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(LayoutRes.activity_live_ness_sign);

        signImageView = findViewById(IdRes.sign);
        processImageView = findViewById(IdRes.process);

    }

    public void cancel(View view) {
        // Hands the shared token to App.abortToken instead of just finishing.
        App.abortToken(EKYC_Application.token, this);
    }

    public void next(View view) {
        // Ignores taps while an upload is in flight.
        if (isSubmitting)
            return;
        isSubmitting = true;
        if (!hasSignature) {
            App.showError(getResources().getString(StringRes.checkSignPhoto), LiveNessSignActivity.this);
            isSubmitting = false;
            return;
        }


        App.ApiService apiService = App.getRetrofit().create(App.ApiService.class);
        JSONObject json = new JSONObject();
        JSONObject fileData = new JSONObject();
        try {
            json.put("tokenValue", EKYC_Application.token);
            fileData.put("name", "FileData");
            fileData.put("fileName", "Signature.png");
            // NO_WRAP keeps the Base64 text on one line with no line breaks inside the JSON
            // string.
            fileData.put("content", Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
            json.put("fileData", fileData);
        } catch (Exception ex) {}

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString());
        // The full URL is built from the shared base URL, and the shared authorization value is
        // passed alongside the body.
        apiService.postWithAuthC(
                EKYC_Application.baseUrl + "/api/Inquiry/SaveSignature",
                EKYC_Application.authorization,
                requestBody
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> resp) {
                // Cleared before parsing so the user can press next again after any error below.
                isSubmitting = false;
                try {

                    // For a non-2xx status Retrofit gives a null body, so this throws and the
                    // catch shows error_in_recive_data.
                    String responseString = resp.body().string();

                    Gson gson = new Gson();
                    ResultClass result = gson.fromJson(responseString, ResultClass.class);

                    // Any nonzero code shows the server's message and stops; only 0 reaches the
                    // navigation step.
                    if (!(result.getRespnseCode() == 0)) {
                        App.showError(result.getRespnseMessage(), LiveNessSignActivity.this);
                        return;
                    }


                } catch (Exception e) {
                    e.printStackTrace();

                    String p = "";
                    p = p + "sign/next/call.toString = " + call.toString() + "\n\n";
                    p = p + "Throwable = " + e.getMessage() + "\n\n";
                    p = p + "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
                    p = p + "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";

                    App.showResourceError(StringRes.error_in_recive_data, LiveNessSignActivity.this);
                    return;
                }


                try {
                    // Selfie takes precedence; video is checked only when SelfiePermission is
                    // false or absent.
                    if (getIntent().getBooleanExtra("SelfiePermission", false)) {
                        Intent intent = new Intent(LiveNessSignActivity.this, LiveNessEhrazActivity.class);
                        // All extras are forwarded so the permission flags reach the next screen.
                        intent.putExtras(getIntent());
                        finish();
                        startActivity(intent);
                    }
                    else
                    if (getIntent().getBooleanExtra("VideoPermission", false)) {
                        Intent intent = new Intent(LiveNessSignActivity.this, VideoCaptureActivity.class);
                        intent.putExtras(getIntent());
                        finish();
                        startActivity(intent);
                    }
                    else
                        App.verifyToken(LiveNessSignActivity.this);

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isSubmitting = false;
                String p = "";
                p = p + "sign/next//call.toString = " + call.toString() + "\n\n";
                p = p + "Throwable = " + t.getMessage() + "\n\n";
                p = p + "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
                p = p + "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";

                // Network failures show networkError; the signature is kept, so next can be
                // retried.
                App.showResourceError(StringRes.networkError, LiveNessSignActivity.this);
            }
        });
    }

    public void doSighn(View view) {
        Intent intent = new Intent(this, LiveNessDoSignActivity.class);
        intent.putExtras(getIntent());
        // Request code 601; the result is handled the same way as a photo.
        startActivityForResult(intent, 601);
    }

    public void takePhoto(View view) {
        Intent intent = new Intent(this, LiveNessScanImageActivity.class);
        intent.putExtras(getIntent());
        // "from" set to sign tells the scan screen which picture is taken; its extras come back in
        // the result.
        intent.putExtra("from", "sign");
        startActivityForResult(intent, 602);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, because both 601 and 602 return the image under
        // SCAN_RESULT.
        if (resultCode == RESULT_OK) {
                byte[] image = data.getByteArrayExtra("SCAN_RESULT");
                signatureBytes = image;
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                signImageView.setImageBitmap(bitmap);
            // The progress image switches to the n4of10 drawable once a signature is held.
            processImageView.setImageDrawable(getDrawable(DrawableRes.n4of10));
                hasSignature = true;
        }
    }

}
