package net.obrevan.ekyc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ekyc.LayoutRes;

public class StartFaEkyc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_start_fa_ekyc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(StartFaEkyc.this, firstStarterActivity.class);
        intent.putExtras(this.getIntent().getExtras());
        App.changeLocale(StartFaEkyc.this, "fa");
        startActivity(intent);
        StartFaEkyc.this.finish();
    }

}
