/*
 * A dialog that collects an admin key and a PIN, each entered twice, and uses them to initialize
 * the token's storage through KeyOneClient. Text watchers enable the OK button only while all four
 * fields hold text. OK runs the Saripaar validator, whose success callback rewrites the fields and
 * calls submitInitialization. That method applies the matching and length rules, then asks
 * isAppletReady: if true, initialization waits behind a warning confirmation; if false, it runs at
 * once and a follow-up dialog offers two next steps. A spoken hint is played through the shared
 * static HintPlayer, and the user's play or stop choice is saved as the auto-play preference for
 * later openings.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;

import prirobex.KeyOneClient;

/**
 * Implementing Validator.ValidationListener lets validator.validate() report back through
 * onValidationFailed or onValidationSucceeded on this same instance.
 */
public class InitializeTokenDialog extends DialogFragment implements Validator.ValidationListener {
    Validator validator;

    /**
     * Saripaar rejects these four fields when their text is empty and shows the annotation message
     * on the failing field.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText et_initAdminKey;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText et_initReAdminKey;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText etInitNewPin;
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText etInitRePin;

    Button okButton;
    Button cancelButton;
    ConstraintLayout rootLayout;
    AppCompatImageView playHintView;

    /**
     * Stays null until a submission passes every check; each later submission replaces it with a
     * new client.
     */
    private KeyOneClient tokenManager = null;

    public InitializeTokenDialog() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this dialog.
     */
    public static InitializeTokenDialog newInstance() {
        return new InitializeTokenDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches do not close the dialog; it closes only through the
        // cancel button or the dismiss calls in the result dialogs.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View dialogView = inflater.inflate(R.layout.dialog_initialize_token, container, false);
        validator = new Validator(this);
        validator.setValidationListener(this);


        et_initAdminKey = dialogView.findViewById(IdRes.et_InitAdminKey);
        et_initReAdminKey = dialogView.findViewById(IdRes.et_InitReAdminKey);
        etInitNewPin = dialogView.findViewById(IdRes.et_InitPin);
        etInitRePin = dialogView.findViewById(IdRes.et_InitRePin);

        // The same watcher is shared by all four fields, so any edit re-evaluates whether OK is
        // enabled.
        et_initAdminKey.addTextChangedListener(inputWatcher);
        et_initReAdminKey.addTextChangedListener(inputWatcher);
        etInitNewPin.addTextChangedListener(inputWatcher);
        etInitRePin.addTextChangedListener(inputWatcher);

        okButton = dialogView.findViewById(IdRes.btn_Initok);
        cancelButton = dialogView.findViewById(IdRes.btn_InitCancel);
        rootLayout = dialogView.findViewById(IdRes.dialog_initialize_token_root);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                hideKeyboard(v);
                // Nothing is submitted here; submission happens only if onValidationSucceeded is
                // called.
                validator.validate();
            }
        });


        playHintView = dialogView.findViewById(IdRes.ivPlayHint);
        playHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrStopHint(v);
            }
        });

        // This is the same view as playHintView; its icon starts as volume_off when the saved
        // auto-play preference is off.
        final AppCompatImageView hintIcon = dialogView.findViewById(IdRes.ivPlayHint);
        if (!AppPreferences.getAutoPlayHint(requireContext()))
            hintIcon.setImageResource(DrawableRes.volume_off);


        // Handler and Runnable are used to perform the click function on the play hint button -> pay attention to the 2000ms delay
        Handler handler = new Handler(Looper.getMainLooper());
        // After 2000 ms, auto-play fires by simulating a click, but only if the icon is still
        // attached, the fragment is resumed and the preference is on. Because && stops early,
        // requireContext is reached only while the fragment is resumed, so a dialog closed within
        // the delay is skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hintIcon.isAttachedToWindow() && isResumed() && AppPreferences.getAutoPlayHint(requireContext()))
                    hintIcon.performClick();
            }
        }, 2000);

        // Pressing Done on the repeat admin key field hides the keyboard and runs the same path as
        // tapping OK.
        et_initReAdminKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    okButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        return dialogView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing in onPause stops the hint as soon as the dialog leaves the foreground; onStop
        // releases again.
        HintPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is given full width and content height in onStart, after the dialog window
        // exists.
        requireDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A dim of 0.3 keeps the screen behind partly visible; the post-initialization dialog
            // uses the same value.
            window.setDimAmount(0.3f);
        }
        return dialog;
    }

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // OK gets the button_sms style and is enabled only when all four fields are non-empty.
            // For example, with both keys and the first PIN filled but the repeat PIN empty, OK is
            // gray and disabled.
            if (
                    !TextUtils.isEmpty(et_initAdminKey.getText().toString()) &
                            !TextUtils.isEmpty(et_initReAdminKey.getText().toString()) &
                            !TextUtils.isEmpty(etInitNewPin.getText().toString()) &
                            !TextUtils.isEmpty(etInitRePin.getText().toString())) {
                okButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableRes.button_sms));
                okButton.setEnabled(true);
            } else {
                okButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), DrawableRes.button_gray_green_ripple));
                okButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Clear the stored CSR
    private void clearStoredCsr() {
        // Called only after initializeStorage returns without throwing, in both branches of
        // submitInitialization.
        StorageHelper.clearCsr(getActivity());
    }

    /**
     * Checks run in a fixed order and the first failure shows a red snackbar and returns. For
     * example, admin key "abc" (length 3) fails the 4 to 24 rule, and admin key "abcd" with PIN
     * "abcd" passes the length rules but fails the must-differ rule.
     */
    public void submitInitialization() {

        // The method is public, so it repeats the non-empty check instead of relying on the
        // validator having run.
        if (!et_initAdminKey.getText().toString().isEmpty() && !et_initReAdminKey.getText().toString().isEmpty() && !etInitNewPin.getText().toString().isEmpty() && !etInitRePin.getText().toString().isEmpty()) {

            if (!et_initAdminKey.getText().toString().equals(et_initReAdminKey.getText().toString())) {
                SnackbarHelper.show(this.requireActivity(), "عدم تطابق کلیدهای مدیریتی", rootLayout, DrawableRes.snackbar_red_bg);
                return;
            } else if (!etInitNewPin.getText().toString().equals(etInitRePin.getText().toString())) {
                SnackbarHelper.show(this.requireActivity(), "عدم تطابق رمزهای کاربری", rootLayout, DrawableRes.snackbar_red_bg);
                return;
            } else if (et_initAdminKey.getText().toString().length() > 24 || et_initAdminKey.getText().toString().length() < 4) {
                SnackbarHelper.show(this.requireActivity(), "حداقل طول کلید مدیریتی 4 و حداکثر 24 کاراکتر می باشد.", rootLayout, DrawableRes.snackbar_red_bg);
                return;
            } else if (etInitNewPin.getText().toString().length() > 16 || etInitNewPin.getText().toString().length() < 4) {
                SnackbarHelper.show(this.requireActivity(), "حداقل طول رمز کاربری 4 و حداکثر 16 کاراکتر می باشد.", rootLayout, DrawableRes.snackbar_red_bg);
                return;
            } else if (et_initAdminKey.getText().toString().equals(etInitNewPin.getText().toString())) {
                SnackbarHelper.show(this.requireActivity(), "رمزهای کاربری و مدیریتی باید متفاوت باشند.", rootLayout, DrawableRes.snackbar_red_bg);
                return;
            }

            // Created outside the try block, so an exception from the constructor is not caught by
            // the handler below.
            tokenManager = new KeyOneClient(getActivity());

            try {
                // A true result defers initialization behind a warning that every certificate and
                // item on the token will be deleted; a false result initializes immediately.
                if (tokenManager.isAppletReady()) {
                    // The listener uses this local copy, so a later submission that replaces the
                    // tokenManager field does not change which client this confirmation uses.
                    KeyOneClient tokenManagerCopy = tokenManager;
                    SuccessTwoButtonDialog twoButtonDialog = new SuccessTwoButtonDialog(getActivity(), "هشدار!", "باتوجه به آن که طی فرآیند بازنشانی، تمامی گواهی‌ها و سایر اقلام موجود در توکن حذف خواهندشد و دیگر امکان استفاده از آن‌ها میسر نمی‌باشد درخواست می‌شود پیش از شروع فرآیند نکات زیر را به دقت مطالعه نمایید:\n" +
                            "1 -درصورت داشتن گواهی فعال از میانی عام مرکز توسعه، ابتدا باید آن را باطل نمایید در غیر این صورت قادر به دریافت مجدد گواهی از آن مرکز نخواهید بود." + "\n" +
                            "2- درصورتی که از گواهی‌های صادر شده بروی توکن برای رمزنگاری اطلاعات استفاده نموده‌اید، از بازنشانی توکن خودداری نمایید.", "انصراف", "بازنشانی اولیه");
                    Button twoButtonDialogBtn = twoButtonDialog.getOkButton();
                    twoButtonDialogBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The key and PIN are read from the fields at the moment of
                                // confirmation.
                                tokenManagerCopy.initializeStorage(et_initAdminKey.getText().toString(), etInitNewPin.getText().toString());
                            } catch (Exception e) {
                                // On failure the warning closes, an error snackbar appears and the
                                // method returns, so the stored CSR is kept.
                                e.printStackTrace();
                                twoButtonDialog.dismiss();
                                SnackbarHelper.show(requireActivity(), "عملیات با خطا مواجه شد", rootLayout, DrawableRes.snackbar_red_bg);
                                return;
                            }

                            // The stored CSR is cleared only after the initialize call succeeds.
                            clearStoredCsr();

                            twoButtonDialog.dismiss();
                            // Its continue button closes both this success dialog and the
                            // initialization dialog.
                            SuccessDialog successDialog = new SuccessDialog(getActivity(), "توجه!", "عملیات بازنشانی با موفقیت انجام شد، در حفظ و نگه داری رمزهای خود کوشا باشید.", "ادامه");
                            Button successDialogBtn = successDialog.getContinueButton();
                            successDialogBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DeviceUtils.disableViewFor500ms(v);
                                    successDialog.dismiss();
                                    dismiss();
                                }
                            });
                            successDialog.show();
                        }
                    });

                    Button twoButtonDialogCancelBtn = twoButtonDialog.getCancelButton();
                    twoButtonDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            twoButtonDialog.dismiss();
                        }
                    });

                    twoButtonDialog.show();

                } else {

                    // If this throws, control goes to the catch below, skipping the CSR clear and
                    // the follow-up dialog.
                    tokenManager.initializeStorage(et_initAdminKey.getText().toString(), etInitNewPin.getText().toString());

                    // Clean up the stored CSR after reinitialization
                    clearStoredCsr();

                    // Asks whether to issue a certificate. The ok button ("بله") opens
                    // ClearDataDialog and the cancel button ("خیر") starts MKeyoneActivity; both
                    // close this dialog.
                    SuccessTwoButtonDialog dualActionDialog = new SuccessTwoButtonDialog(getActivity(), "توجه", "بازنشانی توکن با موفقیت انجام شد، در حفظ و نگه داری رمزهای خود کوشا باشید. آیا مایل به صدور گواهی هستید؟", "خیر", "بله");
                    dualActionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            dualActionDialog.dismiss();
                            SnackbarHelper.show(requireActivity(), "عملیات با موفقیت انجام شد", rootLayout, DrawableRes.snackbar_green_bg);
                            // The new dialog is shown before this one is dismissed, using the
                            // activity's fragment manager.
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            ClearDataDialog.newInstance().show(fm, "");
                            dismiss();
                        }
                    });
                    dualActionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.disableViewFor500ms(v);
                            dualActionDialog.dismiss();
                            Intent intent = new Intent(getActivity(), MKeyoneActivity.class);
                            startActivity(intent);
                            dismiss();
                        }
                    });
                    if (dualActionDialog.getWindow() != null) {
                        dualActionDialog.getWindow().setDimAmount(0.3f);
                    }
                    dualActionDialog.show();

                    // Shown right after the follow-up dialog opens, in addition to the green
                    // snackbar shown later if the ok button is chosen.
                    SnackbarHelper.show(this.requireActivity(), "عملیات با موفقیت انجام شد", rootLayout, DrawableRes.snackbar_green_bg);

                }
            } catch (Exception e) {
                // Covers exceptions from isAppletReady, the immediate initializeStorage call and
                // the building of either dialog. It does not cover the deferred call inside the
                // warning's listener, which has its own catch.
                SnackbarHelper.show(this.requireActivity(), "عملیات با خطا مواجه شد", rootLayout, DrawableRes.snackbar_red_bg);
                e.printStackTrace();
            }
        } else {

            // Reached when any field is empty at submission time.
            SnackbarHelper.show(this.requireActivity(), "لطفا تمام اطلاعات ورودی را پر کنید", rootLayout, DrawableRes.snackbar_red_bg);
        }

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first error in the list gets focus; for example, with both PIN fields empty,
        // both show error text but focus moves to the first one reported.
        boolean flag = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());
            // EditText fields show the message inline; any other view type gets a snackbar
            // instead.
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(message);
            } else {
                SnackbarHelper.show(this.requireActivity(), message, rootLayout, DrawableRes.snackbar_red_bg);
            }
            if (flag) {
                view.requestFocus();
                flag = false;
            }
        }

    }

    @Override
    public void onValidationSucceeded() {
        // Each field is overwritten with DeviceUtils.convertPersianDigits output before
        // submission, so the equality and length checks compare the converted text. Each setText
        // also triggers inputWatcher.
        this.et_initAdminKey.setText(DeviceUtils.convertPersianDigits(this.et_initAdminKey.getText().toString()));
        this.et_initReAdminKey.setText(DeviceUtils.convertPersianDigits(this.et_initReAdminKey.getText().toString()));
        this.etInitNewPin.setText(DeviceUtils.convertPersianDigits(this.etInitNewPin.getText().toString()));
        this.etInitRePin.setText(DeviceUtils.convertPersianDigits(this.etInitRePin.getText().toString()));

        submitInitialization();
    }

    // Hide keyboard
    private void hideKeyboard(View view){
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view triggered the action, the OK button or the
        // repeat-key field.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the hint. If it is playing, playback stops, the icon becomes volume_off and
     * auto-play is saved as off. Otherwise "m4.mpeg" is requested, the icon becomes volume_high
     * and auto-play is saved as on, so the next opening of this dialog follows the choice.
     */
    public void playOrStopHint(View view) {
        final AppCompatImageView hintIcon = (AppCompatImageView) view;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            hintIcon.setImageResource(DrawableRes.volume_off);
            AppPreferences.setAutoPlayHint(requireContext(), false);
        } else {
            HintPlayer.playHint(requireContext(), "m4.mpeg", InitializeTokenDialog::onHintPrepared);
            hintIcon.setImageResource(DrawableRes.volume_high);
            AppPreferences.setAutoPlayHint(requireContext(), true);
        }
    }

    /**
     * The prepared callback ignores its argument and starts HintPlayer's shared player. Being
     * static, it holds no reference to this fragment.
     */
    private static void onHintPrepared(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

}
