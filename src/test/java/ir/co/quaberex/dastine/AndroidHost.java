package ir.co.quaberex.dastine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import hostkeystore.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;

/**
 * Android's part that Robolectric leaves out, for the runner and the tests: the AndroidKeyStore
 * stand-in, the normal permission HIDE_OVERLAY_WINDOWS that the manifest asks for and Android
 * grants at install, and a VM that names itself Dalvik while Retrofit looks for Android, so that its
 * callbacks run on the main thread as they do on a phone.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static Application install() {
        AndroidKeyStoreProvider.install();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AndroidHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        return app;
    }
}
