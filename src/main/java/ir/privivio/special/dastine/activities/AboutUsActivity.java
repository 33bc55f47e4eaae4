/*
 * Shows an about screen with a fixed version label. Back navigation finishes it and starts
 * MKeyoneActivity rather than returning to the previous screen. Creation also installs a new HTTP
 * client on NetworkHelper that carries a calligraphy font interceptor.
 */
package ir.privivio.special.dastine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.MKeyoneActivity;
import ir.co.quaberex.dastine.ViewIds;
import ir.co.quaberex.dastine.LayoutIds;
import ir.co.quaberex.dastine.AttrIds;

import inflation.NetworkHelper;

public class AboutUsActivity extends AppCompatActivity {
    private TextView versionTextView;
    @Override
    public void onBackPressed() {
        // The parent onBackPressed is not called, so the back stack is bypassed and
        // MKeyoneActivity is started from the application context.
        Intent intent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_aboutus);
        // A new client is set each time this screen is created, using the given font path and
        // AttrIds.fontPath.
        NetworkHelper.setHttpClient(NetworkHelper.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build())).build());
        // This lookup depends on setContentView having run first, otherwise findViewById returns
        // null.
        versionTextView = findViewById(ViewIds.tv_version);
        versionTextView.setText("2.9.2-**********-75");
    }
}
