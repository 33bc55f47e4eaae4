/*
 * Records a short muted video clip with a 600x800 camera session, pulls one frame from it and
 * returns that frame to the caller as JPEG bytes under SCAN_RESULT. The preview is a GLSurfaceView
 * added into wrap_view, and the CameraRecorder session is bound to it; both are shared fields that
 * startCamera builds (on resume) and that onPause, stopCapturing and changecamera tear down.
 * Tapping the capture control records to vid.mp4 in the cache directory and an 800 ms timer calls
 * stopCapturing. stopCapturing then polls the file until a frame can be read, shows it in the oval
 * view and calls okey to finish with RESULT_OK. The starting lens comes from the "lenz" extra.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daasuu.camerarecorder.CameraRecorder;
import com.daasuu.camerarecorder.CameraRecorderBuilder;
import com.daasuu.camerarecorder.LensFacing;

import app.ekyc.BitmapUtils;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;

public class LiveNessScanImageActivity extends AppCompatActivity {

    /**
     * Default lens until onCreate replaces it with the "lenz" extra; holds the int from LensFacing.BACK
     * or FRONT via getFacing, compared against those to choose the lens.
     */
    int cameraFacing = LensFacing.BACK.getFacing();

    /**
     * Set true by startCamera once a session exists and cleared by stopCapturing; startCapturing
     * builds a fresh session only when it is false.
     */
    private boolean isCapturing;
    /**
     * Passed with the audio permission request so onRequestPermissionsResult can match its own
     * answer.
     */
    private final int permissionRequestCode = 123;

    /**
     * Null after onPause or stopCapturing until startCamera or changecamera builds a new one bound
     * to the current cameraView.
     */
    CameraRecorder cameraSession;
    ImageView captureControlView;
    ImageView changeCameraView;
    ImageView ovalView;
    FrameLayout wrapView;
    Button okeyButton;
    VideoView videoView;
    GLSurfaceView cameraView;
    /**
     * Set from the clip by stopCapturing's polling timer; okey encodes it for the caller.
     */
    Bitmap capturedFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(LayoutRes.activity_live_ness_scan_image);
        // Only the lens choice is read here; the preview itself starts in onResume, which the
        // platform runs after onCreate.
        cameraFacing = getIntent().getIntExtra("lenz", LensFacing.BACK.getFacing());

        // The request is asynchronous, so onCreate carries on and onResume starts the preview
        // whatever the user answers.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestAudioPermission();


        captureControlView = findViewById(IdRes.captureControl);
        ovalView = findViewById(IdRes.oval);
        wrapView = findViewById(IdRes.wrap_view);
        okeyButton = findViewById(IdRes.okey);
        videoView = findViewById(IdRes.video_view);
        changeCameraView = findViewById(IdRes.changeCameraButton);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of the first requested permission triggers a new request, and only while
        // the system still allows asking again.
        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
            // ask again while the user has not chosen not to be asked
            requestAudioPermission();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds a new GLSurfaceView and session and adds it to wrap_view; the
        // previous view and session are released in onPause.
        startCamera();
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera while the screen is hidden; onResume will build a new
        // view and session.
        if (cameraSession != null) {
            cameraSession.release();
            cameraSession = null;
        }
        // Detaching the view keeps the next startCamera from stacking a second preview in
        // wrap_view.
        wrapView.removeView(cameraView);
        cameraView = null;
        super.onPause();
    }

    /**
     * Handler for the capture control; the tapped view is hidden so it cannot start a second
     * recording, and every capture writes to the same vid.mp4 path.
     */
    public void startCapturing(View view) {
        view.setVisibility(View.GONE);
        if (!isCapturing)
            startCamera();
        cameraSession.start(getCacheDir() + "/vid.mp4");

        // With the interval equal to the total, this acts as a one-shot delay: onFinish runs after
        // about 800 ms, so the clip is shorter than a second.
        new  CountDownTimer(800, 800) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                stopCapturing();
            }
        }.start();
    }

    /**
     * Ends the recording and frees the camera before the file is read, then hides the preview; any
     * failure in these steps lands in the outer empty catch.
     */
    public void stopCapturing() {
        try {
            cameraSession.stop();
            cameraSession.release();
            cameraSession = null;
            ((FrameLayout) findViewById(IdRes.wrap_view)).removeView(cameraView);
            cameraView = null;
            wrapView.setVisibility(View.GONE);
            isCapturing = false;
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            // A one-element array lets the anonymous timer record success, since locals it
            // captures must be effectively final.
            final boolean[] found = {false};
            // poll the recorded file until a frame can be read from it
            new  CountDownTimer(6000, 500) {
                // Called about every 500 ms for 6 s, roughly 12 tries; once a frame is found the
                // remaining ticks do nothing, and onFinish adds no fallback.
                public void onTick(long millisUntilFinished) {
                    if (!found[0]) {
                        try {
                            // While the file is still being finalized this or the parsing below
                            // can throw; the empty catch swallows it and the next tick tries
                            // again.
                            media.setDataSource(getCacheDir() + "/vid.mp4");
                            // Duration metadata is in milliseconds and getFrameAtTime takes
                            // microseconds; for an 800 ms clip this is 800000 and the frame is
                            // requested at 200000, a quarter of the way in.
                            long timeInMicroSeconds = Long.parseLong(media.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                            Bitmap bitmap = media.getFrameAtTime(timeInMicroSeconds / 4);
                            if (bitmap != null) {
                                found[0] = true;
                                capturedFrame = bitmap;
                                ovalView.setImageBitmap(bitmap);
                                ovalView.setVisibility(View.VISIBLE);
                                changeCameraView.setVisibility(View.GONE);
                                // Finishing right away means the result is returned without
                                // waiting for the okey button.
                                okey(null);
                            }
                        } catch (Exception exception) {
                        }
                    }
                }
                public void onFinish() {
                }
            }.start();

        } catch (Exception e) {
        }

    }

    /**
     * Swaps between back and front lens and rebuilds the preview and session; the old session
     * is released first.
     */
    public void changecamera(View view) {
        if (cameraSession != null) {
            cameraSession.release();
            cameraSession = null;
        }

        ((FrameLayout) findViewById(IdRes.wrap_view)).removeView(cameraView);
        cameraView = null;

        // Toggles between the two facing values; any value other than BACK's is treated as front,
        // so the next lens is back.
        if (cameraFacing == LensFacing.BACK.getFacing())
            cameraFacing = LensFacing.FRONT.getFacing();
        else
            cameraFacing = LensFacing.BACK.getFacing() ;


        cameraView = new GLSurfaceView(getApplicationContext());
        wrapView.addView(cameraView);

        // Same settings as startCamera, but isCapturing is left unchanged here.
        cameraSession = new CameraRecorderBuilder(LiveNessScanImageActivity.this, cameraView)
                .lensFacing(cameraFacing == LensFacing.BACK.getFacing() ? LensFacing.BACK : LensFacing.FRONT)
                .cameraSize(600, 800)
                .recordNoFilter(true)
                .mute(true)
                .videoSize(600 , 800)
                .build();

    }

    /**
     * Also refreshes the wrapView field, then adds the new preview to it before binding the
     * session.
     */
    public void startCamera() {

        cameraView = new GLSurfaceView(getApplicationContext());
        wrapView = (FrameLayout) findViewById(IdRes.wrap_view);
        wrapView.addView(cameraView);
        cameraSession = new CameraRecorderBuilder(LiveNessScanImageActivity.this, cameraView)
                .lensFacing(cameraFacing == LensFacing.BACK.getFacing() ? LensFacing.BACK : LensFacing.FRONT)
                .cameraSize(600, 800)
                .recordNoFilter(true)
                .mute(true)
                .videoSize(600 , 800)
                .build();

        isCapturing = true;
    }

    /**
     * Finishing without setResult leaves the caller with RESULT_CANCELED and no SCAN_RESULT.
     */
    public void cancel(View view) {
        stopCapturing();
        finish();
    }

    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
    }

    /**
     * Copies every incoming extra, such as "from", into the result, then adds the frame as JPEG
     * bytes from BitmapUtils.toJpegBytes.
     */
    public void okey(View view) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra("SCAN_RESULT", BitmapUtils.toJpegBytes(capturedFrame));
        setResult(RESULT_OK, intent);
        finish();
    }
}
