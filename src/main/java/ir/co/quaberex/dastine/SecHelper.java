/*
 * Groups runtime integrity checks: root, Frida and Drozer detection, enabled accessibility
 * services, and comparing a digest of the app's own signing certificate with a value returned by
 * native code. The native methods and the signature check depend on the library loaded in the
 * static initializer.
 */
package ir.co.quaberex.dastine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import java.security.MessageDigest;

import encoding.Base64Util;

public class SecHelper {

    /**
     * Implemented in the native library; isSignatureValid compares its result, as a plain string,
     * to the Base64 certificate digest.
     */
    public static native String getKey();

    public static native String getSKey();

    public static native String getAviationKey();

    static {
        // Runs once when the class loads; if the library cannot be loaded, the class fails to
        // initialize and none of its members can be used.
        System.loadLibrary("native-lib");
    }

    public native boolean isDeviceRooted();


    public native boolean isFridaRunning();

    public static boolean isDrozerPresent() {
        String vmName = System.getProperty("java.vm.name");
        return vmName != null && vmName.contains("Drozer");
    }

    public static boolean hasAccessibilityServices(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // -1 sets every feedback-type bit, so enabled services of any feedback kind are counted.
        return am.getEnabledAccessibilityServiceList(-1).size() > 0;
    }


    public static boolean isDrozerInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.mwr.dz", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Only the first signature is hashed; any exception, or an empty signature array, leaves the
     * result false.
     */
    public static boolean isSignatureValid(Context context) {
        boolean flag = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                byte[] cert = signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(cert);
                String digestBase64 = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    digestBase64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                } else {
                    byte[] res = Base64Util.encode(md.digest(), false);
                    digestBase64 = new String(res);
                }
 
                // Exact string equality, so the native key must match the encoder's output byte
                // for byte, including the trailing line break that Base64.DEFAULT adds.
                if (getKey().equals(digestBase64)) {
                    flag = true;
                }
            }
        } catch (Exception e) {
        }
        return flag;
    }

}
