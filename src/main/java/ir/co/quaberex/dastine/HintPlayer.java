package ir.co.quaberex.dastine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;

import java.io.IOException;

/**
 * Static holder for one shared MediaPlayer used by every wizard step for audio hints.
 */
public abstract class HintPlayer {
    private static boolean isPreparing = false;
    private static MediaPlayer mediaPlayer;

    public static void stopPlayback() {
        MediaPlayer mp = getMediaPlayer();
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Lazily recreates the player after release has cleared it.
     */
    public static synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    private static void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback(); // Reset the MediaPlayer after playback is complete
    }

    public static void release() {
        // release always creates a player if none exists just to stop and release it; stop is
        // only called while the player is playing.
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().stop();
        }
        getMediaPlayer().release();
        mediaPlayer = null;
    }

    private static void handlePrepared(MediaPlayer.OnPreparedListener listener, MediaPlayer mp) {
        listener.onPrepared(mp);
        isPreparing = false;
    }

    public static void playHint(Context context, String audioName, MediaPlayer.OnPreparedListener preparedListener) {
        startPlayback(context, audioName, preparedListener, mp -> onPlaybackCompleted(mp));

    }

    public static void startPlayback(Context context, String audioName, MediaPlayer.OnPreparedListener preparedListener,
                                     MediaPlayer.OnCompletionListener completionListener) {
        // isPreparing blocks a second request until the current one is prepared or fails.
        if (!DeviceUtils.isNetworkAvailable(context) || isPreparing) {
            return;
        }

        try {
            isPreparing = true;
            if (getMediaPlayer().isPlaying()) {
                stopPlayback();
            }
            // The URL is the stored audio base URL plus a fixed path and the audio name, so the
            // base must end with a slash.
            getMediaPlayer().setDataSource(context, Uri.parse(AppPreferences.getAudioUrl(context) +
                    "download/mKeyOne/hv/" + audioName));
            // prepare() posts the prepared event to this thread's looper, so the listener set
            // right after it is still called for this load and clears isPreparing.
            getMediaPlayer().prepare();
            getMediaPlayer().setOnPreparedListener(mp -> handlePrepared(preparedListener, mp));
            getMediaPlayer().setOnCompletionListener(completionListener);
        } catch (IOException e) {
            isPreparing = false;
            e.printStackTrace();
        }
    }


}
