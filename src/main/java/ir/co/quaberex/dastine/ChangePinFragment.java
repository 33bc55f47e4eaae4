/*
 * Shows a dialog that collects the old PIN, a new PIN and its confirmation, then asks KeyOneClient
 * to change the PIN on the token. A shared text watcher enables OK only while all three fields
 * hold text. Tapping OK runs the Saripaar validator, which calls back into onValidationSucceeded
 * or onValidationFailed. On success, the fields are digit-normalised and submitPinChange checks
 * for empty fields, a matching confirmation, a length of 4 to 16 and token readiness, then calls
 * changePin. The integer it returns is mapped to a success, blocked, remaining-tries or generic
 * error message, and the dialog closes only on success.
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

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import prirobex.KeyOneClient;

import smartcard.core.ErrorCode;

public class ChangePinFragment extends DialogFragment implements Validator.ValidationListener {
    Button btnOk, btnCancel;
    @NotEmpty(message = "\u0641\u06cc\u0644\u062f \u0627\u062c\u0628\u0627\u0631\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f")
    EditText etOldPin, etNewPin, etConfirm;
    /**
     * Created in onCreateView with this fragment as both the annotated target and the listener.
     * validate() reads the fields only when OK is tapped, which is after they have been assigned.
     */
    Validator validator;

    /**
     * Shares the same rule as the admin-key dialog: every edit re-checks all three fields, and OK
     * is enabled only while none of them is empty.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(etOldPin.getText().toString()) &
                    !TextUtils.isEmpty(etNewPin.getText().toString()) &
                    !TextUtils.isEmpty(etConfirm.getText().toString())) {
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
    View progressView;

    /**
     * The window token comes from the view passed in, which is either the button that was tapped
     * or the confirm field.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static ChangePinFragment newInstance() {

        return new ChangePinFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches are ignored, so only Cancel or a successful change
        // closes the dialog.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_pin, container, false);
        validator = new Validator(this);
        validator.setValidationListener(this);
        etOldPin = (EditText) view.findViewById(R.id.et_oldpin);
        etNewPin = (EditText) view.findViewById(R.id.et_newpin);
        etConfirm = (EditText) view.findViewById(R.id.et_confirmpin);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        // The watchers are attached only after all five views are found, because each callback
        // reads every field and btnOk.
        etOldPin.addTextChangedListener(inputWatcher);
        etNewPin.addTextChangedListener(inputWatcher);
        etConfirm.addTextChangedListener(inputWatcher);
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        etConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed with true even when a field is empty, so the default editor
                // handling never runs for it. The OK click is triggered only when all three fields
                // have text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(etOldPin.getText().toString()) & !TextUtils.isEmpty(etNewPin.getText().toString()) & !TextUtils.isEmpty(etConfirm.getText().toString())) {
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
                // Submission goes through the validator rather than straight to submitPinChange,
                // so the annotation rules run first.
                validator.validate();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);

                dismiss();
            }
        });

        progressView = getView();
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, once the dialog's window exists: full width, with height fitted to
        // the content.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        (requireDialog()).getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // 0.3 gives a light dim behind the dialog on the 0 (none) to 1 (black) scale.
            window.setDimAmount(0.3f);
        }
        return dialog;
    }

    @Override
    public void onValidationSucceeded() {
        // The digit conversion happens after the NotEmpty check passes. The rewritten text is what
        // submitPinChange compares and sends, and each setText fires the watcher again.
        etOldPin.setText(DeviceUtils.convertPersianDigits(etOldPin.getText().toString()));
        etNewPin.setText(DeviceUtils.convertPersianDigits(etNewPin.getText().toString()));
        etConfirm.setText(DeviceUtils.convertPersianDigits(etConfirm.getText().toString()));
        this.submitPinChange();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first failing view takes focus. For example, if the old and confirm fields are
        // both empty, both show error text, but focus goes to whichever error the list gives
        // first.
        boolean request = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());
            // EditText views show their message inline, while any other view falls back to a red
            // snackbar.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                SnackbarHelper.show(requireActivity(), message,
                        requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
            }

            if (request) {
                view.requestFocus();
                request = false;
            }
        }
    }

    private void submitPinChange() {
        // Emptiness is checked again here on the rewritten values. After that come the match
        // check, the length check and the token check, and each failure shows a red snackbar and
        // leaves the dialog open.
        if (etConfirm.getText().toString().isEmpty()
                || etOldPin.getText().toString().isEmpty()
                || etNewPin.getText().toString().isEmpty())
        {
            SnackbarHelper.show(requireActivity(), "\u0644\u0637\u0641\u0627 \u062a\u0645\u0627\u0645 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0648\u0631\u0648\u062f\u06cc \u0631\u0627 \u067e\u0631 \u06a9\u0646\u06cc\u062f",
                    requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);

        } else {
            if (!etNewPin.getText().toString().equals(etConfirm.getText().toString())) {
                SnackbarHelper.show(requireActivity(), "\u0639\u062f\u0645 \u062a\u0637\u0627\u0628\u0642 \u0631\u0645\u0632\u0647\u0627\u06cc \u06a9\u0627\u0631\u0628\u0631\u06cc \u062c\u062f\u06cc\u062f",
                        requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
            } else {
                // Both bounds are inclusive, so lengths 4 through 16 pass while 3 and 17 are
                // rejected.
                if (etNewPin.getText().toString().length() > 16 || etNewPin.getText().toString().length() < 4) {
                    SnackbarHelper.show(requireActivity(), "\u062d\u062f\u0627\u0642\u0644 \u0637\u0648\u0644 \u0631\u0645\u0632 \u06a9\u0627\u0631\u0628\u0631\u06cc 4 \u0648 \u062d\u062f\u0627\u06a9\u062b\u0631 16 \u0639\u062f\u062f \u0645\u06cc \u0628\u0627\u0634\u062f.",
                            requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                } else {
                    // This starting value is overwritten by changePin on every path that reaches
                    // the result checks, because an exception returns early.
                    int result = ErrorCode.SUCCESSFUL.getCode();
                    KeyOneClient keyOneClient = null;
                    keyOneClient = new KeyOneClient(getActivity());

                    // When the token is not ready, the method returns before changePin is called.
                    if (!keyOneClient.isAppletReady()) {
                        SnackbarHelper.show(requireActivity(), "\u062a\u0648\u06a9\u0646 \u0628\u0627\u0632\u0646\u0634\u0627\u0646\u06cc \u0627\u0648\u0644\u06cc\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                        return;
                    }

                    // An exception shows the generic error and returns, while a returned error
                    // code goes through the checks below.
                    try {
                        result = keyOneClient.changePin(etOldPin.getText().toString(), etNewPin.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarHelper.show(requireActivity(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                        return;
                    }
                    // Only the success code shows the green message and closes the dialog.
                    if (result == ErrorCode.SUCCESSFUL.getCode()) {
                        SnackbarHelper.show(requireActivity(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f.",
                                requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_green_bg);
                        dismiss();
                    } else {
                        // The blocked code is tested before the range test, so it wins even if its
                        // value falls between 90 and 99. The range test uses integer division: 93
                        // / 10 gives 9, so the message ends with 93 % 10 = 3. Codes such as 89 or
                        // 100 fall through to the generic error, and negative codes never match
                        // because -93 / 10 is -9.
                        if (result == ErrorCode.E_PIN_BLOCKED.getCode()) {
                            SnackbarHelper.show(requireActivity(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f: \u0631\u0645\u0632 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0645\u0633\u062f\u0648\u062f \u0634\u062f\u0647 \u0627\u0633\u062a",
                                    requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                        } else if (result / 10 == 9) {
                            // codes in the nineties carry the remaining tries in the last digit
                            SnackbarHelper.show(requireActivity(), "\u0631\u0645\u0632 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0642\u062f\u06cc\u0645\u06cc \u0635\u062d\u06cc\u062d \u0646\u0645\u06cc \u0628\u0627\u0634\u062f. \u062a\u0639\u062f\u0627\u062f \u062f\u0641\u0639\u0627\u062a \u0645\u062c\u0627\u0632 \u0628\u0631\u0627\u06cc \u0648\u0627\u0631\u062f \u06a9\u0631\u062f\u0646 \u0631\u0645\u0632\u06a9\u0627\u0631\u0628\u0631\u06cc : " + result % 10,
                                    requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                        } else
                            SnackbarHelper.show(requireActivity(), "\u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f",
                                    requireActivity().findViewById(android.R.id.content), R.drawable.snackbar_red_bg);
                    }
                }
            }
        }

    }

}
