/*
 * Shows whether the device has NFC and whether it is on, and offers a floating speed-dial button
 * with two dialogs that unblock or change a card PIN through the shared Crypto instance from App.
 * onResume reads the NFC adapter again, so the icon and text match the current setting, including
 * after the user returns from the system NFC settings opened by tapping the icon. Each dialog
 * checks its three fields, calls Crypto, parses the returned string as an integer code and turns
 * that code into a snackbar anchored on rootLayout; only a success code closes the dialog.
 * Navigation replaces this screen rather than stacking it: certificates open IdinCertificates and
 * back opens MKeyoneActivity, and both finish this activity.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;

import java.util.ArrayList;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import uk.co.markormesher.android_fab.SpeedDialMenuItem;

import uk.co.markormesher.android_fab.FloatingActionButton;

import smartcard.core.ErrorCode;

public class IdinActivity extends AppCompatActivity {
    private TextView nfcNotSupportedText;
    private ImageView nfcStatusImage;
    private TextView nfcDescriptionText;
    private TextView versionLabel;
    FloatingActionButton fab;
    /**
     * Null until refreshNfcStatus runs, and stays null on devices without NFC; it is fetched again
     * on every resume.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * Set from App.crypto in onCreate; the dialogs call changePin and unblockPin on it, so they
     * depend on onCreate having run.
     */
    Crypto crypto;
    /**
     * Anchor view for every snackbar the PIN dialogs show.
     */
    ConstraintLayout rootLayout;

    /**
     * Runs on each tap of the floating button: it blocks a second tap for a short time and replays
     * the button's layout animation.
     */
    private void onFabClicked(View view) {
        preventTwoClick(view);
        fab.startLayoutAnimation();
    }

    /**
     * Disables the view at once and posts a task that enables it again 500 ms later, so any
     * further tap inside that window is ignored; onFabClicked, ocClickIdinCerts and onClickNfc all
     * use it.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Hides the soft keyboard of the given view's window; if the input service is missing, nothing
     * happens.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Chooses one of three states: with no adapter the not-supported text and icon show, with an
     * enabled adapter both texts are hidden and the on icon shows, and with a disabled adapter the
     * description text and off icon show. The views must already be bound, which onCreate does
     * before onResume calls this.
     */
    public void refreshNfcStatus() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (nfcAdapter == null) {
            nfcDescriptionText.setVisibility(View.GONE);
            nfcNotSupportedText.setVisibility(View.VISIBLE);
            nfcStatusImage.setImageResource(R.drawable.nfc_nosupport);
        } else if (nfcAdapter.isEnabled()) {
            nfcDescriptionText.setVisibility(View.GONE);
            nfcNotSupportedText.setVisibility(View.GONE);
            nfcStatusImage.setImageResource(R.drawable.nfc_on);
        } else {
            nfcNotSupportedText.setVisibility(View.GONE);
            nfcDescriptionText.setVisibility(View.VISIBLE);
            nfcStatusImage.setImageResource(R.drawable.nfc_off);
        }
    }

    /**
     * Opens the certificate list and finishes this activity, so returning here depends on
     * IdinCertificates starting this screen again from its own back handler.
     */
    public void ocClickIdinCerts(View view) {
        preventTwoClick(view);
        startActivity(new Intent(getApplicationContext(), IdinCertificates.class));
        finish();
    }

    /**
     * Instead of popping back, starts MKeyoneActivity explicitly and finishes, matching the
     * start-and-finish navigation used between these screens.
     */
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), MKeyoneActivity.class));
        finish();
    }

    /**
     * Opens the system NFC settings by action string without finishing, so when the user comes
     * back, onResume updates the status.
     */
    public void onClickNfc(View view) {
        preventTwoClick(view);
        startActivity(new Intent("android.settings.NFC_SETTINGS"));
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_idin);

        // Registers a Calligraphy interceptor with a default font path and the fontPath attribute
        // for this screen's text.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        rootLayout =  findViewById(R.id.idin_root);
        this.nfcDescriptionText = findViewById(R.id.nfcDescription);
        this.nfcNotSupportedText = findViewById(R.id.nfcNotSupportedDescription);
        this.fab = (FloatingActionButton) findViewById(R.id.iDinFab);
        fab.setContentCoverEnabled(true);
        fab.setOnClickListener(view -> IdinActivity.this.onFabClicked(view));

        // Uses the single Crypto held by App; every card operation in the dialogs goes through it.
        crypto = App.crypto;

        // The order of these two items fixes their positions: onMenuItemClick treats position 0 as
        // the unblock dialog and 1 as the change dialog, so a change of order here must be matched
        // there.
        final ArrayList arrayList = new ArrayList();
        arrayList.add(new SpeedDialMenuItem(this, R.drawable.unlock, "رفع انسداد رمز"));
        arrayList.add(new SpeedDialMenuItem(this, R.drawable.lock_reset, "تغییر رمز"));
        this.fab.setSpeedDialMenuAdapter(new SpeedDialMenuAdapter(arrayList));

        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 2.9.0-72");

        nfcStatusImage = findViewById(R.id.imNfcStatus);
        // The status icon also works as a shortcut to the NFC settings; its click is bound here,
        // while its image is set later by refreshNfcStatus on resume.
        nfcStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNfc(v);
            }
        });

    }

    /**
     * Refreshes on every resume, not only at creation, so a change made in the settings shows as
     * soon as the user returns.
     */
    public void onResume() {
        super.onResume();
        refreshNfcStatus();
    }

    /**
     * Speed-dial adapter that serves the items built in onCreate and opens a PIN dialog for the
     * chosen position; as an inner class it reaches the activity's crypto, rootLayout and
     * hideKeyboard.
     */
    class SpeedDialMenuAdapter extends uk.co.markormesher.android_fab.SpeedDialMenuAdapter
    {
        /**
         * Raw list of SpeedDialMenuItem objects; the constructor replaces the initial empty list
         * with the reference it is given.
         */
        ArrayList items = new ArrayList();

        public SpeedDialMenuAdapter(ArrayList arrayList)
        {
            this.items = arrayList;
        }

        private static void cancelChangePinDialog(Dialog dialog, View view) {
            dialog.dismiss();
        }

        /**
         * Arguments arrive as the confirm, old and new PIN fields, in the order
         * showChangePinDialog passes them. Empty fields, or a new PIN that differs from its
         * confirmation, are rejected before the card is used. Otherwise changePin gets the old and
         * new PIN and its string result is parsed as an int; any exception, including a
         * non-numeric result, shows a generic error and leaves the dialog open.
         */
        private void confirmChangePin(EditText editText, EditText editText2, EditText editText3, Dialog dialog, View view) {
            String errorMessage;
            if (editText.getText().toString().isEmpty() || editText2.getText().toString().isEmpty() || editText3.getText().toString().isEmpty()) {
                SnackbarHelper.show(IdinActivity.this, "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, R.drawable.snackbar_red_bg);
                return;
            }
            if (!editText3.getText().toString().equals(editText.getText().toString())) {
                SnackbarHelper.show(IdinActivity.this, "عدم تطابق رمزهای کاربری", rootLayout, R.drawable.snackbar_red_bg);
                return;
            }

            int resultCode;

            try {
                String result = IdinActivity.this.crypto.changePin(editText2.getText().toString(), editText3.getText().toString());
                resultCode = Integer.parseInt(result);
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.show(IdinActivity.this, "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                return;
            }

            // Only success closes the dialog; every other branch leaves it open so the user can
            // try again.
            if (resultCode == ErrorCode.SUCCESSFUL.getCode()) {
                SnackbarHelper.show(IdinActivity.this, "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);
                dialog.dismiss();
                return;
            }
            // The blocked code is checked before the digit rules below, so it never reaches them.
            if (resultCode == ErrorCode.E_PIN_BLOCKED.getCode()) {
                SnackbarHelper.show(IdinActivity.this, "عملیات با خطا مواجه شد: رمز کاربری مسدود شده است", rootLayout, R.drawable.snackbar_red_bg);
                return;
            } else {
                // The last digit of the result code holds the remaining attempts
                int remaining = resultCode % 10;
                // A code ending in 0 that is neither success nor blocked shows the blocked text.
                // Otherwise only codes with tens part 9 report a count: 93 gives remaining 3 and
                // 93 / 10 = 9, so the count message shows 3, while 42 gives 42 / 10 = 4 and shows
                // the generic text. A negative code such as -93 gives -3 and -9 and also ends in
                // the generic text.
                if (remaining == 0) {
                    errorMessage = "رمزکاربری مسدود شده است";
                    SnackbarHelper.show(IdinActivity.this, errorMessage, rootLayout, R.drawable.snackbar_red_bg);
                } else {
                    if (resultCode/10 == 9) {
                        errorMessage = "خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز کاربری: " + remaining ;
                        SnackbarHelper.show(IdinActivity.this, errorMessage , rootLayout, R.drawable.snackbar_red_bg);
                    } else {
                        errorMessage = "عملیات با خطا مواجه شد";
                        SnackbarHelper.show(IdinActivity.this, errorMessage, rootLayout, R.drawable.snackbar_red_bg);
                        return;
                    }
                    return;

                }
            }
        }

        /**
         * Same flow as confirmChangePin, with the fields passed as confirm, PUK and new PIN: it
         * hides the keyboard first, checks the fields, calls unblockPin with the PUK and new PIN,
         * and turns the parsed code into a message.
         */
        private void confirmUnblockPin(EditText editText, EditText editText2, EditText editText3, Dialog dialog, View view) {
            String errorMessage;
            hideKeyboard(view);
            if (editText.getText().toString().isEmpty() || editText2.getText().toString().isEmpty() || editText3.getText().toString().isEmpty()) {
                SnackbarHelper.show(IdinActivity.this, "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, R.drawable.snackbar_red_bg);
                return;
            }
            if (!editText3.getText().toString().equals(editText.getText().toString())) {
                SnackbarHelper.show(IdinActivity.this, "عدم تطابق رمزهای مدیریتی", rootLayout, R.drawable.snackbar_red_bg);
                return;
            }

            int resultCode;
            try {
                String result = IdinActivity.this.crypto.unblockPin(editText2.getText().toString(), editText3.getText().toString());
                resultCode = Integer.parseInt(result);
            } catch (Exception e) {
                SnackbarHelper.show(IdinActivity.this, "عملیات با خطا مواجه شد", rootLayout, R.drawable.snackbar_red_bg);
                e.printStackTrace();
                return;
            }

            if (resultCode == ErrorCode.SUCCESSFUL.getCode()) {
                SnackbarHelper.show(IdinActivity.this, "عملیات با موفقیت انجام شد", rootLayout, R.drawable.snackbar_green_bg);
                dialog.dismiss();
                return;
            }

            if (resultCode == ErrorCode.E_PIN_BLOCKED.getCode()) {
                errorMessage = "عملیات با خطا مواجه شد: رمز مدیریتی مسدود شده است";
                SnackbarHelper.show(IdinActivity.this, errorMessage, rootLayout, R.drawable.snackbar_red_bg);
            } else {
                // Every code from 90 to 99 reports its last digit as the count, so 95 shows 5 and
                // 90 shows 0; other non-success codes get the generic text.
                if (resultCode  / 10  == 9) {
                    errorMessage = "خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز مدیریتی: " + resultCode % 10;
                    SnackbarHelper.show(IdinActivity.this, errorMessage, rootLayout, R.drawable.snackbar_red_bg);
                    return;
                }
                errorMessage = "عملیات با خطا مواجه شد";
                SnackbarHelper.show(IdinActivity.this, errorMessage, rootLayout, R.drawable.snackbar_red_bg);
            }
        }

        private static void cancelUnblockPinDialog(Dialog dialog, View view) {
            dialog.dismiss();
        }

        /**
         * The library asks for the count and for each item by position; positions index items
         * directly, so any position outside 0 to size-1 makes get throw.
         */
        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public SpeedDialMenuItem getMenuItem(Context context, int i) {
            return (SpeedDialMenuItem) this.items.get(i);
        }

        /**
         * Position 0 opens the unblock dialog and 1 the change dialog; any other position opens
         * nothing, and the return value is left to the library's default.
         */
        @Override
        public boolean onMenuItemClick(int i) {
            if (i == 0) {
                showUnblockPinDialog();
            } else if (i == 1) {
                showChangePinDialog();
            }
            return super.onMenuItemClick(i);
        }

        /**
         * Builds a new dialog from dialog_change_pass on each call and wires its buttons; the
         * fields reach confirmChangePin in the order confirm, old, new, which that method relies
         * on.
         */
        public void showChangePinDialog() {
            final Dialog dialog = new Dialog(IdinActivity.this);
            dialog.setContentView(R.layout.dialog_change_pass);
            final EditText oldPassword = (EditText) dialog.findViewById(R.id.et_oldpin);
            final EditText newPassword = (EditText) dialog.findViewById(R.id.et_newpin);
            final EditText confirmPassword = (EditText) dialog.findViewById(R.id.et_confirmpin);
            final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            final Button ok = (Button) dialog.findViewById(R.id.btn_ok);
            confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // 6 is EditorInfo.IME_ACTION_DONE: pressing done on the keyboard in the
                    // confirmation field acts like a tap on OK.
                    if (i == 6) {
                        ok.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
            cancel.setOnClickListener(view -> cancelChangePinDialog(dialog, view));
            ok.setOnClickListener(view -> confirmChangePin(confirmPassword, oldPassword, newPassword, dialog, view));
            dialog.show();
        }

        public void showUnblockPinDialog()
        {
            final Dialog dialog = new Dialog(IdinActivity.this);
            dialog.setContentView(R.layout.dialog_unblock_pin);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog fills the window's width
            // and is only as tall as its content.
            dialog.getWindow().setLayout(-1, -2);
            final EditText puk = (EditText) dialog.findViewById(R.id.et_puk);
            final EditText newPassword = (EditText) dialog.findViewById(R.id.et_newpin);
            final EditText confirmPassword = (EditText) dialog.findViewById(R.id.et_confirmpin);
            final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            final Button ok = (Button) dialog.findViewById(R.id.btn_ok);
            confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Same done-key shortcut to OK as in the change dialog.
                    if (i == 6) {
                        ok.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
            cancel.setOnClickListener(view -> cancelUnblockPinDialog(dialog, view));
            // The fields reach confirmUnblockPin in the order confirm, PUK, new PIN.
            ok.setOnClickListener(view -> confirmUnblockPin(confirmPassword, puk, newPassword, dialog, view));
            dialog.show();
        }
    }

}
