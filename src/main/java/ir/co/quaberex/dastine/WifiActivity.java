/*
 * Runs the screen that pairs the phone with a computer over Wi-Fi. On creation it starts a
 * background task that builds a TCPClient on port 51362 and hands it messageHandler, whose
 * EventCode messages drive the connection icon and the transmit LED. The request and pair buttons
 * broadcast a text message carrying the device's Wi-Fi IPv4 address, and the pair message also
 * carries the typed code, which is saved for the next visit. Leaving by back, by a lost connection
 * or by destruction stops the client, and every exit except destruction opens ComputerActivity. A
 * delayed runnable may auto-play a spoken hint whose on/off choice is stored in AppPreferences.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import connection.TCPClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import app.dialogs.SuccessTwoButtonDialog;

import prirobex.EventCode;

public class WifiActivity extends AppCompatActivity   {

    ImageView connectionStatusImage;
    ImageView ledTransmitImage;
    TextView versionLabel;
    TextView ipAddressText;
    EditText pairingCodeInput;
    Button requestButton;
    Button pairButton;
    /**
     * Kept as fields so onPause and onDestroy can remove a pending post of the hint runnable.
     */
    private Handler mainHandler;
    private Runnable hintRunnable;
    RelativeLayout rootLayout;

    /**
     * Clears both fields so later null checks treat the connection as gone. Exceptions are
     * swallowed, so callers may invoke it whether or not a client exists.
     */
    private void stopTcpClient() {
        try {
            if (tcpClient != null)
            {
                tcpClient.stopClient();
                connectTask.cancel(true);
                connectTask = null;
                tcpClient = null;

            }
        } catch (Exception e) {

        }

    }

    /**
     * Written by ConnectTask on a worker thread and read on the UI thread. It stays null until the
     * TCPClient constructor returns, so handlers test it first.
     */
    private TCPClient tcpClient = null;
    private ConnectTask connectTask = null;
    /**
     * Passed as-is to the TCPClient constructor along with serverPort.
     */
    byte[] keyBytesA=null;
    byte[] keyBytesB=null;
    /**
     * The same number is written literally into both broadcast strings, so changing it here also
     * means changing them.
     */
    final int serverPort = 51362;
    final int secondaryPort = 51360;

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Created without an explicit Looper while the activity is built, so it runs on the UI thread.
     * TCPClient posts messages to it, and their what values are matched against EventCode codes.
     */
    final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if (message.what == EventCode.SUCCESS.getCode()) { // connection is established
                showConnected();
                final WifiActivity obj=WifiActivity.this;
                SnackbarHelper.show(obj, "اتصال با موفقیت برقرار شد.", rootLayout, R.drawable.snackbar_green_bg);
            } else if (message.what == EventCode.FAILD.getCode()) { // connection is disconnected
                try {
                    // On a lost connection the timer stops before the client is torn down, then
                    // this screen closes and ComputerActivity opens. Any exception silently skips
                    // the remaining steps.
                    tcpClient.stopTimerTask();

                    showDisconnected();
                    stopTcpClient();
                    finish();
                    Intent k = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(k);
                } catch (Exception e) {

                }

            } else if (message.what == EventCode.CARD_REMOVED.getCode()) {


            } else if (message.what == EventCode.FILE_DOWNLOADED.getCode()) {
            } else if (message.what == EventCode.APDU_SENT.getCode()) {

                // The LED stays yellow while an APDU is outstanding and turns off when the reply
                // reaches the branch below.
                ledTransmitImage.setImageResource(R.drawable.led_yellow);

            } else if (message.what == EventCode.APDU_RECIEVED.getCode()) {

                ledTransmitImage.setImageResource(R.drawable.led_off);

            }
            super.handleMessage(message);
        }
    };

    /**
     * Disables the view for 500 ms so a double tap cannot fire the handler twice. Re-enabling is
     * posted on the view's own queue.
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

    public void showConnected() {
        connectionStatusImage.setImageResource(R.drawable.wifi_connected);
    }

    public void showDisconnected() {
        // The LED is reset too, so a yellow left by an unanswered APDU does not stay visible.
        connectionStatusImage.setImageResource(R.drawable.wifi_notconnected);
        ledTransmitImage.setImageResource(R.drawable.led_off);
    }

    public String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // getIpAddress packs the address into an int, and formatIpAddress renders it in dotted
        // form such as 192.168.1.5. With no Wi-Fi address the int is 0 and the text is 0.0.0.0.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return Formatter.formatIpAddress(ipAddress);
    }
    /**
     * Same lookup as getWifiIpAddress, used here for the label built in onResume.
     */
    public String getWifiIpAddressForDisplay() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);

        return ipAddress;
    }





    @Override
    public void onBackPressed() {


        // With a live socket the user must confirm before leaving; otherwise the screen is left at
        // once.
        if (tcpClient != null &&tcpClient.socketIsConnected()) {

            final SuccessTwoButtonDialog dialog=new SuccessTwoButtonDialog(WifiActivity.this,
                    "توجه",
                    "اتصال با رایانه از دست خواهد رفت، آیا مایل به ادامه فرایند هستید؟",
                    "خیر",
                    "بله"
            );

            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preventTwoClick(v);
                    // Sends "FE" before stopping the client, the same sequence onDestroy uses.
                    tcpClient.sendMessage("FE", false);
                    stopTcpClient();
                    Intent k = new Intent(getApplicationContext(), ComputerActivity.class);
                    startActivity(k);
                    finish();
                }
            });
            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preventTwoClick(v);
                    dialog.dismiss();
                }
            });


            dialog.show();




        }
        else
        {
            // When tcpClient is null the first call throws, and the catch performs the same
            // navigation, so the back press still leaves the screen.
            try {

                tcpClient.stopTimerTask();
                stopTcpClient();
                Intent k = new Intent(getApplicationContext(), ComputerActivity.class);
                startActivity(k);
                finish();
            }
            catch (Exception e)
            {
                Intent k = new Intent(getApplicationContext(), ComputerActivity.class);
                startActivity(k);
                finish();
            }


        }


    }



    public void onClickPair(View v) {
        preventTwoClick(v);
        // Persian digits are normalised before the code is sent and saved.
        pairingCodeInput.setText(DeviceUtils.convertPersianDigits(pairingCodeInput.getText().toString()));
        hideKeyboard(WifiActivity.this);
        String toSend = "mKeyOne;ip:" + getWifiIpAddress() + ":51362;" + pairingCodeInput.getText().toString() + ";";
        // Nothing is broadcast if the background task has not yet created tcpClient.
        if (tcpClient != null)
            tcpClient.sendBroadcast(toSend, WifiActivity.this);
        // The code is saved even when nothing was broadcast, and onCreate restores it into the
        // input.
        StorageHelper.saveLastPairCode(pairingCodeInput.getText().toString(), WifiActivity.this);
    }

    public void onClickRequest(View v) {
        preventTwoClick(v);
        pairingCodeInput.setText(DeviceUtils.convertPersianDigits(pairingCodeInput.getText().toString()));
        // Sends the pairing prefix without any code. The instruction snackbar appears only when a
        // client exists to do the broadcast.
        String toSend = "mKeyOne;ip:" + getWifiIpAddress() + ":51362;";
        if (tcpClient == null)
            return;
        tcpClient.sendBroadcast(toSend, WifiActivity.this);
        final WifiActivity obj=WifiActivity.this;
        SnackbarHelper.show(obj,"کدی که بر روی رایانه شما نمایش داده شده را وارد نمایید و بر روی دکمه اتصال کلیک کنید.",
                rootLayout, R.drawable.snackbar_green_bg);
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        FontHelper.init(FontHelper.builder().addInterceptor(
                new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                )
        ).build());
        rootLayout=findViewById(R.id.wifi_root);
        connectionStatusImage = (ImageView) findViewById(R.id.imgConnectionStatus);
        ledTransmitImage = (ImageView) findViewById(R.id.imLedTransmit);
        versionLabel = (TextView) findViewById(R.id.lblVersion);
        ipAddressText=(TextView)findViewById(R.id.txtIpAd);
        pairingCodeInput=(EditText)findViewById(R.id.edPairingCode);

        // Keeps the display awake while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Guards against a previous client or task still being held before a new one is
            // started.
            stopTcpClient();
        }
        catch (Exception e)
        {

        }

        try {

            // The TCPClient is built on the thread pool, so tcpClient may still be null when a
            // button is first tapped.
            connectTask = new ConnectTask();
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {

        }

        // load last pairing code
        String lastPairCode=StorageHelper.getLastPairCode(WifiActivity.this);
        pairingCodeInput.setText(lastPairCode);

        requestButton=(Button) findViewById(R.id.btnRequestConnection);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRequest(view);
            }
        });
        pairButton=(Button) findViewById(R.id.btnPair);
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPair(view);
            }
        });

        AppCompatImageView playImage = findViewById(R.id.ivPlayHint);
        // The icon starts muted when auto-play is off; otherwise the image from the layout stays.
        if (!AppPreferences.getAutoPlayHint(getApplicationContext())) {
            playImage.setImageResource(R.drawable.volume_off);
        }

        mainHandler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // auto-play the hint once the screen is shown, if enabled
                if (requestButton.isAttachedToWindow())
                {
                    if (AppPreferences.getAutoPlayHint(getApplicationContext()))
                        findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };
        // Two seconds after creation the runnable taps the hint icon, but only if the view is
        // still attached and auto-play is enabled.
        mainHandler.postDelayed(hintRunnable, 2000);

    }

    @Override
    public void onDestroy() {
        try {
            // If tcpClient is null this throws at once and the catch skips the stop. The hint
            // callbacks and the player are released regardless.
            tcpClient.sendMessage("FE", false);
            stopTcpClient();
            finish();
        } catch (Exception e) {

        }

        mainHandler.removeCallbacks(hintRunnable); // Remove any pending posts of hintRunnable

        super.onDestroy();

        HintPlayer.release();
    }

    /**
     * Builds the client off the UI thread and stores it in the outer field. It returns null
     * because the result travels through that field.
     */
    public class ConnectTask extends AsyncTask<String, String, TCPClient> {

        @Override
        protected TCPClient doInBackground(String... message) {
            try {
                // A constructor failure is only logged, leaving tcpClient null.
                tcpClient = new TCPClient(getApplicationContext(), serverPort, messageHandler, keyBytesA, keyBytesB);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels a pending auto-play and releases the player, so the hint does not keep
        // playing behind another screen.
        mainHandler.removeCallbacks(hintRunnable);
        HintPlayer.release();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the label follows network changes made while the screen
        // was paused.
        String ip_address=getWifiIpAddressForDisplay();
        SpannableString spannableString = new SpannableString("IP Address: " + ip_address);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        spannableString.setSpan(boldSpan, "IP Address: ".length(), "IP Address: ".length() + ip_address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ipAddressText.setText(spannableString);
    }

    /**
     * Toggles playback and stores the choice as the auto-play preference, which onCreate and the
     * delayed runnable read.
     */
    public void playOrStopHint(View view) {
        AppCompatImageView iv = (AppCompatImageView) view;

        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            iv.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);
        } else {
            // onHintPrepared is passed as the callback that starts the shared player.
            HintPlayer.playHint(getApplicationContext(), "m21.mpeg", WifiActivity::onHintPrepared);
            iv.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(getApplicationContext(), true);
        }
    }

    /**
     * Ignores its argument and starts the player held by HintPlayer.
     */
    private static void onHintPrepared(MediaPlayer mediaPlayer) {
        HintPlayer
                .getMediaPlayer()
                .start();
    }
}
