/*
 * Two tests of MainActivity. Its first setup leaves an RSA_MASTER key in the Android key store and
 * starts DastineServerService. Its controls start and stop that service and confirm before
 * leaving. They also open the next screens, and each of those buttons finishes the start screen.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import app.dialogs.SuccessTwoButtonDialog;

import hostkeystore.AndroidKeyStoreProvider;

import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start screen makes the RSA_MASTER key, starts the local signing server and opens the ID card screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenKeepsTheMasterKeyStartsTheServerAndOpensTheCardScreen() throws Exception {
        // Registers the test key store provider under the AndroidKeyStore name before setup needs
        // it.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store is loaded with null, as it takes no stream or password.
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("RSA_MASTER"));
        // Setup alone starts the service, before any control is touched.
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        screen.findViewById(R.id.btnToken).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IdinActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The switch starts and stops the server, its text following; Back asks before leaving; Activate opens activation. */
    @Test
    public void switchBackAndActivate() {
        Application app = AndroidHost.install();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup already started the service, so clearing here makes the next started service the
        // one the switch starts.
        shadowOf(app).clearStartedServices();
        Switch serviceSwitch = screen.findViewById(R.id.dastineSwitch);
        TextView status = screen.findViewById(R.id.txtDastineStatus);

        // Each click toggles the switch: the first starts the service, the second stops it, and
        // the status text follows.
        serviceSwitch.performClick();
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("سرویس دستینه در حالت اجراست.", status.getText().toString());
        serviceSwitch.performClick();
        assertEquals(DastineServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("سرویس دستینه متوقف شده است.", status.getText().toString());

        screen.onBackPressed();
        SuccessTwoButtonDialog leave = (SuccessTwoButtonDialog) ShadowDialog.getLatestDialog();
        assertEquals("مایل به خروج از برنامه هستید؟", ((TextView) leave.findViewById(R.id.tv_message)).getText().toString());
        // Cancel closes the dialog and keeps the app in front; the OK path below moves the task to
        // the back instead of finishing.
        leave.getCancelButton().performClick();
        assertFalse(leave.isShowing() || shadowOf(screen).isTaskMovedToBack());
        screen.onBackPressed();
        ((SuccessTwoButtonDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        assertTrue(shadowOf(screen).isTaskMovedToBack());

        screen.findViewById(R.id.btnSmartcard).performClick();
        assertEquals(ActivationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
