/*
 * Stores the state that activation and the earlier wizard steps leave, then drives
 * IssueCertificateWizardActivity through the face-check step while the replacement services answer
 * asynchronously. Each wait pairs short real sleeps with idling the main looper, because answers
 * arrive off the main thread and their handling is posted to it. The check's result reaches the
 * wizard as intent extras, either on a new activity built with them or through newIntent on the
 * open one. The fragment in the placeholder shows which step the wizard reached.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.obrevan.ekyc.StartFaEkyc;

import prirobex.CertificateProfile;
import prirobex.UserData;

import services.KycService;
import services.ReplacementServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wizard's identity-check steps against the replacement services: FaceAuth orders the check
 * (CreateJWT) and starts it; the result comes back as a token whose signature is checked against
 * res/raw/face.pem; an accepted one is approved (RequestApprove), which IsApproved then answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardIdentityTest {

    private Application app;

    /** The state that activation and the wizard's earlier steps leave (hints turned off). */
    @Before
    public void start() throws Exception {
        app = AndroidHost.install();
        ReplacementServices.start();
        // Only the key method is called, with no setup, so the start screen's lifecycle does not
        // run.
        Robolectric.buildActivity(MainActivity.class).get().ensureRsaMasterKey();
        Body licence = new Body();
        licence.setCustomercode("1001");
        licence.setLicense("L1");
        StorageHelper.saveLicense(licence, app);
        StorageHelper.saveUserData(new UserData("true", "false", "\u0639\u0644\u06cc", "Ali", "\u0631\u0636\u0627\u06cc\u06cc", "Rezaei", "0012345679",
                "1370/01/01", "1991/03/21", "123", "Iran", "Tehran", "Tehran", "1234567890", "Street 1", "09120000000", "S1", "", ""), app);
        StorageHelper.saveCertificateProfile(new CertificateProfile("<SubjectPattern>CN=Name</SubjectPattern><SubjectAltPattern></SubjectAltPattern>",
                "Test CA", "Person", "0", "true", "false", "", "1", "1", "", "1"), app);
        StorageHelper.saveTrackingCode("TC1", app);
        AppPreferences.setAutoPlayHint(app, false);
    }

    @After
    public void stop() {
        ReplacementServices.stop();
    }

    /**
     * Up to 300 rounds, each a 20 ms real sleep plus 200 ms of looper time: about 6 s real and 60
     * s of looper time. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fragment in the wizard's placeholder is its current step; null when none was put there.
     */
    private static Fragment step(IssueCertificateWizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(IdRes.issueCertPlaceholder);
    }

    private static boolean shows(IssueCertificateWizardActivity wizard, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the wizard's own window, so texts in dialogs are not found.
        wizard.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void faceAuthStartsTheCheckAndOnlyTheReplacementsSignedResultIsApproved() throws Exception {
        // Action set to the package name and no token extras; the same intent used again after
        // approval opens on the issue step.
        Intent ekycReturn = new Intent(app, IssueCertificateWizardActivity.class).setAction(app.getPackageName());
        ActivityController<IssueCertificateWizardActivity> controller = Robolectric.buildActivity(IssueCertificateWizardActivity.class, ekycReturn).setup();
        IssueCertificateWizardActivity wizard = controller.get();
        // Waits for the dialog shown at startup to close before the step is read.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(step(wizard) instanceof FaceAuthFragment);

        step(wizard).getView().findViewById(R.id.btn_FaceAuthNext).performClick();
        // The check is ordered asynchronously, so the started activity appears only after polling.
        await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent check = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StartFaEkyc.class.getName(), check.getComponent().getClassName());
        assertEquals("https://api.service.example", check.getStringExtra("serverAddress"));
        // Has the replacement KYC service produce a passed result for the token it issued; the map
        // holds the token and its signature under TokenValue and TokenSignature.
        Map<String, Object> passed = KycService.callback(check.getStringExtra("tokenValue"), true, "");

        // A result whose signature is the replacement's, but over another token: refused.
        IssueCertificateWizardActivity refused = Robolectric.buildActivity(IssueCertificateWizardActivity.class, new Intent(ekycReturn)
                .putExtra("token", (String) passed.get("TokenValue")).putExtra("tokenSignature", check.getStringExtra("tokenSignature"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused wizard shows this escaped text, which the accepted wizard below must not
        // show.
        assertTrue(shows(refused, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062d\u0631\u0627\u0632 \u0635\u062d\u062a \u067e\u06cc\u0627\u0645"));
        assertTrue(step(refused) instanceof FaceAuthFragment);

        // The check's own return (GenerateCallbackInfo's token and signature) to the open wizard.
        controller.newIntent(new Intent(wizard, IssueCertificateWizardActivity.class)
                .putExtra("token", (String) passed.get("TokenValue")).putExtra("tokenSignature", (String) passed.get("TokenSignature")));
        // Acceptance leads to an approval call, so the wait covers both the move to the issue step
        // and the dialog closing.
        await(() -> step(wizard) instanceof IssueCertificateFragment && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shows(wizard, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062d\u0631\u0627\u0632 \u0635\u062d\u062a \u067e\u06cc\u0627\u0645"));

        // A fresh wizard with the plain return intent now reaches the issue step, as the stored
        // approval is answered.
        IssueCertificateWizardActivity approved = Robolectric.buildActivity(IssueCertificateWizardActivity.class, ekycReturn).setup().get();
        await(() -> step(approved) instanceof IssueCertificateFragment);
    }

    @Test
    public void aWizardTurnedWhileTheCheckIsOrderedStaysOnItsStep() throws Exception {
        ActivityController<IssueCertificateWizardActivity> controller = Robolectric.buildActivity(IssueCertificateWizardActivity.class,
                new Intent(app, IssueCertificateWizardActivity.class).setAction(app.getPackageName())).setup();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        step(controller.get()).getView().findViewById(R.id.btn_FaceAuthNext).performClick();
        // recreate destroys and rebuilds the activity while the ordered call is still pending.
        controller.recreate();   // the screen turns before the order's answer arrives
        // Real time for the pending answer to arrive, then looper time for the work it posts.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The rebuilt wizard is still on the face step after the late answer.
        assertTrue(step(controller.get()) instanceof FaceAuthFragment);
    }
}
