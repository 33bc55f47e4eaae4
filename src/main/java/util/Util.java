package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Locale switch around crypto calls, and a message digest by algorithm name.
 */
public class Util {

    /**
     * Sets the default locale and the context's resource locale.
     */
    public void setLocale(Locale locale, Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // The default locale is process-wide: every later format and case change uses it until set
        // again.
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Digest of data with the named algorithm, e.g. "SHA-256".
     */
    public static byte[] generateHash(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        // A new digest instance on each call; an unknown name throws NoSuchAlgorithmException.
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
