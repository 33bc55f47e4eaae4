package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The spoken hints: the link and sign-queue screens, opened with a new user's setting, click their
 * speaker icon shortly after they open and the hint plays; a tap on the icon stops it and turns
 * auto-play off, the icon following.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenHintTest {

    @Test
    public void screenPlaysItsHintAndTheIconStopsIt() {
        Application app = AndroidHost.install();
        // An empty licence body is enough to get past the activation check of the sign-queue
        // screen.
        StorageHelper.saveLicense(new Body(), app);   // the sign queue lies behind activation
        for (Class<? extends Activity> screen : Arrays.asList(WifiActivity.class, UsbActivity.class, SignQueueListActivity.class)) {
            // The setting is reset for each screen because the icon tap on the previous screen
            // turned it off.
            AppPreferences.setAutoPlayHint(app, true);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Three seconds of looper time must cover the delay before the screen clicks its
            // speaker icon.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ImageView icon = controller.get().findViewById(R.id.ivPlayHint);
            // HintPlayer holds one MediaPlayer shared by all screens, so each screen checks that
            // same player.
            assertTrue(screen.getName(), HintPlayer.getMediaPlayer().isPlaying());
            assertEquals(R.drawable.volume_high, shadowOf(icon.getDrawable()).getCreatedFromResId());

            icon.performClick();
            assertFalse(HintPlayer.getMediaPlayer().isPlaying());
            assertEquals(R.drawable.volume_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertFalse(AppPreferences.getAutoPlayHint(app));
            controller.pause().stop().destroy();
        }
    }
}
