/*
 * Writes a fixed update page into the app's cache and opens it in a browser. Either
 * createUpdateHtml overload rebuilds html/update.html under the cache directory and puts the
 * escaped download link into the page's one button. openUpdateHtmlInChrome then shares that same
 * file through a FileProvider content URI. It asks Chrome to show the page, or any viewer when
 * Chrome cannot be found. The two overloads differ only in where the cache directory comes from,
 * and a create call must come first or the viewer opens a missing or stale file.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import prirobex.App;

public class HtmlUtils {

    /**
     * Path relative to the cache directory, shared by both writers and by the opener. The
     * FileProvider path configuration must expose it for the content URI to resolve.
     */
    private static final String cacheFilePath = "html/update.html";

    /**
     * Uses the App.instance set in App.onCreate. Called earlier, it hits a null pointer, the catch
     * below only prints it, and no file is written.
     */
    public static void createUpdateHtml(String url) {
        try {
            File file = new File(App.instance.getCacheDir(), cacheFilePath);
            // Creates the html parent directory, and also a directory named update.html when
            // nothing exists at that name yet. The delete below removes that empty directory or an
            // older page file, so createNewFile can succeed.
            file.mkdirs();
            file.delete();
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            // The link is the only caller-supplied text in the page and passes through escapeUrl;
            // the heading and button labels are fixed Unicode literals.
            String htmlTemplate = "<html lang=\"en\"> \n" +
                    "<head> \n" +
                    "    <meta charset=\"UTF-8\"> \n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"> \n" +
                    "    <link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/5.15.1/css/all.min.css\"> \n" +
                    "    <link href=\"https://fonts.googleapis.com/css2?family=Montserrat&display=swap\" rel=\"stylesheet\"> \n" +
                    "    <title>mKeyOne Update</title> \n" +
                    "</head> \n" +
                    "<style> \n" +
                    "    * {" +
                    "margin: 0; padding: 0; box-sizing: border-box; font-family: 'Montserrat', sans-serif; color: #303433;} \n" +
                    "body { min-height: 100vh; width: 100%; display: grid; grid-template-columns: 1fr 1fr; } \n" +
                    "section { display: flex; justify-content: center; align-items: center;} \n" +
                    "section.side { background: url(/images/bk.png) no-repeat; background-size: 100% 102%; } \n" +
                    ".side img { width: 50%; max-width: 50%; } \n" +
                    ".login-container { max-width: 450px; padding: 24px; display: flex; flex-direction: column; align-items: center; } \n" +
                    ".title { text-transform: uppercase; font-size: 3em; font-weight: bold; text-align: center; letter-spacing: 1px; } \n" +
                    ".separator { width: 150px; height: 4px; background-color: #843bc7; margin: 24px; } \n" +
                    ".welcome-message { text-align: center; font-size: 1.1em; line-height: 28px; margin-bottom: 30px; color: #696969; } \n" +
                    "input, \n" +
                    "button { border: none; outline: none; border-radius: 30px; font-size: 1.1em; } \n" +
                    "input { width: 100%; background: #e6e6e6; color: #333; letter-spacing: 0.5px; padding: 14px 64px; } \n" +
                    "input ~ i { position: absolute; left: 32px; top: 50%; transform: translateY(-50%); color: #888; transition: color   0.4s; } \n" +
                    "input:focus ~ i { color: #843bc7; } \n" +
                    "button.submit { color: #fff; padding: 14px 64px; margin: 32px auto; text-transform: uppercase; letter-spacing: 2px; font-weight: bold; background-image: linear-gradient(to right, #8b33c5, #15a0e1); cursor: pointer; transition: opacity 0.4s; } \n" +
                    "button.submit:hover {opacity: 0.7;} \n" +
                    "@media (max-width: 780px) { \n" +
                    "    body {display: flex; justify-content: center; align-items: center;} \n" +
                    "    .side {display: none;}} \n" +
                    "</style> \n" +
                    "<body> \n" +
                    "    <section class=\"main\"> \n" +
                    "        <div class=\"login-container\"> \n" +
                    "            <p class=\"title\" id=\"setpoint\"> " + "\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647" + " </p> \n" +
                    "            <div class=\"separator\"></div> \n" +
                    "           <p class=\"welcome-message\"> Update mKeOne by downloading new APK. </p> \n" +
                    "<button class=\"submit\" onclick=\"location.href='" + escapeUrl(url) + "'\" type=\"button\">\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc</button> \n" +
                    "           </form> \n" +
                    "       </div> \n" +
                    "   </section> \n" +
                    "</body> \n" +
                    "</html>";
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // page's meta charset declaration.
            fOut.write(htmlTemplate.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            // Any failure, such as an unset App.instance or an I/O error, is only printed, so
            // callers get no signal and the file may be absent.
            e.printStackTrace();
        }
    }

    /**
     * Expects a page already written by a createUpdateHtml overload. It resolves the file in the
     * activity's cache directory, the same app-wide cache directory the writers use.
     */
    public static void openUpdateHtmlInChrome(Activity activity) {

        File file = new File(activity.getCacheDir(), cacheFilePath);
        Uri cacheLoc = null;
        try {
            // The authority must equal a provider declared in the manifest whose paths cover the
            // cache html folder. Otherwise getUriForFile throws, the exception is printed and
            // cacheLoc stays null.
            cacheLoc = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider",
                    file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Grants read access on the content URI to this app's own package name.
        activity.grantUriPermission(activity.getPackageName(), cacheLoc, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ACTION_VIEW with the text/html type selects a browser-like handler, and the read-grant
        // flag lets whichever app handles it open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(cacheLoc, "text/html").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Opens the browser in its own task instead of on this activity's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pins the intent to Chrome's package, so startActivity throws ActivityNotFoundException
        // when that package is missing.
        intent.setPackage("com.android.chrome");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            intent.setPackage(null);
            // With the package cleared, the system resolves any app for text/html. If none exists,
            // this second ActivityNotFoundException is not caught and leaves the method.
            activity.startActivity(intent);
        }

    }

    /**
     * Builds the same page at the same path as the one-argument overload, but takes the cache
     * directory from the given Context. It therefore works before App.onCreate has set
     * App.instance.
     */
    public static void createUpdateHtml(String url, Context context) {
        try {
            File file = new File(context.getCacheDir(), cacheFilePath);
            file.mkdirs();
            file.delete();
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            // Identical to the template above, so an edit to one must be copied to the other, or
            // the page will differ depending on which overload wrote it.
            String htmlTemplate = "<html lang=\"en\"> \n" +
                    "<head> \n" +
                    "    <meta charset=\"UTF-8\"> \n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"> \n" +
                    "    <link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/5.15.1/css/all.min.css\"> \n" +
                    "    <link href=\"https://fonts.googleapis.com/css2?family=Montserrat&display=swap\" rel=\"stylesheet\"> \n" +
                    "    <title>mKeyOne Update</title> \n" +
                    "</head> \n" +
                    "<style> \n" +
                    "    * {" +
                    "margin: 0; padding: 0; box-sizing: border-box; font-family: 'Montserrat', sans-serif; color: #303433;} \n" +
                    "body { min-height: 100vh; width: 100%; display: grid; grid-template-columns: 1fr 1fr; } \n" +
                    "section { display: flex; justify-content: center; align-items: center;} \n" +
                    "section.side { background: url(/images/bk.png) no-repeat; background-size: 100% 102%; } \n" +
                    ".side img { width: 50%; max-width: 50%; } \n" +
                    ".login-container { max-width: 450px; padding: 24px; display: flex; flex-direction: column; align-items: center; } \n" +
                    ".title { text-transform: uppercase; font-size: 3em; font-weight: bold; text-align: center; letter-spacing: 1px; } \n" +
                    ".separator { width: 150px; height: 4px; background-color: #843bc7; margin: 24px; } \n" +
                    ".welcome-message { text-align: center; font-size: 1.1em; line-height: 28px; margin-bottom: 30px; color: #696969; } \n" +
                    "input, \n" +
                    "button { border: none; outline: none; border-radius: 30px; font-size: 1.1em; } \n" +
                    "input { width: 100%; background: #e6e6e6; color: #333; letter-spacing: 0.5px; padding: 14px 64px; } \n" +
                    "input ~ i { position: absolute; left: 32px; top: 50%; transform: translateY(-50%); color: #888; transition: color   0.4s; } \n" +
                    "input:focus ~ i { color: #843bc7; } \n" +
                    "button.submit { color: #fff; padding: 14px 64px; margin: 32px auto; text-transform: uppercase; letter-spacing: 2px; font-weight: bold; background-image: linear-gradient(to right, #8b33c5, #15a0e1); cursor: pointer; transition: opacity 0.4s; } \n" +
                    "button.submit:hover {opacity: 0.7;} \n" +
                    "@media (max-width: 780px) { \n" +
                    "    body {display: flex; justify-content: center; align-items: center;} \n" +
                    "    .side {display: none;}} \n" +
                    "</style> \n" +
                    "<body> \n" +
                    "    <section class=\"main\"> \n" +
                    "        <div class=\"login-container\"> \n" +
                    "            <p class=\"title\" id=\"setpoint\"> " + "\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647" + " </p> \n" +
                    "            <div class=\"separator\"></div> \n" +
                    "           <p class=\"welcome-message\"> Update mKeOne by downloading new APK. </p> \n" +
                    "<button class=\"submit\" onclick=\"location.href='" + escapeUrl(url) + "'\" type=\"button\">\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc</button> \n" +
                    "           </form> \n" +
                    "       </div> \n" +
                    "   </section> \n" +
                    "</body> \n" +
                    "</html>";
            // Same encoding as the other overload: the default charset, which is UTF-8 on Android.
            fOut.write(htmlTemplate.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps the link from breaking out of the onclick attribute and its script string
    private static String escapeUrl(String url) {
        // A null link returns null, and the concatenation turns it into the text null inside the
        // href. Example: a&b'c becomes a&amp;b%27c. The HTML parser turns &amp; back into & before
        // the onclick script runs, and %27 cannot close the single-quoted script string.
        if (url == null) {
            return null;
        }
        // "&" must go first; run later, it would turn the "&" of entities added by earlier steps
        // into "&amp;" again.
        return url.replace("&", "&amp;")
                .replace("\\", "%5C")
                .replace("'", "%27")
                .replace("\"", "%22")
                .replace("<", "%3C")
                .replace(">", "%3E");
    }

}
