package app.dialogs;

import android.content.Context;
import android.widget.Button;

import ir.co.quaberex.dastine.R;

/**
 * Asks the user of a Xiaomi (MIUI) phone to grant the app's extra permissions in the MIUI
 * security center; ok opens it, cancel closes.
 */
public class XiaomiPermissionDialog extends MessageDialog {

    private final Button cancelButton;
    private final Button okButton;

    public XiaomiPermissionDialog(Context context) {
        // All text comes from resources, so it follows the app's locale.
        super(context, R.layout.dialog_xiaomi_permission, context.getString(R.string.xiaomi_permission_title),
                context.getString(R.string.xiaomi_permission_message));
        cancelButton = button(R.id.btn_cancel, context.getString(R.string.cancel));
        // Ok only closes the dialog; opening the security center is left to the caller's listener
        // on it.
        okButton = button(R.id.btn_ok, context.getString(R.string.xiaomi_permission_open));
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
