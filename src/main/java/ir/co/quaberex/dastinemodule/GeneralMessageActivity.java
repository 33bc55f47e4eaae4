/*
 * Base screen for a two-button message dialog: onCreate inflates a shared layout, fills the title,
 * message and button labels from abstract getters, and routes the OK and Cancel clicks to onOk and
 * onCancel. Subclasses supply only the texts and the two actions.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class GeneralMessageActivity extends Activity {
    TextView titleView, messageView;
    Button okButton, cancelButton;
    ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_general_message);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        titleView = (TextView) findViewById(ViewIds.tv_title);
        messageView = (TextView) findViewById(ViewIds.tv_message);
        okButton = (Button) findViewById(ViewIds.btn_ok);
        cancelButton = (Button) findViewById(ViewIds.btn_cancel);
        iconView = (ImageView) findViewById(ViewIds.icon);

        // The getters run once, inside this onCreate, so a subclass field assigned after its call
        // to super.onCreate is not yet set here, and the texts stay fixed afterwards.
        titleView.setText(getTitleText());
        messageView.setText(getMessageText());
        okButton.setText(getOkText());
        cancelButton.setText(getCancelText());

        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void onCancelClicked(View view) {
        onCancel();
    }

    private void onOkClicked(View view) {
        onOk();
    }

    abstract String getTitleText();

    abstract String getMessageText();

    abstract String getOkText();

    abstract String getCancelText();

    /**
     * Neither click handler closes the screen, so each subclass must call finish() itself if the
     * dialog should go away.
     */
    abstract void onCancel();

    abstract void onOk();
}
