/*
 * Shows a non-cancelable dialog with a title and a message, whose OK button opens an update page
 * through HtmlUtils without dismissing the dialog. newInstance stores the title and message in
 * static fields that onCreateView reads, so every instance shows the most recently passed pair.
 */
package ir.co.quaberex.dastine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

import util.HtmlUtils;

public class UpdateMessageDialog extends DialogFragment {
    /**
     * These fields are static, so all instances share them; a second newInstance call overwrites
     * what an earlier dialog that is not yet displayed will show.
     */
    private static String message, title;

    /**
     * Disables the view and re-enables it 500 ms later through a runnable posted on the view, so
     * taps during that window are ignored.
     */
    public static void disableTemporarily(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                 view.setEnabled(true);
            }
        }, 500);
    }

    public static UpdateMessageDialog newInstance(String title, String message) {
        UpdateMessageDialog.message = message;
        UpdateMessageDialog.title = title;
        UpdateMessageDialog fragment = new UpdateMessageDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView =  inflater.inflate(R.layout.fragment_update_message, container, false);

        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build())).build());
        // With cancel disabled and OK not dismissing, the dialog stays on screen after the update
        // page is opened.
        setCancelable(false);

        ((TextView) rootView.findViewById(IdRes.tv_title)).setText(title);
        ((TextView) rootView.findViewById(IdRes.tv_message)).setText(message);
        Button okButton = (Button) rootView.findViewById(IdRes.this_btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                disableTemporarily(v);
                HtmlUtils.openUpdateHtmlInChrome(requireActivity());
            }
        });

        return rootView;
    }

    @Override
    public int getTheme() {
        // DialogFragment uses this style for the dialog it creates.
        return R.style.MyCustomTheme_ForAnimation;
    }
}
