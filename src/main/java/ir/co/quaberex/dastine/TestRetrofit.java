/*
 * Activity that only inflates the activity_test_retrofit layout when created and holds no state of
 * its own.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public final class TestRetrofit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_retrofit);
        new HashMap<>();
    }

}
