/*
 * Update prompt built on GeneralMessageActivity, which supplies the title, message and button
 * texts. On OK it opens the update page in the browser only when a current DastineConfig is set.
 * Either button closes the screen.
 */
package ir.co.quaberex.dastinemodule;

import ir.co.quaberex.dastinemodule.model.DastineConfig;

import app.resources.StringIds;

import app.ui.UpdateBrowserLauncher;

public class UpdateMessageActivity extends GeneralMessageActivity {
    @Override
    void onOk() {
        DastineConfig config = DastineConfig.current.get();
        if(config != null)
            UpdateBrowserLauncher.openUpdateInChrome(UpdateMessageActivity.this);

        finish();
    }

    @Override
    String getCancelText() {
        return getString(StringIds.cancel);
    }

    @Override
    String getMessageText() {
        return getString(StringIds.update_message);
    }

    @Override
    String getOkText() {
        return getString(StringIds.update);
    }

    @Override
    void onCancel() {
        finish();
    }

    @Override
    String getTitleText() {
        return getString(StringIds.update);
    }
}
