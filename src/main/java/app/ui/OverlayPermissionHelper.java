package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Drawing over other apps: the PIN and choice screens of the local server open over the browser,
 * which from Android 6 needs the user's permission, given in the system settings.
 */
public abstract class OverlayPermissionHelper {

    public static boolean needsOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasOverlayPermission(Context context) {
        // canDrawOverlays exists only from API 23; the short-circuit keeps older devices from
        // calling it.
        return !needsOverlayPermission() || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        // Opens this app's own settings page; no result comes back, so check hasOverlayPermission
        // again on resume.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
    }
}
