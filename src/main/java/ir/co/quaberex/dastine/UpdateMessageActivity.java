/*
 * Update prompt on top of GeneralMessageActivity: it overrides the title, message and button-text
 * getters plus the OK and cancel actions. OK opens the update page through HtmlUtils and closes
 * the screen; cancel only closes it. onCreate sets up fonts, stores the download address and
 * digest from the intent, and sets the inherited icon view to the token drawable.
 */
package ir.co.quaberex.dastine;

import android.content.Intent;
import android.os.Bundle;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

import util.HtmlUtils;

public class UpdateMessageActivity extends GeneralMessageActivity {

    String downloadUrl;
    String checkSum;

    @Override
    void performOkAction() {
        HtmlUtils.openUpdateHtmlInChrome(this);
        finish();
    }

    @Override
    String getOkText() {
        return getString(R.string.update);
    }

    @Override
    void performCancelAction() {
        finish();
    }

    @Override
    String getCancelText() {
        return getString(R.string.cancel);
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.update);
    }

    @Override
    String getMessageText() {
        return getString(R.string.update_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before iconView is touched below, since that view is inherited and used only after
        // the base onCreate has returned.
        super.onCreate(savedInstanceState);
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath).build();

        CalligraphyInterceptor interceptor = new CalligraphyInterceptor(config);
        FontHelper.init(FontHelper.builder().addInterceptor(interceptor).build());

        Intent intent = getIntent();
        // Either field stays null when the matching extra is absent.
        downloadUrl = intent.getStringExtra("DOWNLOAD_URL");
        checkSum = intent.getStringExtra("DOWNLOAD_DIGEST");

        iconView.setImageResource(R.drawable.token);
        // The 100 is in pixels, and ImageView honours a max height only when adjustViewBounds is
        // enabled.
        iconView.setMaxHeight(100);

    }
}
