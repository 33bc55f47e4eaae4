package startup;

import android.content.Context;

/**
 * Runs in the application's attachBaseContext, before any other code of the app: the place where
 * an app split over several dex files installs the secondary ones. From Android 5 (API 21, the
 * app's minSdk) the runtime loads every dex file of the APK itself, so nothing is left to install.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Kept as the call made from attachBaseContext; at minSdk 21 it has nothing to do.
     */
    public static void init(Context context) {
    }
}
