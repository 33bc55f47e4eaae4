package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Success message with one button; callers name the button continue or ok.
 */
public class SuccessDialog extends MessageDialog {

    private final Button okButton;

    public SuccessDialog(Context context, String title, String message, String buttonText) {
        // fragment_dialog_success must hold tv_title, tv_message and btn_ok.
        super(context, R.layout.fragment_dialog_success, title, message);
        okButton = button(R.id.btn_ok, buttonText);
    }

    /**
     * Same button as getOkButton.
     */
    public Button getContinueButton() {
        return okButton;
    }

    public Button getOkButton() {
        return okButton;
    }
}
