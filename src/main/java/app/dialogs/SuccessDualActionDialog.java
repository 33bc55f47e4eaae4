package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Success message that offers two ways on: a confirm and a cancel button, each with its own action.
 */
public class SuccessDualActionDialog extends MessageDialog {

    private final Button cancelButton;
    private final Button okButton;

    public SuccessDualActionDialog(Context context, String title, String message, String cancelText, String okText) {
        super(context, R.layout.dialog_success_dual_action, title, message);
        cancelButton = button(R.id.btn_cancel, cancelText);
        okButton = button(R.id.btn_ok, okText);
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
