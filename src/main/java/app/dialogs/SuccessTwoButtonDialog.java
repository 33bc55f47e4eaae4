package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Question with a cancel button (first) and a confirm button (second).
 */
public class SuccessTwoButtonDialog extends MessageDialog {

    private final Button cancelButton;
    private final Button okButton;

    /**
     * cancelText comes before okText here, the reverse of ErrorTwoButtonDialog.
     */
    public SuccessTwoButtonDialog(Context context, String title, String message, String cancelText, String okText) {
        super(context, R.layout.fragmeent_dialog_success_twobutton, title, message);
        cancelButton = button(R.id.btn_cancel, cancelText);
        okButton = button(R.id.btn_ok, okText);
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    /**
     * getFirstButton and getSecondButton return the cancel and ok buttons under the names
     * ErrorTwoButtonDialog uses.
     */
    public Button getFirstButton() {
        return cancelButton;
    }

    public Button getSecondButton() {
        return okButton;
    }
}
