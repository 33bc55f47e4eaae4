/*
 * Shows a dialog that collects the old admin key, a new key and its confirmation, then asks
 * KeyOneClient to replace the key on the token. One shared text watcher enables the OK button only
 * while all three fields hold text. Tapping OK, or pressing Done on the confirm field once every
 * field is filled, hides the keyboard and runs submitChange. submitChange normalises the digits in
 * each field and then checks, in order, for empty fields, a mismatched confirmation, a new-key
 * length outside 4 to 24 and a token that is not ready. Only after those checks does it call
 * changeAdminKey, and it closes the dialog only when that call returns true.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import prirobex.KeyOneClient;

public class ChangeAdminKeyFragment extends DialogFragment {
    /**
     * These views are assigned only in onCreateView, and the watcher, the editor listener and
     * submitChange all read them, so none of these may run before the view is built.
     */
    Button btnOk, btnCancel;
    EditText etOldAdminKey, etNewAdminKey, etConfirmAdminKey;

    /**
     * One watcher instance is shared by all three fields, and every edit re-checks all three
     * fields rather than only the one that changed, so the button state always reflects the whole
     * form.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The single & evaluates all three checks, and with these boolean operands the result
            // is the same as with &&. For example, old "1234", new "5678" and an empty confirm
            // give false, so the button turns gray and is disabled.
            if (!TextUtils.isEmpty(etOldAdminKey.getText().toString()) &
                    !TextUtils.isEmpty(etNewAdminKey.getText().toString()) &
                    !TextUtils.isEmpty(etConfirmAdminKey.getText().toString())) {
                btnOk.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.button_sms));
                btnOk.setEnabled(true);
            } else {
                btnOk.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.button_gray_green_ripple));
                btnOk.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Needs the host from requireActivity() to still be attached, because the input service is looked up
     * through it.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static ChangeAdminKeyFragment newInstance() {

        return new ChangeAdminKeyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A back press or a touch outside the dialog will not close it, so the Cancel button and a
        // successful change are the only ways out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_adminkey, container, false);
        // This font setup runs each time the dialog's view is created, using the font path and
        // attribute given here.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());
        etOldAdminKey = (EditText) view.findViewById(R.id.et_oldAdminKey);
        etNewAdminKey = (EditText) view.findViewById(R.id.et_newAdminKey);
        etConfirmAdminKey = (EditText) view.findViewById(R.id.et_confirmAdminKey);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);

        // The watchers are attached only after all five views are found, because every callback
        // reads all three fields and btnOk.
        etOldAdminKey.addTextChangedListener(inputWatcher);
        etNewAdminKey.addTextChangedListener(inputWatcher);
        etConfirmAdminKey.addTextChangedListener(inputWatcher);

        etConfirmAdminKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action is consumed only when every field is filled. Any other action,
                // or Done with an empty field, returns false so the default editor handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(etOldAdminKey.getText().toString()) &
                        !TextUtils.isEmpty(etNewAdminKey.getText().toString()) &
                        !TextUtils.isEmpty(etConfirmAdminKey.getText().toString())) {
                    hideKeyboard(v);
                    // callOnClick runs the OK listener directly, so the keyboard path and the tap
                    // path both end in submitChange.
                    btnOk.callOnClick();
                    return true;
                }
                return false;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                submitChange();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // This is set in onStart because the dialog's window exists by then. The dialog spans the
        // full width and sizes its height to fit its content.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        (requireDialog()).getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A dim amount of 0.3 darkens the screen behind the dialog lightly, on a scale where 0
            // is no dimming and 1 is fully dark.
            window.setDimAmount(0.3f);
        }
        return dialog;
    }

    public void submitChange() {
        // Each field is replaced with the value DeviceUtils.convertPersianDigits returns before
        // any check, so the comparison, the length test and the token call all see the rewritten
        // text. Each setText also fires the watcher again.
        etOldAdminKey.setText(DeviceUtils.convertPersianDigits(etOldAdminKey.getText().toString()));
        etNewAdminKey.setText(DeviceUtils.convertPersianDigits(etNewAdminKey.getText().toString()));
        etConfirmAdminKey.setText(DeviceUtils.convertPersianDigits(etConfirmAdminKey.getText().toString()));

        // Every failed check shows a red snackbar and stops, leaving the dialog open with the
        // entered values so the user can correct them.
        if (etConfirmAdminKey.getText().toString().isEmpty()
                || etOldAdminKey.getText().toString().isEmpty()
                || etNewAdminKey.getText().toString().isEmpty())


        {
            SnackbarHelper.show(requireActivity(), "\u0644\u0637\u0641\u0627 \u062a\u0645\u0627\u0645 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0648\u0631\u0648\u062f\u06cc \u0631\u0627 \u067e\u0631 \u06a9\u0646\u06cc\u062f",
                    requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);

        } else {
            if (!etNewAdminKey.getText().toString().equals(etConfirmAdminKey.getText().toString())) {
                SnackbarHelper.show(requireActivity(), "\u0639\u062f\u0645 \u062a\u0637\u0627\u0628\u0642 \u0631\u0645\u0632\u0647\u0627\u06cc \u0645\u062f\u06cc\u0631\u06cc\u062a\u06cc \u062c\u062f\u06cc\u062f",
                        requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
            } else {
                // Both bounds are inclusive, so lengths 4 and 24 pass while 3 and 25 are rejected.
                if (etNewAdminKey.getText().toString().length() > 24 || etNewAdminKey.getText().toString().length() < 4) {
                    SnackbarHelper.show(requireActivity(), "\u062d\u062f\u0627\u0642\u0644 \u0637\u0648\u0644 \u0631\u0645\u0632 \u0645\u062f\u06cc\u0631\u06cc\u062a\u06cc 4 \u0648 \u062d\u062f\u0627\u06a9\u062b\u0631 24 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.",
                            requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                } else {

                    KeyOneClient keyOneClient = null;
                    // A fresh client is built from the host activity on every submit.
                    keyOneClient = new KeyOneClient(getActivity());

                    // When the token is not ready, the message is shown and the method returns
                    // without calling changeAdminKey.
                    if (!keyOneClient.isAppletReady()) {
                        SnackbarHelper.show(requireActivity(), "\u062a\u0648\u06a9\u0646 \u0628\u0627\u0632\u0646\u0634\u0627\u0646\u06cc \u0627\u0648\u0644\u06cc\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                        return;
                    }
                    // An exception from the token call leaves the change counted as failed
                    boolean changed = false;
                    try {
                        changed = keyOneClient.changeAdminKey(etOldAdminKey.getText().toString(), etNewAdminKey.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a true result shows the green message and closes the dialog. A false
                    // result and a caught exception both lead to the same red message.
                    if (changed) {
                        // The message is given the activity's content view rather than a view
                        // inside the dialog.
                        SnackbarHelper.show(requireActivity(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_green_bg);
                        dismiss();
                    } else {
                        SnackbarHelper.show(requireActivity(), "\u0631\u0645\u0632 \u0645\u062f\u06cc\u0631\u06cc\u062a\u06cc \u0642\u0628\u0644\u06cc \u0635\u062d\u06cc\u062d \u0646\u0645\u06cc \u0628\u0627\u0634\u062f",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                    }

                }
            }
        }

    }
}
