/*
 * Collects a PUK, a new PIN and its confirmation, checks them locally, then asks a KeyOneClient to
 * unblock the PIN on the token. The three fields share one TextWatcher that enables the OK button
 * only while all of them are filled. The Done key on the confirmation field and a click on OK both
 * lead to submitPin. submitPin converts digits, validates, checks that the applet is ready and
 * calls unblockPin, reporting each outcome with a snackbar and dismissing only on success. The
 * dialog is not cancelable, so apart from that success it closes only through the cancel button.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import prirobex.KeyOneClient;

public class UnblockPinDialog extends DialogFragment {

    EditText etNewPin, etConfirmPin, etPuk;
    Button btnOk, btnCancel;
    // Enables the OK button only while all three fields are filled
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Reads all three views directly rather than the changed text, so an edit in any field
            // re-evaluates all three; the watcher is registered only after onCreateView has
            // assigned the views, so they are set whenever it runs.
            if (!TextUtils.isEmpty(etPuk.getText().toString()) & !TextUtils.isEmpty(etNewPin.getText().toString()) & !TextUtils.isEmpty(etConfirmPin.getText().toString())) {

                btnOk.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableRes.button_sms));
                btnOk.setEnabled(true);

            } else {

                btnOk.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableRes.button_gray_green_ripple));
                btnOk.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Hides the soft keyboard attached to the window of the given view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void submitPin() {
        // Each field is rewritten with DeviceUtils.convertPersianDigits before validation, so the
        // checks and the token call see the converted text; each setText also fires the
        // TextWatcher, which re-evaluates the OK button.
        etPuk.setText(DeviceUtils.convertPersianDigits(etPuk.getText().toString()));
        etNewPin.setText(DeviceUtils.convertPersianDigits(etNewPin.getText().toString()));
        etConfirmPin.setText(DeviceUtils.convertPersianDigits(etConfirmPin.getText().toString()));
        // Validation stops at the first rule that fails, each with its own red snackbar: all
        // fields filled, new PIN equal to the confirmation, new PIN length 4 to 16 inclusive, and
        // new PIN different from the PUK.
        if (!etConfirmPin.getText().toString().isEmpty() & !etPuk.getText().toString().isEmpty() & !etNewPin.getText().toString().isEmpty()) {
            if (etNewPin.getText().toString().equals(etConfirmPin.getText().toString())) {
                // Both bounds are inclusive: "1234" (4 characters) passes, while "123" and any
                // 17-character PIN are rejected.
                if (etNewPin.getText().toString().length() <= 16 & etNewPin.getText().toString().length() >= 4) {
                    // For example, PUK "12345678" with new PIN "12345678" passes every earlier
                    // check but stops here.
                    if (etNewPin.getText().toString().equals(etPuk.getText().toString())) {

                        SnackbarHelper.show(requireActivity(), "رمزهای کاربری و مدیریتی باید متفاوت باشند."
                                , requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);

                    } else {

                        KeyOneClient keyOneClient = null;
                        // A new client is built for each submission from the current activity.
                        keyOneClient = new KeyOneClient(getActivity());
                        boolean isInitialized = keyOneClient.isAppletReady();
                        // Without a ready applet the method returns before attempting the unblock.
                        if (!isInitialized) {

                            SnackbarHelper.show(requireActivity(), "توکن بازنشانی اولیه نشده است!", requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
                            return;
                        }
                        boolean response = false;
                        // Any exception from unblockPin is printed and leaves response false, so
                        // such a failure shows the same message as a rejected PUK.
                        try {
                            response = keyOneClient.unblockPin(etPuk.getText().toString(), etNewPin.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!response) {

                            SnackbarHelper.show(requireActivity(), "رمز مدیریتی صحیح نمی باشد", requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
                        } else {

                            SnackbarHelper.show(requireActivity(), "عملیات با موفقیت انجام شد", requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_green_bg);

                            // Dismissing only here keeps the dialog open after every failure so
                            // the input can be corrected.
                            dismiss();
                        }

                    }

                } else {

                    SnackbarHelper.show(requireActivity(), "حداقل طول رمز کاربری 4 و حداکثر 24 کاراکتر می باشد."
                            , requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
                }
            } else {

                SnackbarHelper.show(requireActivity(), "عدم تطابق رمزهای کاربری"
                        , requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
            }
        } else {

            SnackbarHelper.show(requireActivity(), "لطفا تمام اطلاعات ورودی را پر کنید"
                    , requireActivity().findViewById(android.R.id.content), DrawableRes.snackbar_red_bg);
        }

    }

    public static UnblockPinDialog newInstance() {
        return new UnblockPinDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the back press and outside touches from closing the dialog, so only the cancel
        // button or a successful unblock closes it.
        setCancelable(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_unblock_pin, container, false);

        etNewPin = (EditText) rootView.findViewById(IdRes.et_newpin);
        etConfirmPin = (EditText) rootView.findViewById(IdRes.et_confirmpin);
        etPuk = (EditText) rootView.findViewById(IdRes.et_puk);
        btnOk = (Button) rootView.findViewById(IdRes.btn_ok);
        btnCancel = (Button) rootView.findViewById(IdRes.btn_cancel);

        etPuk.addTextChangedListener(textWatcher);
        etNewPin.addTextChangedListener(textWatcher);
        etConfirmPin.addTextChangedListener(textWatcher);

        // Installs a Calligraphy interceptor with a default font path through FontHelper each time
        // the view is created.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build())).build());
        etConfirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Done submits only when all three fields are filled, and it does so through the
                // OK button's click so the same disabling and keyboard hiding apply. It returns
                // true for Done either way to consume the action, and false for other actions so
                // their default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!TextUtils.isEmpty(etPuk.getText().toString()) & !TextUtils.isEmpty(etNewPin.getText().toString()) & !TextUtils.isEmpty(etConfirmPin.getText().toString())) {
                        hideKeyboard(v);
                        btnOk.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceUtils.disableViewFor500ms(v);
                hideKeyboard(v);

                submitPin();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeviceUtils.disableViewFor500ms(v);
                dismiss();
            }
        });

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, once the dialog window exists, to stretch the dialog to full width
        // with height following the content.
        requireDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Dims what is behind the dialog to 30%.
            window.setDimAmount(0.3f);
        }

        return dialog;
    }
}
