/*
 * Base activity for a message screen with a title, a text, an icon and two buttons, where
 * subclasses supply the four strings and the two button actions. onCreate sets the layout, reads
 * each string once and wires both buttons to private helpers that call the subclass actions. An
 * IOException from the OK action is caught and printed, so it never leaves the click handler.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.IOException;

import app.transport.FontHelper;

import app.resources.ColorIds;
import app.resources.LayoutIds;

public abstract class GeneralMessageActivity extends Activity {
    /**
     * Each text getter is read exactly once in onCreate, after the layout is set; a value that
     * changes later is not shown.
     */
    abstract String getDialogTitle();
    abstract String getMessageText();
    abstract String getOkText();
    abstract String getCancelText();
    /**
     * May throw IOException; onOkClicked catches it, so a failing action leaves the screen as it
     * was.
     */
    abstract void performOkAction() throws IOException;
    abstract void performCancelAction();

    TextView titleView;
    TextView messageView;
    Button okButton;
    Button cancelButton;
    ImageView iconView;

    private void onCancelClicked(View view) {
       performCancelAction();
    }

    /**
     * Catching here keeps the exception out of the click listener, where it would otherwise end
     * the app with an uncaught error.
     */
    private void onOkClicked(View view) {
        try {
            performOkAction();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 12 on, other apps' overlay windows are hidden while this screen is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setHideOverlayWindows(true);
        }
        // نصب نگارشگر
        FontHelper.init(
                FontHelper.builder().addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder().setDefaultFontPath(
                                                "fonts/desired_font.ttf"
                                        ).setFontAttrId(AttrIds.fontPath).build()
                                )
                        )
                        .build()
        );
        setContentView(LayoutIds.activity_general_message);
        titleView = findViewById(IdRes.tv_title);
        messageView = findViewById(IdRes.tv_message);
        okButton = findViewById(IdRes.btn_ok);
        // Both buttons get the same gray background, so neither is shown as the default choice.
        okButton.setBackgroundColor(getColor(ColorIds.gray));
        cancelButton = findViewById(IdRes.btn_cancel);
        cancelButton.setBackgroundColor(getColor(ColorIds.gray));
        iconView = findViewById(IdRes.icon);

        // Finds the drawable named "logo" by name at runtime; getIdentifier returns 0 when no such
        // resource exists in this package.
        int drawableResId = getResources().getIdentifier(
                "logo", "drawable", getPackageName()
        );

        iconView.setImageResource(drawableResId);

        titleView.setText(getDialogTitle());
        messageView.setText(getMessageText());
        okButton.setText(getOkText());
        cancelButton.setText(getCancelText());

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancelClicked(v);
                    }
                }
        );

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOkClicked(v);
                    }
                }
        );
    }

}
