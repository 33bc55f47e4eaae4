/*
 * An about screen that writes a fixed version string into its layout. Back finishes it and starts
 * MKeyoneActivity instead of going back to the earlier screen.
 */
package ir.zenmevio.special.dastine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.MKeyoneActivity;
import ir.co.quaberex.dastine.AttrIds;
import ir.co.quaberex.dastine.ViewIds;
import ir.co.quaberex.dastine.LayoutResources;

import app.transport.FontHelper;

public class AboutUsActivity extends AppCompatActivity {


    private TextView versionView;

    @Override
    public void onBackPressed() {
        // Without a call to super, the default back behaviour never runs. Calling finish first is
        // fine because it only queues this screen's destruction.
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        AboutUsActivity.this.finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_aboutus);

        // Configures fonts each time the screen is created, with fonts/desired_font.ttf in assets
        // as the default and AttrIds.fontPath for per-view overrides.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(AttrIds.fontPath).build())).build());
        // This depends on setContentView having run first; otherwise the lookup finds no view and
        // setText would throw.
        versionView = findViewById(ViewIds.tv_version);
        versionView.setText("2.9.0-**********-72");

    }
}
