package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "display over other apps" permission, which the app needs to bring its screens up from the
 * background. It exists from Android 6 (M) on; before that nothing needs checking. Callers use
 * several names for each of the three questions: is a check needed, is it granted, open the
 * settings page where the user grants it.
 */
public abstract class OverlayPermissionHelper {

    public static boolean isRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isCheckRequired() {
        return isRequired();
    }

    public static boolean isSupported() {
        return isRequired();
    }

    public static boolean needsOverlayPermission() {
        return isRequired();
    }

    public static boolean isOverlayRequired() {
        return isRequired();
    }

    public static boolean isOverlayCheckNeeded() {
        return isRequired();
    }

    public static boolean isPermissionRequired() {
        return isRequired();
    }

    /**
     * Granted when no check is needed or the user has allowed drawing over other apps.
     */
    public static boolean hasPermission(Context context) {
        return !isRequired() || Settings.canDrawOverlays(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        return hasPermission(context);
    }

    public static boolean isGranted(Context context) {
        return hasPermission(context);
    }

    public static boolean isPermissionGranted(Context context) {
        return hasPermission(context);
    }

    public static boolean canDrawOverlays(Context context) {
        return hasPermission(context);
    }

    public static boolean hasPopupPermission(Context context) {
        return hasPermission(context);
    }

    /**
     * Opens the system page where the user allows this app to draw over other apps.
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    public static void openPermissionSettings(Context context) {
        openSettings(context);
    }

    public static void requestOverlayPermission(Context context) {
        openSettings(context);
    }

    public static void requestPermission(Context context) {
        openSettings(context);
    }
}
