package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/** The overlay permission counts as granted only once the system says so; settings open on this app's page. */
@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionHelperTest {

    @Test
    public void grantedFollowsTheSystemAndSettingsOpenForThisApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(OverlayPermissionHelper.isRequired());
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayPermissionHelper.hasPermission(activity));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermissionHelper.isGranted(activity));

        OverlayPermissionHelper.openSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
