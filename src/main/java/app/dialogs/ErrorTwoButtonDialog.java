package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Error with a question: the first button only closes, the second (labelled with the first
 * text given, the confirming answer) goes on.
 */
public class ErrorTwoButtonDialog extends MessageDialog {

    private final Button firstButton;
    private final Button secondButton;

    /**
     * okText comes before cancelText, unlike SuccessTwoButtonDialog; the first button gets
     * cancelText.
     */
    public ErrorTwoButtonDialog(Context context, String title, String message, String okText, String cancelText) {
        super(context, R.layout.fragment_dialog_error_two_button, title, message);
        firstButton = button(R.id.btn_cancel, cancelText);
        secondButton = button(R.id.btn_ok, okText);
    }

    public Button getFirstButton() {
        return firstButton;
    }

    public Button getSecondButton() {
        return secondButton;
    }
}
