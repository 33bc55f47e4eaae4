package ir.co.quaberex.dastine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import hostkeystore.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;

/**
 * Android's part that Robolectric leaves out, for the runner and the tests: the AndroidKeyStore
 * stand-in, and the normal permission HIDE_OVERLAY_WINDOWS that the manifest asks for and Android
 * grants at install.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static Application install() {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        return app;
    }
}
