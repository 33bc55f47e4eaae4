package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

/**
 * Dialog without a window title that shows a title and a message from its own layout. Each
 * button closes the dialog until the caller sets its own click listener on it.
 */
abstract class MessageDialog extends Dialog {

    MessageDialog(Context context, int layout, String title, String message) {
        super(context);
        // Must come before setContentView, which otherwise throws; it drops the window's own title
        // bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
    }

    /**
     * Labels the button with the given id and returns it.
     */
    Button button(int id, String text) {
        Button button = findViewById(id);
        button.setText(text);
        // A caller's setOnClickListener replaces this, so that listener must dismiss itself to
        // close the dialog.
        button.setOnClickListener(v -> dismiss());
        return button;
    }
}
