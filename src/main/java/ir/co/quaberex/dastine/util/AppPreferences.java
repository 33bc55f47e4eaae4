/*
 * Stores and reads two settings, an audio URL string and an auto-play-hint flag, in the private
 * "sharedPrefs" file.
 */
package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AppPreferences {

    /**
     * Despite its generic name, this method always writes the given value under the TEXT_AUDIO_URL
     * key.
     */
    public static void putString (Context context, String kvp) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("TEXT_AUDIO_URL", kvp);
        // apply() updates memory at once and writes to disk in the background, so a later read in
        // the same process already sees the value.
        editor.apply();
    }

    public static String getAudioUrl (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // Returns the built-in URL when no value has been stored yet.
        return prefs.getString("TEXT_AUDIO_URL", "https://service.example/");
    }

    public static void setAutoPlayHint (Context context, Boolean autoPlayHint) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("AUTO_PLAY_HINT", autoPlayHint);
        editor.apply();
    }

    public static Boolean getAutoPlayHint (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // The hint defaults to true until setAutoPlayHint stores a value.
        return prefs.getBoolean("AUTO_PLAY_HINT", true);
    }


}
