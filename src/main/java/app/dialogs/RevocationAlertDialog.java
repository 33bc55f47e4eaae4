package app.dialogs;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

/**
 * Asks before revoking a certificate: the warning, the revocation statement the user agrees to,
 * a cancel and a continue button.
 */
public class RevocationAlertDialog extends MessageDialog {

    private final Button cancelButton;
    private final Button continueButton;

    public RevocationAlertDialog(Context context, String title, String message, String assertion, String cancelText, String continueText) {
        super(context, R.layout.dialog_revocation_alert, title, message);
        ((TextView) findViewById(R.id.tv_assertion)).setText(assertion);
        cancelButton = button(R.id.btn_cancel, cancelText);
        // Continue only closes until the caller gives it a listener that revokes; cancel can keep
        // the default.
        continueButton = button(R.id.btn_ok, continueText);
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
