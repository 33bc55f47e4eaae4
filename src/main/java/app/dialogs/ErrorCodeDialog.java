package app.dialogs;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

/**
 * Server error: the error code on its own line above the message, and one button.
 */
public class ErrorCodeDialog extends MessageDialog {

    private final Button okButton;

    public ErrorCodeDialog(Context context, String title, String code, String message, String buttonText) {
        super(context, R.layout.fragment_dialog_error_code, title, message);
        ((TextView) findViewById(R.id.tv_code)).setText(code);
        okButton = button(R.id.btn_ok, buttonText);
    }

    public Button getOkButton() {
        return okButton;
    }

    /**
     * Same button as getOkButton; the dialog has only one.
     */
    public Button getContinueButton() {
        return okButton;
    }
}
