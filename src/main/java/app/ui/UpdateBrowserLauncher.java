/*
 * Shows a cached HTML file in a browser: the file becomes a FileProvider content URI, read access
 * is granted, and an ACTION_VIEW intent is sent pinned to one browser package, then unpinned if
 * that package is missing.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class UpdateBrowserLauncher {
    public static void openUpdateInChrome(Activity activity) {

        File file = new File(activity.getCacheDir(), "html/update.html");
        // The authority must match a FileProvider declared as the package name plus ".provider"
        // whose paths cover this file, or getUriForFile throws IllegalArgumentException.
        Uri downloadUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        activity.grantUriPermission(activity.getPackageName(), downloadUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(downloadUri, "text/html")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setPackage("com.android.chrome");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            intent.setPackage(null);
            // If no app handles the unpinned intent either, ActivityNotFoundException propagates
            // out of this method.
            activity.startActivity(intent);
        }
    }
}
