package deviceinfo;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether the app runs on an emulator rather than a phone.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public boolean isUnsafe() {
        // Each test matches a Build value that the stock Android emulator images carry.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
