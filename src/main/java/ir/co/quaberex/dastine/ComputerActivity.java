/*
 * Lets the user pick a connection method, opening WifiActivity or UsbActivity and closing this
 * screen, with a side drawer opened from a menu button. A spoken hint clip is toggled from an
 * image button; its on/off choice is stored in AppPreferences and decides both the starting icon
 * and whether the hint auto-plays two seconds after creation. The paused flag and the view's
 * window attachment keep that delayed auto-play from firing once the screen is left, and
 * HintPlayer is released on pause and on destroy.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.AppPreferences;

import app.transport.FontHelper;

public class ComputerActivity extends DrawerActivity {

    private Button wifiButton;
    private Button cableButton;
    DrawerLayout drawerLayout3;
    NavigationView navigationView3;
    AppCompatButton moreButton;
    AppCompatImageView playHintImage;
    /**
     * Set by onPause, cleared by onResume and read by the delayed auto-play runnable, all on the
     * main thread.
     */
    private boolean paused;

    /**
     * Given to HintPlayer.playHint as its callback in playOrStopHint; it starts the player held by
     * HintPlayer again.
     */
    private static void restartHintPlayer(MediaPlayer mp) {
        MediaPlayer inst = HintPlayer.getMediaPlayer();
        inst.start();
    }

    /**
     * Disables the view at once and re-enables it 500 ms later through the view's own message
     * queue, so a quick second tap in that window is ignored.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() { // Default Back Button
        Intent backToMainActivity =
                new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(backToMainActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_computer);


        super.bindViews();
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(AttrIds.fontPath).build())).build());

        wifiButton = (Button) findViewById(IdRes.btnWifi);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard comes first so a double tap cannot start WifiActivity twice; finishing
                // after the start keeps this screen off the back stack.
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), WifiActivity.class);
                startActivity(intent);
                finish();
            }
        });

        cableButton = (Button) findViewById(IdRes.btnCable);
        cableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventTwoClick(v);
                Intent intent = new Intent(getApplicationContext(), UsbActivity.class);
                startActivity(intent);
                finish();
            }
        });


        drawerLayout3 = findViewById(IdRes.drawerLayout);
        navigationView3 = findViewById(IdRes.navigationView);
        moreButton = findViewById(IdRes.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout3.openDrawer(navigationView3, true);
            }
        });


        playHintImage = findViewById(IdRes.ivPlayHint);
        playHintImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrStopHint(v);
            }
        });
        // Only the off state changes the icon here; otherwise the icon from the layout stays.
        if(!AppPreferences.getAutoPlayHint(getApplicationContext())){
            playHintImage.setImageResource(DrawableRes.volume_off);
        }


        // auto-play the hint after a short delay if the screen is still shown
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs 2000 ms later on the main thread. The attached and paused checks skip the click once
        // the screen has gone or been left, and the preference is read again because the user may have changed it
        // in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(moreButton.isAttachedToWindow() && !paused)
                    if(AppPreferences.getAutoPlayHint(getApplicationContext())) {
                        playHintImage.performClick();
                    }
            }
        },2000);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the player here stops any hint when the screen is left, and the flag blocks a
        // pending auto-play from starting a new one.
        paused = true;
        HintPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }


    /**
     * Toggles the hint and stores the choice: while playing, it stops, shows the muted icon and
     * turns auto-play off; otherwise it plays m20.mpeg, shows the speaker icon and turns auto-play
     * on. The delayed performClick lands here and, with nothing playing, takes the play branch.
     */
    public void playOrStopHint(View v) {

        AppCompatImageView ivJustMapPlayer = (AppCompatImageView) v;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            ivJustMapPlayer.setImageResource(DrawableRes.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);

        } else {
            HintPlayer.playHint(getApplicationContext(), "m20.mpeg", mp -> restartHintPlayer(mp));

            ivJustMapPlayer.setImageResource(DrawableRes.volume_high);
            AppPreferences.setAutoPlayHint(getApplicationContext(), true);
        }
    }
}
