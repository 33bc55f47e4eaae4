/*
 * Drives the identity-check screens under Robolectric against replacement services that are
 * started before each test and stopped after it. firstStep asks the KYC API for a new order, opens
 * StartFaEkyc with its token, signature and server address, and lets firstStarterActivity take the
 * token result. It then grants the permissions and returns whichever screen comes next, which
 * depends on the flags the test first gave KycService.steps. Screens chain through next, which
 * clears started intents, performs the action and waits in await until a new intent appears. await
 * advances the main looper's clock so that delayed work and server answers get handled, and native
 * graphics mode makes the drawn bitmaps hold real pixels.
 */
package net.obrevan.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ekyc.IdRes;
import app.ekyc.StringRes;

import ir.co.quaberex.dastine.AndroidHost;
import ir.co.quaberex.dastine.FaceAuthFragment;
import ir.co.quaberex.dastine.IssueCertificateWizardActivity;
import ir.co.quaberex.dastine.model.webservice.CreateKycJWTRequest;
import ir.co.quaberex.dastine.model.webservice.KycApi;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.CreateKycJWTResponse;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import services.KycService;
import services.ReplacementServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The identity check as the wizard starts it, against the replacement eKYC server: the steps its
 * provider allows, a drawn signature, a selfie (a blank one is refused with the server's message
 * and taken again), then the signed result goes back to the wizard; the video step and cancel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentityCheckTest {

    @Before
    public void start() throws Exception {
        // Installs the host before the replacement services start, once per test.
        AndroidHost.install();
        ReplacementServices.start();
    }

    @After
    public void stop() {
        // Pairs with start() in every test.
        ReplacementServices.stop();
    }

    /** Runs the main looper (and its clock) until the app has taken the server's answer. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms real sleep and 200 ms of looper time, which is about 6 s of
        // waiting and 60 s of simulated clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen that an action on another screen starts. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, Runnable action) throws InterruptedException {
        // Clears older started intents, so one from an earlier step is not taken for the screen
        // this action opens.
        shadowOf(from).clearNextStartedActivities();
        action.run();
        // peek leaves the intent in place, and getNextStartedActivity then consumes it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The new screen is built from the exact intent the old one sent, so it receives that
        // intent's extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A new KYC order as FaceAuthFragment makes it; its first screen, once the user allows the permissions. */
    private static <T extends Activity> T firstStep(Class<T> screen) throws Exception {
        // The "7" here is the same first argument that each test passes to KycService.steps before
        // it calls firstStep.
        CreateKycJWTResponse order = RetrofitHelper.INSTANCE.getInstance().create(KycApi.class).createKycJwtToken("1", "",
                new CreateKycJWTRequest("7", "TC1", new FaceAuthFragment().buildCallbackUrl(), "S1", "1370/01/01")).execute().body();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartFaEkyc.class).putExtra("tokenValue", order.getJwt())
                .putExtra("tokenSignature", order.getSign()).putExtra("serverAddress", order.getEKYC_API());
        StartFaEkyc start = Robolectric.buildActivity(StartFaEkyc.class, intent).setup().get();
        // Static state shared across tests; it is cleared here so the wait below sees the result
        // for this order and not one left by an earlier test.
        App.setTokenResult = null;
        firstStarterActivity first = Robolectric.buildActivity(firstStarterActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The wait covers the first button being shown as well as the token result, before the
        // button is clicked.
        await(() -> App.setTokenResult != null && first.findViewById(IdRes.firstButton).isShown());
        return next(first, screen, () -> {
            first.findViewById(IdRes.firstButton).performClick();
            shadowOf(first).clearNextStartedActivities();   // the system's permission dialog
            // Answers request code 1 with three granted results, which sends the screen on to its
            // first step.
            first.onRequestPermissionsResult(1, shadowOf(first).getLastRequestedPermission().requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        });
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message view of an AlertDialog; a dialog without one makes this line throw.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signatureAndSelfieEndInTheSignedResultForTheWizard() throws Exception {
        // With the first two flags on and the third off, the flow goes to the signature screen and
        // then the selfie screen.
        KycService.steps("7", true, true, false);
        LiveNessSignActivity sign = firstStep(LiveNessSignActivity.class);
        // Opens the signature pad for a result.
        sign.doSighn(null);
        Intent padIntent = shadowOf(sign).getNextStartedActivityForResult().intent;
        // visible() attaches the pad to a window, so its view gets a size and takes touch events.
        LiveNessDoSignActivity pad = Robolectric.buildActivity(LiveNessDoSignActivity.class, padIntent).setup().visible().get();
        long now = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (60,40): down, move and up, all stamped with the same time.
        pad.signatureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.signatureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.signatureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
        pad.next(null);
        // Hands the pad's result back to the sign screen, as the system would when the pad
        // returns.
        shadowOf(sign).receiveResult(padIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        LiveNessEhrazActivity selfie = next(sign, LiveNessEhrazActivity.class, () -> sign.next(null));

        // The camera's recording, as the phone's media retriever reads it: first a blank frame.
        String recording = selfie.getCacheDir() + "/pic.mp4";
        // The duration is 1000 ms, and the frame below sits at 500000 µs, half of it.
        ShadowMediaMetadataRetriever.addMetadata(recording, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // An all-transparent 72x128 bitmap, which is refused with the message below.
        ShadowMediaMetadataRetriever.addFrame(recording, 500000, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
        selfie.findViewById(IdRes.capture).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("No face was found in the selfie; please take it again", shownMessage());
        ShadowDialog.getLatestDialog().dismiss();

        Bitmap face = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        new Canvas(face).drawCircle(36, 50, 20, new Paint());
        // Registered at the same time as the blank frame, so the second capture reads this frame.
        ShadowMediaMetadataRetriever.addFrame(recording, 500000, face);
        // Clears started intents, so the wait below sees only the one that the accepted selfie
        // starts.
        shadowOf(selfie).clearNextStartedActivities();
        selfie.findViewById(IdRes.capture).performClick();
        await(() -> shadowOf(selfie).peekNextStartedActivity() != null);
        Intent back = shadowOf(selfie).getNextStartedActivity();
        assertEquals(IssueCertificateWizardActivity.class.getName(), back.getComponent().getClassName());
        // The token is a JWT: its second dot-separated part is the Base64url payload, which is
        // read here as JSON.
        JSONObject result = new JSONObject(new String(Base64.getUrlDecoder().decode(back.getStringExtra("token").split("\\.")[1])));
        assertEquals(1, result.getInt("ResultCode"));
        // The payload carries the token of this check, the same value EKYC_Application holds.
        assertEquals(EKYC_Application.token, result.getString("Token"));
    }

    @Test
    public void aCheckWithNoStepsVerifiesTheTokenAtOnce() throws Exception {
        KycService.steps("7", false, false, false);
        // With every step off, the first screen after the permissions is already the wizard, and
        // it carries the token in its intent.
        Intent back = firstStep(IssueCertificateWizardActivity.class).getIntent();
        JSONObject result = new JSONObject(new String(Base64.getUrlDecoder().decode(back.getStringExtra("token").split("\\.")[1])));
        assertEquals(1, result.getInt("ResultCode"));
    }

    @Test
    public void theVideoStepFindsNoRecordingAndCancelAbortsTheToken() throws Exception {
        KycService.steps("7", false, false, true);
        VideoCaptureActivity video = firstStep(VideoCaptureActivity.class);
        // No frame or metadata is registered for this screen, so starting the recording yields the
        // invalid-video message.
        video.findViewById(IdRes.start).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(video.getString(StringRes.videoIsNotValid), shownMessage());

        // Cancelling finishes the screen, and the replacement service then reports the token as
        // aborted.
        video.cancel(null);
        await(video::isFinishing);
        assertTrue(KycService.aborted(EKYC_Application.token));
    }

    @Test
    public void cardScanShowsTheSideThatTheCameraReturns() throws Exception {
        LiveNessScanMeliCardActivity scan = Robolectric.buildActivity(LiveNessScanMeliCardActivity.class).setup().get();
        // ro starts the camera screen, and its intent is answered below as if a scan had come
        // back.
        scan.ro(null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG at quality 90, passed as bytes under SCAN_RESULT.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", jpeg.toByteArray()));
        // The returned side is shown in the ro image view.
        assertNotNull(((ImageView) scan.findViewById(IdRes.ro)).getDrawable());
    }
}
