/*
 * Each time it resumes, it switches the app locale to en_US, hands this activity's intent extras
 * to firstStarterActivity and finishes itself.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ekyc.LayoutRes;

public class StartEnEkyc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_start_en_ekyc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(StartEnEkyc.this, firstStarterActivity.class);
        intent.putExtras(this.getIntent().getExtras());
        App.changeLocale(StartEnEkyc.this, "en_US");
        startActivity(intent);
        StartEnEkyc.this.finish();
    }

}
