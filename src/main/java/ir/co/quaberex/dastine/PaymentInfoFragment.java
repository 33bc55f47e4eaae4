/*
 * Collects card details to pay a certificate's price, requests a one-time password, submits the
 * payment and then moves the issuance wizard to its next fragment. onCreateView wires the fields
 * and buttons and builds a PaymentManager that reports back through PaymentHandler messages. The
 * request-OTP button runs Saripaar validation on the annotated card fields, and on success
 * onValidationSucceeded starts a two-minute lockout and calls requestOtp. Handler message 1 sets
 * otpRequested, which submitPayment requires before it sends the card details; a success message
 * then routes to face authentication, approval or certificate issuance. A separate payment-id path
 * calls validatePayment, and its result also comes back through the handler.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import io.github.inflationx.viewpump.ViewPump;
import app.callback.BooleanCallback;
import app.callback.KeyboardVisibilityMonitor;
import app.dialogs.SuccessDialog;

import snackbar.SnackbarHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.json.JSONException;

import prirobex.CertificateProfile;
import prirobex.UserData;

/**
 * Implements Validator.ValidationListener so Saripaar calls onValidationSucceeded or
 * onValidationFailed after validator.validate(). The validator reads the annotated EditText fields
 * of this instance.
 */
@SuppressWarnings("unused")
public class PaymentInfoFragment extends Fragment implements Validator.ValidationListener {

    /**
     * Each annotated field must be non-empty and must have a text length within its Length range.
     * The first three card groups need exactly four characters, so a three-digit group fails with
     * the length message.
     */
    @Length(min = 4, max = 4, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtpan1;

    @Length(min = 4, max = 4, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtpan2;


    @Length(min = 4, max = 4, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtpan3;


    /**
     * The last card group accepts four to eight characters, unlike the first three. Its watcher
     * still moves focus away as soon as the group holds four.
     */
    @Length(min = 4, max = 8, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtpan4;


    /**
     * The CVV and both expiry parts accept two to eight characters. The month and year watchers
     * move focus on reaching two, so a longer entry needs the user to return to the field.
     */
    @Length(min = 2, max = 8, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtcvCode;


    @Length(min = 2, max = 8, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtexpDateYear;

    @Length(min = 2, max = 8, message = "تعداد ارقام صحیح نیست")
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtexpDateMonth;


    /**
     * Built in onCreateView with this fragment as the listener. The request-OTP button is the only
     * caller of validate().
     */
    Validator validator;
    private Button nextButton;
    private Button preButton;
    /**
     * Created near the end of onCreateView. Its results arrive as messages to PaymentHandler, not
     * as return values.
     */
    PaymentManager paymentProcessor;
    /**
     * One non-cancelable dialog is reused for the OTP request, the payment and status checks. Each
     * handler case cancels it.
     */
    ProgressDialog progressDialog;
    private TextView priceLabel;
    private String deviceId;
    /**
     * Taken from the fragment arguments, falling back to StorageHelper when absent. The price,
     * names and routing flags all come from certificateProfile.
     */
    private UserData userData;
    private CertificateProfile certificateProfile;
    private EditText secondPasswordInput;
    private EditText paymentIdInput;
    private Button validatePaymentIdButton;
    private Button requestOtpButton;
    /**
     * Holds the running countdown that keeps the request button locked.
     */
    CountDownTimer otpTimer = null;
    /**
     * Set true only when PaymentHandler receives message 1. submitPayment refuses to run until
     * then, and nothing here resets it.
     */
    boolean otpRequested = false;


    /**
     * Adds the payment code and token from paymentProcessor to the same Bundle this fragment was
     * given, then swaps the wizard placeholder to ApprovalFragment. With no arguments nothing
     * happens. commitAllowingStateLoss lets the switch go through even after the activity has
     * saved its state, which matters because this runs from a handler message.
     */
    private void openApprovalFragment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new ApprovalFragment();
            args.putSerializable("PAYMENT_CODE", paymentProcessor.getPaymentCode());
            args.putSerializable("PAYMENT_Result", paymentProcessor.getToken());
            newFragment.setArguments(args);
            transaction.replace(IdRes.issueCertPlaceholder, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same as openApprovalFragment, with FaceAuthFragment as the target. Both write identical
     * keys.
     */
    private void openFaceAuthFragment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new FaceAuthFragment();
            args.putSerializable("PAYMENT_CODE", paymentProcessor.getPaymentCode());
            args.putSerializable("PAYMENT_Result", paymentProcessor.getToken());
            newFragment.setArguments(args);
            transaction.replace(IdRes.issueCertPlaceholder, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Static so it can hide the keyboard for any activity. The flag 0 requests no special hide
     * behaviour.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Passes the arguments on unchanged, without payment code or token, to
     * IssueCertificateFragment.
     */
    private void openSuccessFragment() {
        Bundle args = getArguments();
        if (args != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new IssueCertificateFragment();
            newFragment.setArguments(args);
            transaction.replace(IdRes.issueCertPlaceholder, newFragment);
            transaction.commitAllowingStateLoss();
        }
    }
    /**
     * Debounces taps. The view is disabled at once and re-enabled by a runnable posted to run 500
     * ms later, so a second tap within that window never reaches the click handler.
     */
    public static void disableBriefly(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Starts a fresh wizard activity instead of popping back; the current activity is not finished
     * here.
     */
    private void restartWizard() {
        Intent intent = new Intent(getActivity(), IssueCertificateWizardActivity.class);
        startActivity(intent);
    }

    /**
     * Shown every time onCreateView runs. Its continue button only closes the dialog.
     */
    private void showPaymentMessageDialog(){
        SuccessDialog paymentDialog=new SuccessDialog(requireContext(),"توجه",getString(R.string.payment_message),"متوجه شدم");

        paymentDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableBriefly(v);
                paymentDialog.dismiss();
            }
        });


        paymentDialog.show();
    }
    /**
     * Runs 120000 ms in steps of 1000 ms. The label shows the remaining seconds, and the button
     * stays disabled until onFinish restores the plain label and enables it.
     */
    private void startOtpCountdown() {
        // two minutes, ticking every second
        otpTimer = new CountDownTimer(120000, 1000) {

            // Integer division truncates, so 119400 ms left reads as 119 seconds. Disabling on
            // every tick keeps the button locked for the whole run.
            public void onTick(long millisUntilFinished) {
                requestOtpButton.setText("درخواست مجدد رمز پویا " + (millisUntilFinished / 1000) + " ثانیه");
                requestOtpButton.setEnabled(false);

            }

            public void onFinish() {
                requestOtpButton.setText("درخواست مجدد رمز پویا");
                requestOtpButton.setEnabled(true);
            }
        }.start();
    }


    /**
     * Registers a keyboard listener on the host activity. When it reports true, the next and
     * previous buttons are hidden; when it reports false, they are shown again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyboardVisibilityMonitor.setListener(getActivity(), new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                if (success){
                    nextButton.setVisibility(View.GONE);
                    preButton.setVisibility(View.GONE);

                }
                else {
                    nextButton.setVisibility(View.VISIBLE);
                    preButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_info, container, false);
        // Sets the ViewPump configuration with a Calligraphy interceptor whose default font is
        // irsans.ttf. This runs again each time the view is created.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/irsans.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build())).build());
        validator = new Validator(this);
        validator.setValidationListener(this);
        priceLabel = (TextView) view.findViewById(IdRes.lblPricecardinfo);
        this.deviceId = StorageHelper.getEmail(getActivity());

        // Arguments take priority; storage is read only for a value the arguments lack or hold as
        // null.
        Bundle args = getArguments();
        if (args != null) {
            this.certificateProfile = (CertificateProfile) args.getSerializable("CERTIFICATE_PROFILE");
            this.userData = (UserData) args.getSerializable("USER_DATA");
        }

        if (this.certificateProfile == null) {
            this.certificateProfile = StorageHelper.getCertificateProfile(requireContext());

        }

        if (this.userData == null) {
            this.userData = StorageHelper.getUserData(requireContext());
        }

        // Shows the stored price string as-is, padded with spaces and followed by the rial unit,
        // with no number formatting.
        priceLabel.setText("  " + certificateProfile.getPrice() + " " + "ریال  ");
        requestOtpButton = (Button) view.findViewById(IdRes.btnRequestOTP);
        // This button does not call requestOtp directly. It runs validation, and only
        // onValidationSucceeded starts the countdown and the request.
        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableBriefly(v);
                hideKeyboard(requireActivity());
                validator.validate();

            }
        });
        // Each card-group watcher moves focus to the next group when its own text reaches exactly
        // four characters. For example, typing the fourth digit of 1234 into the first group jumps
        // to the second.
        edtpan1 = (EditText) view.findViewById(IdRes.et_pan1);
        edtpan1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edtpan1.getText().toString().length() == 4) {
                    edtpan2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edtpan2 = (EditText) view.findViewById(IdRes.et_pan2);
        edtpan2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edtpan2.getText().toString().length() == 4) {
                    edtpan3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edtpan3 = (EditText) view.findViewById(IdRes.et_pan3);
        edtpan3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edtpan3.getText().toString().length() == 4) {
                    edtpan4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edtpan4 = (EditText) view.findViewById(IdRes.et_pan4);
        edtpan4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus moves to the CVV field at four characters, although this field may hold up
                // to eight.
                if (edtpan4.getText().toString().length() == 4) {
                    edtcvCode.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The CVV field has no watcher, so the user moves from it to the expiry fields by hand.
        edtcvCode = (EditText) view.findViewById(IdRes.et_cvCode);
        edtexpDateYear = (EditText) view.findViewById(IdRes.et_expDateYear);
        edtexpDateMonth = (EditText) view.findViewById(IdRes.et_expDateMonth);
        // The month is entered before the year. Two characters in the month move focus to the
        // year, and two in the year move it to the dynamic password field.
        edtexpDateMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edtexpDateMonth.getText().toString().length() == 2) {
                    edtexpDateYear.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        this.secondPasswordInput = (EditText) view.findViewById(IdRes.et_secondPass);
        edtexpDateYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (edtexpDateYear.getText().toString().length() == 2) {
                    secondPasswordInput.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Pressing Done on the keyboard acts like the next button; returning true consumes the
        // action.
        secondPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nextButton.callOnClick();
                    return true;
                }
                return false;
            }
        });
        this.paymentIdInput = (EditText) view.findViewById(IdRes.et_payment_id);
        nextButton = (Button) view.findViewById(IdRes.btn_paymentInfo_next);
        // Checks only that the dynamic password is not blank, then calls submitPayment, which
        // performs the OTP check. Checked exceptions from the payment path are printed to the log,
        // and no message is shown to the user.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableBriefly(v);
                if (secondPasswordInput.getText().toString() == null || secondPasswordInput.getText().toString().trim().isEmpty()) {
                    SnackbarHelper.show(requireActivity(), "لطفا رمز پویا را پر کنید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    return;
                }
                try {
                    submitPayment();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (SignatureException e) {
                    e.printStackTrace();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                }
            }
        });
        preButton = (Button) view.findViewById(IdRes.btn_paymentInfo_pre);
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous button restarts the wizard instead of going back one step.
                disableBriefly(v);
                restartWizard();
            }
        });
        this.validatePaymentIdButton = (Button) view.findViewById(IdRes.btnValidatePaymentId);
        // Any editor action, not only Done, triggers the validate button. Returning false also
        // lets the default action handling run.
        this.paymentIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(requireActivity());
                validatePaymentIdButton.callOnClick();

                return false;
            }
        });
        // Hides the keyboard, then requires a network connection and a non-empty payment id. It
        // calls validatePayment with the id and the price parsed as int. A non-numeric value, or
        // one above 2147483647, throws NumberFormatException, which the catch-all turns into an
        // error snackbar.
        validatePaymentIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    View view = requireActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    final String paymentId = paymentIdInput.getText().toString();
                    if (!DeviceUtils.isNetworkAvailable(requireContext())) {
                        SnackbarHelper.show(requireActivity(), getResources().getString(R.string.connection_error), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        return;
                    }
                    if (paymentId.equals("")) {
                        SnackbarHelper.show(requireActivity(), getResources().getString(R.string.payment_id_empty_error), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    } else {
                        paymentProcessor.validatePayment(Integer.parseInt(paymentId),
                                Integer.parseInt(certificateProfile.getPrice()),
                                userData.getNationalCode(),
                                null
                        );


                    }

                } catch (Exception ex) {
                    SnackbarHelper.show(requireActivity(), "خطا در بررسی کد پرداخت!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                }
            }
        });
        // Non-cancelable, so it stays on screen until a handler case cancels it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("بررسی وضعیت پرداخت...");
        String trackingCode = StorageHelper.getTrackingCode(getActivity());


        // Handler's no-argument constructor binds to the looper of the thread running
        // onCreateView, normally the main thread. That is why handleMessage can touch views.
        final PaymentHandler paymentHandler = new PaymentHandler();

        // PaymentManager receives the activity and this handler. Each request made through it
        // reports its outcome as a Message to paymentHandler.
        this.paymentProcessor = new PaymentManager( "YOUR_PAYMENT_CLIENT_ID",getActivity(), paymentHandler);
        // The hint view is looked up in the activity layout, not in this fragment's view.
        View playHint = requireActivity().findViewById(IdRes.ivPlayHint);
        playHint.setOnClickListener(this::playOrStopHint);

        //show payment message
        showPaymentMessageDialog();

        return view;
    }

    /**
     * Works only after a dynamic password was sent (otpRequested). Only the card number, amount,
     * CVV, PIN and expiry go to submitInAppPayment, and the outcome is handled by PaymentHandler.
     */
    public void submitPayment() throws IOException, CertificateException, NoSuchAlgorithmException, JSONException, InvalidKeyException, SignatureException, UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {
        if (!otpRequested) {
            SnackbarHelper.show(requireActivity(), "لطفا ابتدا درخواست رمز پویا را انجام دهید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
            return;
        }

        // Joins the four groups without separators; for example, 1111, 2222, 3333 and 4444 give
        // 1111222233334444.
        String payerCardNumber = edtpan1.getText().toString() +
                edtpan2.getText().toString() +
                edtpan3.getText().toString() +
                edtpan4.getText().toString();

        String payedAmount = certificateProfile.getPrice();
        String payerCvv = edtcvCode.getText().toString();
        String payerCardPin = this.secondPasswordInput.getText().toString();
        // The expiry is the year followed by the month; for example, year 12 and month 34 give
        // 1234.
        String payerCardExpDate = edtexpDateYear.getText().toString() + edtexpDateMonth.getText().toString();
        String trackingCode = StorageHelper.getTrackingCode(getActivity());
        String nationalCode = userData.getNationalCode();
        String paymentId = certificateProfile.getProfileName();
        // The dialog stays up until PaymentHandler cancels it.
        progressDialog.setMessage("در حال انجام پرداخت...");
        progressDialog.show();
        paymentProcessor.submitInAppPayment(payerCardNumber, payedAmount, payerCvv, payerCardPin, payerCardExpDate);
    }

    /**
     * Marks each failing EditText with its collated message, or shows a snackbar for any other
     * view. Only the first failing view in list order receives focus.
     */
    @Override
    public void onValidationFailed(List errors) {
        boolean firstError = true;
        for (Object error : errors) {

            ValidationError validationError = (ValidationError) error;

            View view = validationError.getView();
            String errorData = validationError.getCollatedErrorMessage(getActivity());

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(errorData);
            } else {
                SnackbarHelper.show(requireActivity(), errorData, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

            }
            if (firstError) {
                view.requestFocus();
                firstError = false;
            }
        }
    }

    /**
     * The countdown starts before the request, so the button stays locked for two minutes even if
     * requestOtp throws. Checked exceptions here are only printed.
     */
    @Override
    public void onValidationSucceeded() {
        try {
            startOtpCountdown();
            requestOtp();

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same card number and year-then-month expiry as submitPayment, together with the
     * CVV, price, a payment id, the user data, the stored tracking code and the profile. The PIN
     * is not sent at this step.
     */
    public void requestOtp() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, JSONException, UnsupportedEncodingException, InvalidKeySpecException, IOException, CertificateException, KeyStoreException, UnrecoverableEntryException {

        progressDialog.setMessage("در حال ارسال رمز یکبارمصرف...");
        progressDialog.show();
        String payerCardNumber = edtpan1.getText().toString() +
                edtpan2.getText().toString() +
                edtpan3.getText().toString() +
                edtpan4.getText().toString();

        String payedAmount = certificateProfile.getPrice();
        String payerCardExpDate = edtexpDateYear.getText().toString() + edtexpDateMonth.getText().toString();
        // Built as cert: followed by the CA name, a hyphen and the profile name; for example, CA A
        // and profile B give cert:A-B.
        String payId = "cert:" + certificateProfile.getCaName() + "-" + certificateProfile.getProfileName();
        paymentProcessor.requestInAppPaymentOtp(payerCardNumber, edtcvCode.getText().toString(), payerCardExpDate, payedAmount, payId, userData, StorageHelper.getTrackingCode(getActivity()), certificateProfile);
    }
    public void playOrStopHint(View v){}
    /**
     * Dispatches PaymentManager results by msg.what. Every handled case closes the progress dialog
     * first, and any value not listed leaves the dialog open.
     */
    public class PaymentHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the fragment is detached. Returning early prevents
            // requireActivity from throwing IllegalStateException.
            if (!isAdded()) return;
            switch (msg.what) {
                case 1: // one-time password sent
                    progressDialog.cancel();
                    // This is the only place otpRequested becomes true, which unlocks
                    // submitPayment.
                    otpRequested = true;
                    SnackbarHelper.show(requireActivity(), "رمز پویا با موفقیت ارسال شد", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_green_bg);
                    break;
                case 2: // one-time password request failed
                    progressDialog.cancel();
                    // msg.obj is placed before the fixed error text, separated by a line break.
                    SnackbarHelper.show(requireActivity(), msg.obj + "\r\nخطا در فرایند ارسال رمز پویا", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    break;
                case 3: // card payment succeeded
                    progressDialog.cancel();
                    hideKeyboard(requireActivity());
                    SnackbarHelper.show(requireActivity(), "پرداخت با موفقیت انجام شد.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_green_bg);
                    // Routing order: face authentication takes precedence over approval. Direct
                    // issuance follows only when neither flag equals the string true, and any
                    // other value counts as false.
                    if(certificateProfile.getFaceAuth().equals("true")){
                        openFaceAuthFragment();

                    }else if (certificateProfile.getRequireApproval().equals("true")){
                        openApprovalFragment();
                    }else {
                        openSuccessFragment();

                    }

                    break;
                case 4: // card payment failed
                    progressDialog.cancel();
                    SnackbarHelper.show(requireActivity(), "پرداخت با خطا مواجه شد", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

                    break;
                // Same routing as case 3, but without the success snackbar.
                case 6:
                case 8: // payment accepted, continue without a message
                    progressDialog.cancel();
                    hideKeyboard(requireActivity());
                    if(certificateProfile.getFaceAuth().equals("true")){
                        openFaceAuthFragment();

                    }else if (certificateProfile.getRequireApproval().equals("true")){
                        openApprovalFragment();
                    }else {
                        openSuccessFragment();

                    }
                    break;
                case 7: // payment id rejected
                    progressDialog.cancel();
                    SnackbarHelper.show(requireActivity(), getResources().getString(R.string.invalid_payment_id), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    break;
                // Only closes the dialog, with no message and no navigation.
                case 5:
                    progressDialog.cancel();
                    break;
            }
        }
    }
}
