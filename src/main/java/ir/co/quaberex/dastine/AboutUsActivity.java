/*
 * Shows an about screen with a fixed version label, applies the shared default font setup, and
 * sends the back key to the main MKeyoneActivity screen instead of the previous one.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

public class AboutUsActivity extends AppCompatActivity {

    private TextView versionView;

    @Override
    public void onBackPressed() { // Default Back Button
        // Finishing first and then starting MKeyoneActivity replaces this screen rather than
        // stacking it, so back from here lands on the main screen.
        Intent backToMainActivity =
                new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(backToMainActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aboutus);

        FontHelper.init(FontHelper.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/desired_font.ttf")
                                .setFontAttrId(AttrIds.fontPath)
                                .build()))
                .build());

        versionView = findViewById(IdRes.tv_version);
        // The version text is a literal, so it has to be edited by hand to match a new build.
        versionView.setText("2.9.0-72");
    }
}
