package net.obrevan.ekyc;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.camerarecorder.CameraRecorder;
import com.daasuu.camerarecorder.CameraRecorderBuilder;
import com.daasuu.camerarecorder.LensFacing;
import com.google.gson.Gson;

import java.io.File;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import app.ekyc.BitmapUtils;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;
import app.ekyc.StringRes;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of the check: records a five-second selfie video with the front camera, sends it
 * with the token, and on the server's code 0 verifies the token (App.verifyToken).
 */
public class VideoCaptureActivity extends AppCompatActivity {

    CameraRecorder recorder;
    GLSurfaceView cameraView;
    FrameLayout wrapView;
    TextView timerView;
    Button startButton;
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(LayoutRes.activity_video_capture);

        wrapView = findViewById(IdRes.wrap_view);
        timerView = findViewById(IdRes.timer);
        startButton = findViewById(IdRes.start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new camera is made on every resume and released on every pause, so no preview survives
        // a pause.
        startCamera();
    }

    @Override
    protected void onPause() {
        // Cancelling mid-recording keeps onFinish from sending a partial video, and the user can
        // start again.
        if (timer != null) {
            timer.cancel();
            timer = null;
            startButton.setVisibility(View.VISIBLE);
        }
        releaseCamera();
        super.onPause();
    }

    public void startCamera() {
        // Each start adds a new view, and releaseCamera removes it, so at most one preview is
        // shown at a time.
        cameraView = new GLSurfaceView(getApplicationContext());
        wrapView.addView(cameraView);
        recorder = new CameraRecorderBuilder(this, cameraView)
                .lensFacing(LensFacing.FRONT)
                .cameraSize(720, 1280)
                .videoSize(720, 1280)
                .build();
    }

    private void releaseCamera() {
        if (recorder != null) {
            // The recorder is stopped before it is released.
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        wrapView.removeView(cameraView);
        cameraView = null;
    }

    public void cancel(View view) {
        releaseCamera();
        App.abortToken(EKYC_Application.token, this);
    }

    /**
     * Records to the cache file vid.mp4 (firstStarterActivity deletes it at the start of a check)
     * and sends it when the countdown ends.
     */
    public void startRecording(View view) {
        // The recorder is null after an error path that did not restart the camera.
        if (recorder == null)
            startCamera();
        startButton.setVisibility(View.GONE);
        // A second recording overwrites the first.
        recorder.start(getCacheDir() + "/vid.mp4");
        timer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, rounded down.
                timerView.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                timer = null;
                // Release stops the recorder before the file is read.
                releaseCamera();
                sendVideo();
            }
        }.start();
    }

    /**
     * A missing or empty recording shows videoIsNotValid and lets the user record again; so does
     * a reply other than code 0.
     */
    private void sendVideo() {
        byte[] video;
        try {
            video = BitmapUtils.readFileBytes(new File(getCacheDir(), "vid.mp4"));
        } catch (Exception e) {
            // An unreadable file counts as empty and is handled as an invalid video.
            video = new byte[0];
        }
        if (video.length == 0) {
            retry(getResources().getString(StringRes.videoIsNotValid));
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("tokenValue", EKYC_Application.token);
            json.put("fileData", new JSONObject().put("name", "FileData")
                    .put("fileName", "Video.mp4")
                    .put("content", Base64.encodeToString(video, Base64.NO_WRAP)));
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString());
        App.getRetrofit().create(App.ApiService.class)
                .postWithAuthA(EKYC_Application.baseUrl + "/api/Inquiry/SendVideoByToken", EKYC_Application.authorization, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // A null body throws here and ends in error_in_recive_data. That path
                            // does not restart the camera; the next start does.
                            ResultClass result = new Gson().fromJson(response.body().string(), ResultClass.class);
                            if (result.getRespnseCode() == 0)
                                App.verifyToken(VideoCaptureActivity.this);
                            else
                                retry(result.getRespnseMessage());
                        } catch (Exception e) {
                            App.showResourceError(StringRes.error_in_recive_data, VideoCaptureActivity.this);
                            startButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        App.showErrorResource(StringRes.networkError, VideoCaptureActivity.this, false);
                        startButton.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void retry(String message) {
        App.showErrorDialog(message, this, false);
        startButton.setVisibility(View.VISIBLE);
        // The preview was released when recording ended, so it is made again for another try.
        startCamera();
    }
}
