/*
 * PIN entry screen. onCreate sets up fonts, makes the keyboard's Done action click the confirm
 * button, and loads the logo by resource name.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

public class VerifyPinActivity extends AppCompatActivity{

    ImageView logoImage;
    EditText pinInput;
    Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin);

        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath).build();

        CalligraphyInterceptor interceptor = new CalligraphyInterceptor(config);
        FontHelper.init(FontHelper.builder().addInterceptor(interceptor).build());

        pinInput = findViewById(R.id.et_pinToVerify);

        // The listener reads confirmButton, which is assigned further down. This works because the
        // listener can fire only after onCreate has returned.
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                    // Returning true consumes the Done action, so the keyboard's default handling
                    // for it does not also run.
                    return true;
                }
                return false;
            }
        });

        confirmButton = findViewById(R.id.btn_ok);
        logoImage = findViewById(R.id.icon);

        // The drawable is looked up by the name "logo" at run time; getIdentifier returns 0 when
        // no drawable has that name.
        int drawableID = getResources().getIdentifier("logo", "drawable", getPackageName());
        logoImage.setImageResource(drawableID);
    }
}
