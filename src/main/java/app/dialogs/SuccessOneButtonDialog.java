package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Notice with a single acknowledge button.
 */
public class SuccessOneButtonDialog extends MessageDialog {

    private final Button okButton;

    public SuccessOneButtonDialog(Context context, String title, String message, String buttonText) {
        super(context, R.layout.fragmeent_dialog_success_onebutton, title, message);
        // The only button; it closes the dialog unless the caller sets a listener.
        okButton = button(R.id.btn_ok, buttonText);
    }

    public Button getOkButton() {
        return okButton;
    }
}
