package net.obrevan.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import java.util.Base64;

import ir.co.quaberex.dastine.AndroidHost;

import net.obrevan.ekyc.ResponseUtils.ResultOfProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStarterActivityTest {

    /**
     * The wizard's intent (a JWT naming the caller, the server address) opens the first step the
     * provider allows once the permissions are granted: no signature step, so the selfie step,
     * which is told that a video step follows.
     */
    @Test
    public void grantedPermissionsOpenTheFirstAllowedStep() {
        AndroidHost.install();
        // A JWT is header.claims.signature, and its claims are URL-safe base64 without padding, so
        // only the caller code in the middle part is meaningful to the activity.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"callerCode\":\"c1\"}".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), firstStarterActivity.class)
                .putExtra("tokenValue", "e30." + claims + ".sig")
                .putExtra("serverAddress", "http://127.0.0.1:9");
        firstStarterActivity activity = Robolectric.buildActivity(firstStarterActivity.class, intent).setup().get();
        // Set after setup(), so the provider's answer only has to be in place when the permission
        // result arrives.
        EKYC_Application.providerResult = new Gson().fromJson(
                "{\"Result\":{\"SelfiePermission\":true,\"VideoPermission\":true}}", ResultOfProvider.class);

        // Request code 1 and a single CAMERA grant are enough for the activity to move on.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveNessEhrazActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("VideoPermission", false));
        // Having handed over to the selfie step, the starter closes itself.
        assertTrue(activity.isFinishing());
    }
}
