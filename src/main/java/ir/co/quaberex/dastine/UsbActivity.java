/*
 * Keeps a TCP link to a computer open while this screen is shown. onCreate starts TcpConnectTask
 * on the thread pool, which builds a TCPClient on port 51361 with messageHandler and the session
 * key and nonce fields. messageHandler turns event codes into UI: connected icon and green
 * snackbar on success, LED changes around APDU traffic, and on failure a teardown that returns to
 * ComputerActivity. Back press and onDestroy send "FE" before closeSocket, which stops the client,
 * cancels the task and clears both fields. A hint clip auto-plays two seconds after start when the
 * preference allows; onPause and onDestroy cancel and release it.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import connection.TCPClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import app.dialogs.SuccessTwoButtonDialog;

import ir.co.quaberex.dastine.util.AppPreferences;

import prirobex.EventCode;

public class UsbActivity extends AppCompatActivity {
    ImageView ledTransmitImage;
    ImageView connectionStatusImage;
    RelativeLayout rootLayout;
    private TCPClient client = null;
    private TcpConnectTask connectTask = null;
    byte[] sessionKey = null;
    byte[] sessionNonce = null;
    private Handler handler;
    private Runnable hintRunnable;

    /**
     * Does nothing while client is null, including before the background task has assigned it.
     * Because both fields are cleared afterwards, a second call is a no-op; any exception from
     * stopping the client is swallowed.
     */
    private void closeSocket() {

        try {

            if (client != null) {
                client.stopClient();
                connectTask.cancel(true);
                connectTask = null;
                client = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Completion callback: it ignores the finished player and restarts the one HintPlayer holds,
     * so the hint loops until playOrStopHint stops it.
     */
    private static void replayHint(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    public void showConnectedStatus() {
        connectionStatusImage.setImageResource(R.drawable.usb_connected);
    }

    /**
     * Created during construction on the main thread, so this Handler binds to the main looper and
     * the view updates below run on the UI thread, whichever thread sends the messages.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == EventCode.SUCCESS.getCode()) {

                showConnectedStatus();
                SnackbarHelper.show(
                        UsbActivity.this,
                        "اتصال با موفقیت برقرار شد.",
                        rootLayout,
                        R.drawable.snackbar_green_bg);
            }
            //If there is a problem in connecting to device
            else if (msg.what == EventCode.FAILD.getCode()) {
                // stopTimerTask must come before closeSocket, because closeSocket sets client to
                // null. A null client makes this throw, and the catch then skips the return to
                // ComputerActivity.
                try {
                    client.stopTimerTask();
                    closeSocket();
                    finish();
                    Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
            } else if (msg.what == EventCode.CARD_REMOVED.getCode()) {

            } else if (msg.what == EventCode.FILE_DOWNLOADED.getCode()) {

            } else if (msg.what == EventCode.APDU_SENT.getCode()) {
                // Yellow LED while an APDU is in flight; it goes off when the response event
                // arrives.
                ledTransmitImage.setImageResource(R.drawable.led_yellow);
            } else if (msg.what == EventCode.APDU_RECIEVED.getCode()) {
                ledTransmitImage.setImageResource(R.drawable.led_off);
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onBackPressed() {
        // Without a connected client there is nothing to lose, so the screen exits with no
        // confirmation. The null check runs first, so socketIsConnected is never called on null.
        if (client == null || !client.socketIsConnected()) {
            closeSocket();
            Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(
                this,
                "توجه",
                "اتصال با رایانه از دست خواهد رفت، آیا مایل به ادامه فرایند هستید؟",
                "خیر",
                "بله");

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                dialog.dismiss();
            }
        });

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);

                // "FE" is sent while client is still set; closeSocket clears it on the next line.
                client.sendMessage("FE", false);
                closeSocket();
                Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
                startActivity(intent);
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Disables the view for 500 ms and re-enables it through a post on the view, which blocks a
     * quick second tap from running the action twice.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath).build();

        CalligraphyInterceptor interceptor = new CalligraphyInterceptor(config);
        FontHelper.init(FontHelper.builder().addInterceptor(interceptor).build());

        rootLayout = findViewById(R.id.usb_root);
        ledTransmitImage = (ImageView) findViewById(R.id.imLedTransmit);
        connectionStatusImage = findViewById(R.id.imgConnectionStatus);

        // Keeps the display on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // On a fresh instance client is still null, so this does nothing.
            closeSocket();
        } catch (Exception e) {
        }
        try {
            connectTask = new TcpConnectTask();
            // THREAD_POOL_EXECUTOR runs the task at once rather than queueing it behind other
            // tasks on AsyncTask's default serial executor.
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
        }

        //Prepare hint player button
        AppCompatImageView handout = (AppCompatImageView) findViewById(R.id.ivPlayHint);
        // The icon reflects the saved choice, which playOrStopHint updates on each toggle.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            handout.setImageResource(R.drawable.volume_off);
        }

        handler = new Handler(Looper.getMainLooper());
        // After 2000 ms this fires the hint button's click handler, as a tap would. It does so
        // only if the screen is still attached and auto-play is still enabled.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (ledTransmitImage.isAttachedToWindow()) {
                    if (AppPreferences.getAutoPlayHint(UsbActivity.this.getApplicationContext())) {
                        findViewById(R.id.ivPlayHint).performClick();
                    }
                }
            }
        };
        handler.postDelayed(hintRunnable, 2000);
    }

    @Override
    public void onDestroy() {
        // If client is null, sendMessage throws and the catch skips the rest; closeSocket would
        // have had nothing to close in that case.
        try {
            client.sendMessage("FE", false);
            closeSocket();
            finish();
        } catch (Exception e) {
        }
        super.onDestroy();
        // The pending auto-play is removed and the player released, so no hint starts or keeps
        // playing after the screen is gone.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving before the 2-second delay ends cancels the pending auto-play, and any clip
        // already playing is released.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    /**
     * The connection result is not returned: doInBackground always yields null and the client is
     * stored straight into the outer field from the worker thread. Progress updates are only
     * passed to the base class.
     */
    public class TcpConnectTask extends AsyncTask<String, String, TCPClient> {
        protected TCPClient connectInBackground(String... message) {

            //we create a TCPClient object
            try {
                // If the constructor throws, client stays null, so later back presses exit without
                // the confirmation dialog.
                client = new TCPClient(getApplicationContext(), 51361, messageHandler, sessionKey, sessionNonce);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void reportProgress(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected TCPClient doInBackground(String... params) {
            return connectInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            reportProgress(values);
        }
    }

    /**
     * Toggles the hint and saves the choice. Starting passes replayHint as the completion callback
     * so the clip loops, and stopping turns auto-play off for later visits.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView imageView = (AppCompatImageView) view;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            imageView.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            HintPlayer.playHint(getApplicationContext(), "m22.mpeg",
                    mediaPlayer -> replayHint(mediaPlayer));
            imageView.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(getApplicationContext(), true);
        }
    }
}
