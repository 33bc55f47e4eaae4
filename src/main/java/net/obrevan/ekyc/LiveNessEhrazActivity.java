/*
 * Captures one face image and posts it as JSON to the server for checking. onCreate picks one of
 * two preview modes by device model: the legacy Camera API on a TextureView, where the capture
 * button takes a still, or a CameraRecorder on a GLSurfaceView, where the capture button records
 * about one second of video to the cache file pic.mp4. In the video mode, stopRecording polls that
 * file for its middle frame and sends the frame. sendImageToServer moves on when the response code
 * is 0; codes 1 and 2, parse errors and network failures show an error and call startCamera for
 * another try. The fields recorder, glSurfaceView, wrapView, camera, progressDialog and the
 * facing/toggle values are shared by all these paths.
 */
package net.obrevan.ekyc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import net.obrevan.ekyc.ResponseUtils.ResultClass;

import com.daasuu.camerarecorder.CameraRecorder;
import com.daasuu.camerarecorder.LensFacing;
import com.daasuu.camerarecorder.CameraRecorderBuilder;

import app.ekyc.BitmapUtils;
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

public class LiveNessEhrazActivity extends AppCompatActivity {
    /*an activity to capture a picture of someone directly from camera and
    send it to the server for verification.*/
    private final int permissionRequestCode = 123;
    /**
     * Bound in onCreate; its click handler is set by setupTextureViewMode or setupGlViewMode,
     * depending on the mode.
     */
    ImageView captureButton;
    /**
     * Recursion guard for startCapturing: raised on each call, reset to 0 on success, and retries
     * stop once it reaches 10.
     */
    int captureAttempts;
/*true: when ready to start the camera for capturing, this will be set to false after releasing camera
        and corresponding resources.*/
    private boolean cameraReady = false;
    /*SharedPreferences used for loading settings*/
    public SharedPreferences prefs;
    boolean recordingEnabled = false;
    /*lens facing of the recording camera, read from intent.*/
    int cameraFacing = LensFacing.FRONT.getFacing();
    /*id of the camera opened in texture view mode.*/
    int cameraId;
    /**
     * Recursion guard for startCamera, handled the same way as captureAttempts.
     */
    int startCameraAttempts;
    /*timer that waits for a frame of the recorded video.*/
    CountDownTimer frameTimer;
    /*a progressdialog for showing user that something is going on.*/
    ProgressDialog progressDialog;
    /*changing camera button*/
    ImageView changeCameraButton;
    /*container of the camera preview surface*/
    FrameLayout wrapView;
    /*glsurface view to catch the recording session on that!*/
    GLSurfaceView glSurfaceView;
    /*video recorder*/
    CameraRecorder recorder;
    /*intent that comes from parent acitivity*/
    Intent launchIntent = null;
    /**
     * Recursion guard for changecamera: raised on entry, reset after a recorder is built, and
     * retries stop at 10.
     */
    int cameraRetryCount = 0;
    /*bitmap returned as scan result*/
    Bitmap capturedBitmap;
    /*try limit read from preferences*/
    int tryLimit = 5;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    /**
     * Non-null only while a legacy camera is open; releaseCamera sets it back to null, and
     * takePhoto does nothing while it is null.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Flips the field between 0 and 1 and returns the new value, which openCamera uses as the
     * camera id. From the starting value 0, the first call gives 1, the next 0, and so on.
     */
    private int toggleState() {
        if (toggleState == 0 ){
            toggleState = 1;
        }else {
            toggleState = 0;
        }
        return toggleState;
    }
    int toggleState = 0;
    /**
     * Builds a body of tokenValue, faceThreshold -1 and a fileData object whose content is
     * BitmapUtils.toBase64Png(bitmap). It posts this asynchronously, so the caller returns before
     * any result arrives.
     */
    private void sendImageToServer(Bitmap bitmap) {
        App.ApiService service = App.getRetrofit().create(App.ApiService.class);
        JSONObject obj = new JSONObject();
        try {
            obj.put("tokenValue", EKYC_Application.token);
            obj.put("faceThreshold", -1);
            obj.put("fileData", new JSONObject().put("name", "FileData")
                    .put("fileName", "ProbImage.png")
                    .put("content", BitmapUtils.toBase64Png(bitmap)));
            new StringBuilder().append("sendToServer: ").append(BitmapUtils.toBase64Png(bitmap));
        } catch (Exception e) {
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), obj.toString());
        // Posts to EKYC_Application.baseUrl plus the inquiry path, with
        // EKYC_Application.authorization passed as the auth argument. Retrofit runs these
        // callbacks on the Android main thread, so they can touch views.
        service.postWithAuthD(EKYC_Application.baseUrl + "/api/Inquiry/SendProbImageByToken", EKYC_Application.authorization, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // For a non-2xx response Retrofit leaves body() null. The resulting
                            // exception lands in the outer catch and shows error_in_recive_data.
                            String json = ((ResponseBody) response.body()).string();
                            ResultClass resultClass = new Gson().fromJson(json, ResultClass.class);
                            // Code 0 is the only path that leaves this screen. Codes 1 and 2 are
                            // handled alike, and any other code leaves the dialog showing without
                            // restarting the camera.
                            if (resultClass.getRespnseCode() == 0) {
                                try {
                                    // launchIntent is set in onCreate; the VideoPermission extra,
                                    // default false, decides between the video step and
                                    // App.verifyToken.
                                    if (launchIntent.getBooleanExtra("VideoPermission", false)) {
                                        Intent intent = new Intent(LiveNessEhrazActivity.this, VideoCaptureActivity.class);
                                        // Passes every extra this activity was started with on to
                                        // VideoCaptureActivity.
                                        intent.putExtras(getIntent());
                                        cancelTimerAndFinish();
                                        startActivity(intent);
                                    } else {
                                        App.verifyToken(LiveNessEhrazActivity.this);
                                    }
                                } catch (Exception exception) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    App.showErrorDialog(exception.getMessage(), LiveNessEhrazActivity.this, false);
                                    // Reopens the preview so the user can try again after the
                                    // error dialog.
                                    startCamera();
                                }
                            } else if (resultClass.getRespnseCode() == 1) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                App.showErrorDialog(resultClass.getRespnseMessage(), LiveNessEhrazActivity.this, false);
                                startCamera();
                            } else if (resultClass.getRespnseCode() == 2) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                App.showErrorDialog(resultClass.getRespnseMessage(), LiveNessEhrazActivity.this, false);
                                startCamera();
                            }
                        }
                        catch (Exception e) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();

                            String error = "ehraz/sendToServer/call.toString = " + call.toString() + "\n\n";
                            error += "Throwable = " + e.getMessage() + "\n\n";
                            error += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
                            error += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";

                            App.showErrorResource(StringRes.error_in_recive_data, LiveNessEhrazActivity.this, false);
                            startCamera();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String error = "ehraz/sendToServer//call.toString = " + call.toString() + "\n\n";
                        error += "Throwable = " + t.getMessage() + "\n\n";
                        error += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
                        error += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";

                        App.showErrorResource(StringRes.networkError, LiveNessEhrazActivity.this, false);
                        startCamera();
                    }
                });
    }

    /**
     * Rotates about the origin with filtering on; createBitmap swaps the bounds, so a 640x480
     * source rotated by 90 comes out as 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The null check makes repeated calls harmless, which matters because takePhoto's finally and
     * onSurfaceTextureDestroyed may both call it.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Each call flips toggleState, so successive calls open ids 1, 0, 1 and so on. cameraId is
     * assigned first because getDisplayRotation reads it. Any exception is only printed, so camera
     * may stay null or half set up.
     */
    private void openCamera(SurfaceTexture surface) {
        try {
            cameraId = toggleState();
            camera = Camera.open(cameraId);
            cameraParameters = camera.getParameters();
            cameraParameters.setPictureSize(640, 480);
            camera.setParameters(cameraParameters);
            camera.setPreviewTexture(surface);
            camera.startPreview();
            camera.setDisplayOrientation(getDisplayRotation());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy-camera mode: it hides the GL container, shows the TextureView and opens the camera
     * only when the surface becomes available.
     */
    private void setupTextureViewMode() {
        wrapView = (FrameLayout) findViewById(IdRes.wrap_view);
        wrapView.setVisibility(View.GONE);
        textureView = (TextureView) findViewById(IdRes.wrap_view2);
        textureView.setVisibility(View.VISIBLE);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCameraForI9100(null);
            }
        });


        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Kept so changeCameraForI9100 can reopen a camera on the same surface without
                // waiting for a new one.
                surfaceTexture = surface;
                openCamera(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                releaseCamera();
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // camera is closed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Recorder mode: the preview itself is built later by startCamera, which onResume calls.
     */
    private void setupGlViewMode() {
        wrapView = (FrameLayout) findViewById(IdRes.wrap_view);
        wrapView.setVisibility(View.VISIBLE);
        textureView = (TextureView) findViewById(IdRes.wrap_view2);
        textureView.setVisibility(View.GONE);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCapturing(null);
            }
        });
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changecamera(null);
            }
        });
    }

    /**
     * With the third callback, takePicture delivers the JPEG bytes. The camera is released in
     * finally whether or not decoding and sending succeed; server callbacks later reopen it
     * through startCamera.
     */
    private void takePhoto() {
        if (camera != null) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

                        // Uses the same angle as the preview orientation, for example 270 on the
                        // matching model with camera id 1.
                        photo = rotateBitmap(photo, getDisplayRotation());

                        sendImageToServer(photo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        releaseCamera();
                    }
                }
            });
        }
    }

    /**
     * Cancels the frame-polling timer, if one exists, before finishing, so a pending tick cannot
     * send a frame after the activity closes.
     */
    private void cancelTimerAndFinish() {
        try {
            if (frameTimer != null)
                frameTimer.cancel();
        } catch (Exception e) {
        }
        finish();
    }

    private void prepareResume() {
    }

    ///this function when called by the button press, stops recording and aborts the token.
    public void cancel(View view) {
        // Tears down the recorder before App.abortToken is given the current token. Outside
        // recorder mode, stopRecording's exception branch absorbs the null recorder.
        stopRecording();
        App.abortToken(EKYC_Application.token, LiveNessEhrazActivity.this);
    }

    /**
     * Releases any open camera through releaseCamera. openCamera then
     * toggles to the other camera id and reuses surfaceTexture.
     */
    public void changeCameraForI9100(View view) {
        releaseCamera();
        openCamera(surfaceTexture);
    }

    /*when called, changes state of camera to front when already state is back, else changes to back!*/
    public void changecamera(View view) {
        // Each failed attempt calls this method again, so the counter caps that chain at 10 calls.
        cameraRetryCount++;
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            // Drops the old GLSurfaceView before a new one is added, so the container holds only
            // the current preview.
            wrapView.removeAllViews();
            glSurfaceView = null;
            // Flips between BACK and FRONT; for example, a front preview becomes back.
            if (cameraFacing == LensFacing.BACK.getFacing()) {
                cameraFacing = LensFacing.FRONT.getFacing();
            } else {
                cameraFacing = LensFacing.BACK.getFacing();
            }
            glSurfaceView = new GLSurfaceView(getApplicationContext());
            wrapView.addView(glSurfaceView);
            // Builds a muted, unfiltered recorder with 720x1280 camera and video sizes, using the
            // new facing.
            recorder = new CameraRecorderBuilder(this, glSurfaceView)
                    .lensFacing(cameraFacing == LensFacing.BACK.getFacing()
                            ? LensFacing.BACK : LensFacing.FRONT)
                    .cameraSize(720, 1280)
                    .recordNoFilter(true)
                    .mute(true)
                    .videoSize(720, 1280)
                    .build();
            cameraRetryCount = 0;
        } catch (Exception e) {
            if (cameraRetryCount < 10) {
                changecamera(null);
            }
        }
    }

    /*this function initiate camera object and preview layout for taking a picture.*/
    public void startCamera() {
        // Texture-view mode reopens the legacy camera on the same id instead of the GL recorder.
        if (textureView != null && textureView.getVisibility() == View.VISIBLE) {
            // In texture mode it reopens only when no camera is open and the surface exists;
            // otherwise onSurfaceTextureAvailable will open it.
            if (camera == null && textureView.isAvailable()) {
                // Pre-flips the toggle so openCamera's own flip lands on the id used before. For
                // example, if cameraId was 1, this gives 0 and openCamera flips back to 1.
                toggleState();
                openCamera(textureView.getSurfaceTexture());
            }
            return;
        }
        // A failed build calls startCamera again, and this counter limits that to 10 attempts.
        startCameraAttempts++;
        try {
            changeCameraButton.setVisibility(View.VISIBLE);
            glSurfaceView = new GLSurfaceView(getApplicationContext());
            wrapView = (FrameLayout) findViewById(IdRes.wrap_view);
            wrapView.setVisibility(View.VISIBLE);
            wrapView.addView(glSurfaceView);
            recorder = new CameraRecorderBuilder(this, glSurfaceView)
                    .lensFacing(cameraFacing == LensFacing.BACK.getFacing()
                            ? LensFacing.BACK : LensFacing.FRONT)
                    .cameraSize(720, 1280)
                    .recordNoFilter(true)
                    .mute(true)
                    .videoSize(720, 1280)
                    .build();
            recorder.setGestureScale(.5f);
            // startCapturing reads this to decide whether it must build the preview first.
            cameraReady = true;
            startCameraAttempts = 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (startCameraAttempts < 10) {
                startCamera();
            }
        }
    }

    /*this function stops current camera session and sends a frame of the recorded video to the server!*/
    public void stopRecording() {
        try {
            // If recorder is null, the exception is caught below, and the preview restarts only if
            // the progress dialog is still showing.
            recorder.stop();
            recorder.release();
            recorder = null;
            ((FrameLayout) findViewById(IdRes.wrap_view)).removeView(glSurfaceView);
            glSurfaceView = null;
            wrapView.setVisibility(View.GONE);
            cameraReady = false;
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // A one-element array, because the anonymous timer must change the flag and Java
            // requires captured locals to be effectively final.
            final boolean[] imageFound = {false};
            // Polls the clip for up to 12 seconds at 1-second steps. CountDownTimer fires a first
            // tick right after start, then roughly one per second.
            frameTimer = new CountDownTimer(12000, 1000) {
                @Override
                public void onTick(long l) {
                    if (!imageFound[0]) {
                        try {
                            mediaMetadataRetriever.setDataSource(getCacheDir() + "/pic.mp4");
                            // The duration metadata is in milliseconds and getFrameAtTime takes
                            // microseconds, so a 1000 ms clip is sampled at 1000*1000/2 = 500000
                            // µs. Reading a file that is not finished throws, and that tick is
                            // skipped.
                            Bitmap frame = mediaMetadataRetriever.getFrameAtTime(Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000 / 2);
                            if (frame != null) {
                                imageFound[0] = true;
                                if (progressDialog != null && progressDialog.isShowing() && !imageFound[0]) {
                                    progressDialog.dismiss();
                                }
                                sendImageToServer(frame);
                                // Stops later ticks and skips onFinish, so at most one frame is
                                // sent per recording.
                                frameTimer.cancel();
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                public void onFinish() {
                    // Reached only when no frame was found; the preview restarts only if the
                    // dialog is still showing, since onStop may have dropped it.
                    if (progressDialog != null && progressDialog.isShowing() && !imageFound[0]) {
                        progressDialog.dismiss();
                        startCamera();
                    }
                }
            }.start();
        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                startCamera();
            }
            String error = "stop/Throwable = " + e.getMessage() + "\n\n";
            error += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
            error += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
        }
    }

    /*returns rotation of the camera which is currently in use, according to its ID and the model of the phone.*/
    public int getDisplayRotation() {
        // For models whose name contains this string, camera id 0 gives 90 and any other id gives
        // 270; every other model gets 90. The value feeds both the preview orientation and the
        // photo rotation.
        if (Build.MODEL.contains("i9100")) {
            return cameraId == 0 ? 90 : 270;
        } else {
            return 90;
        }
    }

    /**
     * Returns the captured bitmap as JPEG bytes under SCAN_RESULT, along with every launch extra,
     * with RESULT_OK, then finishes through cancelTimerAndFinish.
     */
    public void okey(View view) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra("SCAN_RESULT", BitmapUtils.toJpegBytes(capturedBitmap));
        setResult(RESULT_OK, intent);
        cancelTimerAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(LayoutRes.activity_live_ness_ehraz);
        progressDialog = new ProgressDialog(this);

        launchIntent = getIntent();

        // The lenz extra picks the recorder's lens; when it is absent, the FRONT default is kept.
        cameraFacing = launchIntent.getIntExtra("lenz", cameraFacing);
        prefs = getSharedPreferences("shared", MODE_PRIVATE);
        // Reads trylimit from the shared preferences file, defaulting to 5 when unset.
        tryLimit = prefs.getInt("trylimit", 5);

        changeCameraButton = (ImageView) findViewById(IdRes.change_camera);
        captureButton = (ImageView) findViewById(IdRes.capture);

        // Texture mode is chosen only when the model contains this exact string; every other model
        // uses the recorder mode.
        if (Build.MODEL.contains("i9100/W")) {
            setupTextureViewMode();
        } else {
            setupGlViewMode();
        }
    }

    @Override
    protected void onPause() {
        // The recorder is stopped and released before the reference is dropped, and onResume builds a
        // fresh one through startCamera.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
        recorder = null;
        ((FrameLayout) findViewById(IdRes.wrap_view)).removeView(glSurfaceView);
        glSurfaceView = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        prepareResume();
        // Rebuilds the preview on every resume, because onPause releases the recorder. In texture
        // mode startCamera only reopens a closed camera.
        startCamera();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Later code checks progressDialog for null, so dropping it here is expected;
        // startCapturing makes a fresh one.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    /*starts recording a short video, this method called when user pressed the "capture" button.*/
    public void startCapturing(View view) {
        captureAttempts++;
        try {
            // A new non-cancelable dialog for each attempt. It stays up until a server callback,
            // the frame timer or an error path dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(StringRes.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (!cameraReady) {
                startCamera();
            }
            // Records to cacheDir/pic.mp4, the same path stopRecording reads frames from.
            recorder.start(getCacheDir() + "/pic.mp4");
            // Stops recording after about one second, which gives the short clip the middle frame
            // is taken from.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {
                }

                public void onFinish() {
                    stopRecording();
                }
            }.start();
            captureAttempts = 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Retries the whole capture, with a fresh dialog, until captureAttempts reaches 10.
            if (captureAttempts < 10) {
                startCapturing(null);
            }
        }
    }

}
