/*
 * Displays the license holder's national ID, phone and a customer code read from stored license
 * data, plus a version label, and offers a handler that opens a web page in an outside app. Back
 * finishes this screen and returns to MKeyoneActivity.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.StorageHelper;

import app.transport.FontHelper;

public class AboutUserActivity extends AppCompatActivity {

    private TextView versionText;
    private TextView customerCodeText;
    private TextView nidText;
    private TextView mobileText;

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
        setContentView(R.layout.activity_about_user);
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(AttrIds.fontPath).build())).build());

        try{
            versionText = findViewById(IdRes.lblVersion);
            // Set before the license lookup, so the version still shows if reading the license
            // throws.
            versionText.setText("Version: 2.9.0-72");

            customerCodeText = findViewById(IdRes.aboutuser_customercode);
            nidText = findViewById(IdRes.aboutuser_nid);
            mobileText = findViewById(IdRes.aboutuser_mobilenu);
            // Any exception from here on, such as a failed read or a null body, jumps to the empty
            // catch, and the fields not yet filled keep what the layout gives them.
            Body body = StorageHelper.getLicenseBody(this);
            nidText.setText(body.getNationalid());
            mobileText.setText(body.getTel());
            // The code is a fixed prefix, a dash and the license value; a license of 77 gives
            // 14002022404-77.
            customerCodeText.setText("14002022404" + "-" + body.getLicense());

        }catch (Exception e){
            // without license data the fields stay empty
        }



    }

    public void onbrowseclick(View view) {
        Uri webpage = Uri.parse("https://vendor.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts the activity only when some installed app can handle the view intent, since
        // startActivity would otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

}
