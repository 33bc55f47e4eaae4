package ir.co.quaberex.dastine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import hostkeystore.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part that Robolectric leaves out, for the runner and the tests: the AndroidKeyStore
 * stand-in, the normal permission HIDE_OVERLAY_WINDOWS that the manifest asks for and Android
 * grants at install, Retrofit's Android platform, which it picks once by the VM's name
 * (Dalvik on the phone) and which hands the app's callbacks to the main looper, and what the
 * phone's media player learns from a stream (its length, a short preparation), for any data source:
 * Robolectric's player fetches nothing and knows no source unless told.
 */
public final class AndroidHost {

    /**
     * The length the player reports for any source and its preparation time, in milliseconds.
     */
    private static final int HINT_MILLIS = 5000;
    private static final int PREPARE_MILLIS = 100;

    private AndroidHost() {
    }

    public static Application install() {
        // Installed before any key generation, which asks for the AndroidKeyStore provider by
        // name.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        String vm = System.getProperty("java.vm.name");
        // A builder created under this name makes Retrofit choose its Android platform; the real
        // name is put back right after, before the app creates its own builder.
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(HINT_MILLIS, PREPARE_MILLIS));
        return app;
    }
}
