/*
 * Collects an applicant's national code, birth date, postal code, mobile number and, when face
 * authentication is on, card serial as one wizard step, then asks the web service for the person's
 * record. onCreateView binds the fields and prefills them from stored user data or from the stored
 * license body. The next button runs annotation validation. onValidationSucceeded then adds
 * checksum and format checks, saves through storeUserData and calls requestPersonInfo, whose
 * success path stores the returned names and opens the confirmation fragment. userData,
 * faBirthDate and enBirthDate are state shared by fillFields, the date picker, storeUserData and
 * goToConfirmation.
 */
package ir.co.quaberex.dastine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.GetPersonInfoBody;
import ir.co.quaberex.dastine.model.webservice.GetPersonInfoRequest;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.GetPersonInfoResponse;
import ir.co.quaberex.dastine.model.webservice.results.GetPersonInfoResponseBody;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;

import app.calendar.PersianCalendar;
import app.callback.BooleanCallback;
import app.callback.KeyboardVisibilityMonitor;
import app.model.DateModel;
import app.model.DateModelListener;
import app.transport.FontHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import snackbar.SnackbarHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dates.DateConverter;
import dates.JalaliDate;

import okhttp3.ResponseBody;

import prirobex.CertificateProfile;
import prirobex.UserData;

import ir.co.quaberex.dastinelib.Base64Encoder;

/**
 * The fragment registers itself as the validation listener in onCreateView, so
 * validator.validate() reports back through onValidationFailed or onValidationSucceeded.
 */
public class UserDataFragment extends Fragment implements Validator.ValidationListener {
    private String param1;
    private String param2;
    public static String userDataKey = "USERDATA_TAG";
    public static String appLicenseKey = "APP_LICENSE";
    /**
     * Holds the latest form contents. Each storeUserData call replaces it, and goToConfirmation
     * reads it, so the confirmation step gets whatever was stored last.
     */
    private UserData userData;
    ProgressDialog progressDialog;
    PersianDatePickerDialog datePicker;
    /**
     * Saripaar checks these annotations on every validate() call. The length rules count
     * characters as typed, because Persian digits are only converted later, in
     * onValidationSucceeded.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtBirthDate;
    JalaliDate persianDate;
    DateConverter dateConverter;

    @Length(max = 11, min = 11, message = "طول شماره تلفن همراه نامعتبر است")
    private EditText edtMobileNo;

    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 10, min = 10, message = "کد ملی باید 10 رقم باشد")
    private EditText edtNationalCode;

    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 10, min = 10, message = "طول کد پستی نامعتبر است")
    private EditText edtPostalCode;

    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(max = 10, min = 8, message = "تعداد ارقام سریال صحیح نیست")
    private EditText edtcardSerialNumber;

    private Button nextButton;
    private Button previousButton;
    Validator validator;
    private Handler handler;
    private Runnable hintRunnable;

    /**
     * These start empty and are what the previous button and the first save in
     * onValidationSucceeded pass to storeUserData. The names returned by the server go straight
     * into storeUserData as arguments instead.
     */
    private String name = "";
    private String family = "";
    private String enName = "";
    private String enFamily = "";
    private Gson gson;
    private String deviceInfo;
    private CertificateProfile certificateProfile;

    PersianCalendar holder = new PersianCalendar();

    /**
     * Gregorian birth date. It is set by the date picker listener or restored in fillFields, and
     * storeUserData writes it into UserData.
     */
    String enBirthDate = "";

    /**
     * Returns null when nothing has been saved yet; fillFields branches on that case.
     */
    private UserData loadUserData() {
        return StorageHelper.getUserData(this.getActivity());
    }

    private void dismissProgress() {
        // Only cancels the dialog most recently created by showProgress, since each showProgress
        // call replaces this field with a new dialog.
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void fillFields() throws IOException, ClassNotFoundException {
        userData = loadUserData();
        // With face authentication off, the serial field shows a fixed placeholder in black and is
        // left disabled.
        if (certificateProfile.getFaceAuth().equals("false")) {
            edtcardSerialNumber.setEnabled(true);
            edtcardSerialNumber.setText("غیرفعال");
            edtcardSerialNumber.setTextColor(Color.BLACK);
            edtcardSerialNumber.setEnabled(false);
        }

        // With no saved data, only the mobile number and national code can be prefilled, and both
        // come from the stored license body.
        if (userData == null) {
            Body body = StorageHelper.getLicenseBody(requireContext());
            edtMobileNo.setText(body.getTel());
            edtNationalCode.setText(body.getNationalid());
        } else {
            // Saved data restores every field plus both birth date strings, so a returning user
            // can submit without reopening the date picker.
            edtNationalCode.setText(userData.getNationalCode());
            edtBirthDate.setText(userData.getFaBirthDate());
            if (certificateProfile.getFaceAuth().equals("true"))
                edtcardSerialNumber.setText(userData.getCardSerialNumber());
            enBirthDate = userData.getEnBirthDate();
            faBirthDate = userData.getFaBirthDate();
            edtPostalCode.setText(userData.getPostalCode());
            edtMobileNo.setText(userData.getMobileNo());
            // The profile flag is compared as an exact string. Any value other than "true" falls
            // into the disabled-placeholder branch.
            if (certificateProfile.getFaceAuth().equals("true")) {
                edtcardSerialNumber.getText().clear();
                edtcardSerialNumber.setEnabled(true);
                edtcardSerialNumber.getText().clear();
                edtcardSerialNumber.setText(userData.getCardSerialNumber());
            } else {
                edtcardSerialNumber.setEnabled(true);
                edtcardSerialNumber.setText("غیرفعال");
                edtcardSerialNumber.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; param1 and param2 only get values when a bundle was supplied.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        deviceInfo = StorageHelper.getEmail(getActivity());
        // With HTML escaping disabled, characters such as <, > and = stay literal in the JSON that
        // requestPersonInfo serializes and signs.
        gson = new GsonBuilder().disableHtmlEscaping().create();

        // Hides both navigation buttons while the soft keyboard is visible and shows them again
        // when it closes. It relies on the buttons bound in onCreateView.
        KeyboardVisibilityMonitor.observe(this.getActivity(), new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void showProgress(String message) {
        // A non-cancelable dialog ignores the back key, so only dismissProgress removes it. A dim
        // amount of 0.3 keeps the screen behind it partly visible.
        progressDialog = new ProgressDialog(this.requireActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(0.3f);
        progressDialog.show();
    }

    /**
     * Jalali birth date in "yyyy/MM/dd" form, for example "1360/01/05". It is part of the signed
     * content in requestPersonInfo.
     */
    String faBirthDate;

    public static void showKeyboardFor(final Context context, final EditText editText) {
        try {
            // Focus is requested at once, but showSoftInput is posted to run 200 ms later on the
            // field's message queue. The try block covers only the focus request and the posting.
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the national code checksum. The first nine digits are weighted 10 down to 2, summed
     * and taken mod 11. The last digit must equal the remainder when it is below 2, and 11 minus
     * the remainder otherwise. For "1234567891" the sum is 1·10+2·9+…+9·2 = 210 and 210 mod 11 =
     * 1, so the last digit must be 1 and the code passes; "1234567890" fails.
     */
    public static boolean isValidNationalCode(String nationalCode_) //متد اعتبار سنجی کدملی… البته مکان آنچندان هم مناسب نیست
    {
        if (nationalCode_.length() != 10)
            return false;
        // parseLong drops leading zeros, but the ten-step loop gives 0 for each missing digit, so
        // they come back. nationalCode[0] ends up as the rightmost digit and nationalCode[9] as
        // the leftmost. A non-numeric string makes parseLong throw NumberFormatException.
        long _nationalCode = Long.parseLong(nationalCode_);
        byte[] nationalCode = new byte[10];
        for (int i = 0; i < 10; i++) {
            nationalCode[i] = (byte) (_nationalCode % 10);
            _nationalCode /= 10;
        }
        int sum = 0;
        for (int i = 9; i > 0; i--)
            sum += nationalCode[i] * (i + 1);
        int r = sum % 11;
        if (r < 2)
            return nationalCode[0] == r;
        return nationalCode[0] == 11 - r;
    }

    private void requestPersonInfo() {
        // The signed content is the national code, the Jalali birth date and the license value
        // joined with no separator, then encoded as UTF-16LE. The signature therefore covers
        // exactly those three strings in that order.
        String signerTypeCode = SignerProfile.Companion.getSignerTypeCode();

        // The stored license value serves as the company national ID in the body and is also
        // reused in the first argument of getPersonInfo.
        String company_nationalID = StorageHelper.getLicense(requireContext());
        String customerCode = StorageHelper.getCustomerCode(requireContext());

        DeviceUtils deviceUtils = new DeviceUtils();
        String content = edtNationalCode.getText().toString()
                + faBirthDate
                + company_nationalID;

        String b64 = Base64Encoder.encode(content.getBytes(StandardCharsets.UTF_16LE));
        String sign = deviceUtils.signSha1Rsa(content.getBytes(StandardCharsets.UTF_16LE));

        // The constructor arguments are positional, so their order must match GetPersonInfoBody's
        // parameters.
        GetPersonInfoBody bodyParams = new GetPersonInfoBody(company_nationalID, sign, faBirthDate,
                edtPostalCode.getText().toString(), edtMobileNo.getText().toString(),
                edtcardSerialNumber.getText().toString(), edtNationalCode.getText().toString());

        GetPersonInfoRequest requestContainer = new GetPersonInfoRequest(signerTypeCode, "GetPersonInfo", customerCode, bodyParams);
        // A second signature covers the whole request container, serialized to UTF-8 JSON by the
        // Gson built in onCreate. Line feeds, carriage returns and tabs are stripped so the value
        // reaches getPersonInfo as one unbroken line.
        String hmacSign = deviceUtils.signSha1Rsa(
                gson.toJson(requestContainer)
                        .getBytes(StandardCharsets.UTF_8)
        ).replaceAll("\n", "")
                .replaceAll("\r", "")
                .replaceAll("\t", "");
        // The first argument joins the signer ID number and the license with "-". The call is only
        // built here; enqueue below sends it.
        Call<ResponseBody> call = ((ActivationApi) RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class)).getPersonInfo(SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(requireContext()), hmacSign, requestContainer);

        // The dialog is shown before enqueue so it covers the whole round trip. Each callback
        // dismisses it when the fragment is still added.
        showProgress("در حال واکشی اطلاعات");

        try {
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // A fragment left while the request ran (rotation, navigation) has no screen,
                    // and its dialog went with the old one.
                    if (!isAdded()) return;
                    dismissProgress();
                    try {
                        if (response != null && response.isSuccessful()) {
                            // An OkHttp ResponseBody can be read only once, so its text is taken a
                            // single time and parsed from this string.
                            String result = ((ResponseBody) response.body()).string();
                            JsonObject jsonBody = new Gson().fromJson(result, JsonObject.class);
                            // The application, customercode, action and code keys must all be
                            // present, or get() returns null and the chain throws into the catch
                            // below. The body is decoded only when it is a JSON object; otherwise
                            // it is passed as null.
                            GetPersonInfoResponse getPersonInfoResponse = new GetPersonInfoResponse(jsonBody.get("application").getAsString(),
                                    jsonBody.get("customercode").getAsString(), jsonBody.get("action").getAsString(),
                                    new Gson().fromJson(jsonBody.get("code"), Code.class), (jsonBody.has("body") && !jsonBody.get("body").isJsonNull() && jsonBody.get("body").isJsonObject()) ? new Gson().fromJson(jsonBody.get("body"), GetPersonInfoResponseBody.class) : null);
                            // Code id 0 means success. The returned Persian and Latin names are
                            // saved with the current form by storeUserData before
                            // goToConfirmation, which reads that new userData. If id is 0 but
                            // there is no body, getBody() is null and the catch shows the generic
                            // message.
                            if (getPersonInfoResponse.getCode().getId() == 0) {

                                storeUserData(getPersonInfoResponse.getBody().getName(),
                                        getPersonInfoResponse.getBody().getFamily(),
                                        getPersonInfoResponse.getBody().getEnName(),
                                        getPersonInfoResponse.getBody().getEnFamily());

                                goToConfirmation();

                            } else {
                                // Any other code shows the server's own message on a red snackbar,
                                // and the user stays on this step.
                                SnackbarHelper.show(requireActivity(), getPersonInfoResponse.getCode().getMessage(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                            }
                        } else {
                            // A null response or a non-2xx status gets the same fixed error
                            // message used for exceptions and failures.
                            SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    if (!isAdded()) return;
                    dismissProgress();
                    // Network failures show the same message as an HTTP error status.
                    SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Used only when the fragment has no arguments bundle.
     */
    private CertificateProfile loadCertificateProfile() {
        return StorageHelper.getCertificateProfile(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle;
        bundle = this.getArguments();

        if (bundle != null) {
            // Arguments take priority over storage. The profile's faceAuth flag then drives the
            // serial field in fillFields, the date picker listener and storeUserData.
            certificateProfile = (CertificateProfile) bundle.getSerializable("CERTIFICATE_PROFILE");
        } else {
            certificateProfile = loadCertificateProfile();
        }

        View view = inflater.inflate(R.layout.fragment_user_data, container, false);
        this.validator = new Validator(this);
        this.validator.setValidationListener(this);

        // Installs a font interceptor with a default asset font path before the fields are looked
        // up.
        FontHelper.init(
                FontHelper.builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(AttrIds.fontPath)
                                        .build()))
                        .build());

        edtNationalCode = (EditText) view.findViewById(IdRes.et_nationalCode);

        // Tapping a non-empty field selects its whole text, so the next keystroke replaces it. The
        // serial, postal code and mobile fields use the same pattern.
        edtNationalCode.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (edtNationalCode.getText().toString().isEmpty() == false)
                                                       edtNationalCode.setSelection(0, edtNationalCode.getText().length());
                                               }
                                           }
        );

        edtcardSerialNumber = (EditText) view.findViewById(IdRes.et_cardSerialNumber);

        edtcardSerialNumber.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {
                                                       if (edtcardSerialNumber.getText().toString().isEmpty() == false)
                                                           edtcardSerialNumber.setSelection(0, edtcardSerialNumber.getText().length());
                                                   }
                                               }
        );

        edtBirthDate = (EditText) view.findViewById(IdRes.et_birthDate);


        persianDate = new JalaliDate();
        dateConverter = new DateConverter();

        // Jalali picker limited to years 1300–1390. It opens on 1360/1/1 and is shown as a bottom
        // sheet.
        datePicker = new PersianDatePickerDialog(this.getActivity())
                .setPositiveButtonString("تأیید")
                .setBackgroundColor(20)
                .setPickerBackgroundColor(20)
                .setNegativeButton("انصراف")
                .setMinYear(1300)
                .setMaxYear(1390)
                .setInitDate(1360, 1, 1)
                .setActionTextColor(getResources().getColor(ColorIds.black))
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new DateModelListener() {
                    @Override
                    public void onDateReady(DateModel dateModel) {
                        // Month and day are zero-padded to two digits, so year 1360, month 1, day
                        // 5 becomes "1360/01/05" both on screen and in faBirthDate.
                        int intYear = dateModel.getYear();
                        int intMonth = dateModel.getMonth();
                        int intDay = dateModel.getDay();
                        edtBirthDate.setText(intYear + "/" + ((intMonth < 10) ? "0" + intMonth : intMonth) + "/" + ((intDay < 10) ? "0" + intDay : intDay));
                        faBirthDate = (intYear + "/" + ((intMonth < 10) ? "0" + intMonth : intMonth) + "/" + ((intDay < 10) ? "0" + intDay : intDay));
                        persianDate.setYear(intYear);
                        persianDate.setMonth(padTwoDigits(intMonth));
                        persianDate.setDay(padTwoDigits(intDay));

                        // fills the Gregorian fields of persianDate
                        dateConverter.setDate(persianDate);
                        // Joins the converted Gregorian year, month and day with "/" for storage
                        // alongside the Jalali string.
                        enBirthDate = persianDate.getGregorianYear() + "/" + persianDate.getGregorianMonth() + "/" + persianDate.getGregorianDay();
                        // Moves focus to the next field to fill: the postal code when face
                        // authentication is off and the serial field is disabled, otherwise the
                        // serial field.
                        if (certificateProfile.getFaceAuth().equals("false"))
                            showKeyboardFor(getActivity(), edtPostalCode);
                        else
                            showKeyboardFor(getActivity(), edtcardSerialNumber);

                    }
                });
        // The picker is the only way to set the birth date, since typing is not offered for this
        // field.
        edtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });

        //To prevent soft input keyword from appearing if Date picker closed with Book or Cancel buttons
        edtBirthDate.setShowSoftInputOnFocus(false);

        edtPostalCode = (EditText) view.findViewById(IdRes.et_postalCode);

        edtPostalCode.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 if (edtPostalCode.getText().toString().isEmpty() == false)
                                                     edtPostalCode.setSelection(0, edtPostalCode.getText().length());
                                             }
                                         }
        );

        edtMobileNo = (EditText) view.findViewById(IdRes.et_mobile);

        edtMobileNo.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               if (edtMobileNo.getText().toString().isEmpty() == false)
                                                   edtMobileNo.setSelection(0, edtMobileNo.getText().length());
                                           }
                                       }
        );
        nextButton = (Button) view.findViewById(IdRes.btn_userDataNext);


        // Next runs Saripaar validation. disableBriefly blocks a second tap for 500 ms, so
        // validation and the request are not started twice by a quick double tap.
        View.OnClickListener bindingAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableBriefly(view);
                validator.validate();
            }
        };

        nextButton.setOnClickListener(bindingAction);

        previousButton = (Button) view.findViewById(IdRes.btn_userDataPrevious);

        previousButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(final View v) {
                                                  disableBriefly(v);
                                                  try {
                                                      // Saves the form before leaving, so fillFields can
                                                      // restore it on return. Save errors are only
                                                      // printed, and navigation goes ahead regardless.
                                                      storeUserData(name, family, enName, enFamily);
                                                  } catch (IOException e) {
                                                      e.printStackTrace();
                                                  } catch (ClassNotFoundException e) {
                                                      e.printStackTrace();
                                                  }
                                                  goToPreviousStep();
                                              }
                                          }
        );

        String[] gender = {"مرد", "زن"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(),
                android.R.layout.simple_spinner_item,
                gender);

        String[] citizenship = {"ایرانی", "غیرایرانی"};
        ArrayAdapter<String> citizenshipadapter = new ArrayAdapter<>(this.getActivity(),
                android.R.layout.simple_spinner_item,
                citizenship);

        // The Done action on the postal code keyboard hides it and submits as if next were
        // pressed. Other actions return false and are not consumed.
        edtPostalCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(getActivity());
                    nextButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        try {
            // Must run after every field is bound, because it writes into them.
            fillFields();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // The hint button belongs to the host activity's layout, not this fragment's view. Its
        // click toggles playback through playOrStopHint.
        requireActivity().findViewById(IdRes.ivPlayHint).setOnClickListener(this::playOrStopHint);

        //binding auto play hint mechanism
        AppCompatImageView ivPlayHint = requireActivity().findViewById(IdRes.ivPlayHint);
        // The icon shows the stored auto-play choice from the start.
        if (!AppPreferences.getAutoPlayHint(requireContext()))
            ivPlayHint.setImageResource(DrawableRes.volume_off);
        //initializing delayed task to auto run the play hint
        handler = new Handler(Looper.getMainLooper());
        // After 2000 ms this clicks the hint button, but only if this fragment's view is still
        // attached and auto-play is still on. onPause removes it if it has not run yet.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (edtPostalCode.isAttachedToWindow() && AppPreferences.getAutoPlayHint(requireContext()))
                    requireActivity().findViewById(IdRes.ivPlayHint).performClick();
            }
        };
        handler.postDelayed(hintRunnable, 2000);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        //clearing hook to compatible with next run (switching fragments/activities)
        handler.removeCallbacks(hintRunnable);
        // HintPlayer.release runs on both pause and stop, so on a normal exit it is called twice
        // in a row.
        HintPlayer.release();

    }

    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }

    public String trimText(String target) {
        // A null or empty string is returned unchanged; anything else has surrounding whitespace
        // removed.
        if (target != null && target.length() != 0)
            return target.trim();
        else
            return target;
    }

    public int padTwoDigits(int numberParam) {
        if (numberParam < 10)
            numberParam = Integer.parseInt('0' + Integer.toString(numberParam));
        return numberParam;
    }

    public void goToPreviousStep() {
        // The previous step receives this fragment's arguments, so the certificate profile travels
        // back with it.
        Bundle bundle = this.getArguments();
        FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        Fragment caSelectionFragment = new CaSelectionFragment();
        caSelectionFragment.setArguments(bundle);
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, caSelectionFragment);
        fragmentTransaction.commit();
    }

    public void goToConfirmation() {
        // Saves the current userData again, then stores it under USER_DATA. When arguments exist,
        // that same Bundle is modified and handed to the new fragment.
        StorageHelper.saveUserData(userData, getActivity());

        Bundle args = this.getArguments() != null ? this.getArguments() : new Bundle();

        FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        Fragment confirmationFragment = new ConfirmationFragment();
        args.putSerializable("USER_DATA", userData);
        confirmationFragment.setArguments(args);
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, confirmationFragment);
        fragmentTransaction.commit();
    }


    /**
     * Builds a fresh UserData from the form and the given names and saves it at once, replacing
     * the userData field.
     */
    public void storeUserData(String name, String family, String enName, String enFamily) throws IOException, ClassNotFoundException {
        String cardSerialNo = "";
        // With face authentication on, the serial comes from the field. Otherwise the previously
        // stored serial is kept, and when no userData exists the exception is swallowed and the
        // serial stays "".
        if (certificateProfile.getFaceAuth().equals("true")) {
            cardSerialNo = edtcardSerialNumber.getText().toString();
        } else {
            try {
                cardSerialNo = userData.getCardSerialNumber();
            } catch (Exception ex) {
            }
        }

        // The constructor is positional. Several slots are fixed literals, empty strings or null,
        // and only the names, national code, both birth dates, postal code, mobile number and
        // serial come from the form or the arguments.
        this.userData = new UserData(
                "مرد",
                "",
                trimText(name),
                trimText(enName),
                trimText(family),
                trimText(enFamily),
                edtNationalCode.getText().toString(),
                faBirthDate,
                enBirthDate,
                trimText(""),
                "ایران",
                null,
                null,
                edtPostalCode.getText().toString(),
                null,
                edtMobileNo.getText().toString(),
                cardSerialNo,
                "",
                ""
        );
        StorageHelper.saveUserData(this.userData, this.getActivity());
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Errors on EditTexts are shown inline; any other view gets both a toast and a snackbar.
        // Only the first reported error's view gets focus, so the user lands on the first invalid
        // field in Saripaar's order.
        boolean isFirstError = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this.getActivity());

            if (view instanceof EditText) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                }
            } else {
                // Display error messages ;)
                StyleableToast.makeText(this.getActivity(), message, Toast.LENGTH_LONG, app.resources.StyleIds.myToast_Is_Error).show();
                SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
            }
            if (isFirstError) {
                view.requestFocus();
                isFirstError = false;
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Each field is rewritten through DeviceUtils.convertPersianDigits first, so the later
        // checks and the request read the converted text.
        edtcardSerialNumber.setText(DeviceUtils.convertPersianDigits(edtcardSerialNumber.getText().toString()));
        edtNationalCode.setText(DeviceUtils.convertPersianDigits(edtNationalCode.getText().toString()));
        edtPostalCode.setText(DeviceUtils.convertPersianDigits(edtPostalCode.getText().toString()));
        edtMobileNo.setText(DeviceUtils.convertPersianDigits(edtMobileNo.getText().toString()));

        // A quote or backtick in the serial marks the field with an error and ends here; nothing
        // is saved or sent.
        if (edtcardSerialNumber.getText().toString().contains("'") || (edtcardSerialNumber.getText().toString().contains("`"))){
            edtcardSerialNumber.setError("کاراکتر غیرمجاز!");
        }
        else {

            if (!isValidNationalCode(edtNationalCode.getText().toString())) {
                edtNationalCode.setError("فیلد کد ملی نامعتبر است!");
                return;
            }
            // The mobile number must begin with "09". Combined with the 11-character rule, a value
            // like "09121234567" passes.
            if (edtMobileNo.getText().toString().startsWith("09") == true) {
                try {
                    // The form is saved before the network call, with the name fields as they
                    // stand. Each save failure shows its own message and skips the request.
                    storeUserData(name, family, enName, enFamily);
                } catch (IOException e) {
                    SnackbarHelper.show(requireActivity(), "ذخیره اطلاعات با خطا مواجه شد (خطای I/O)!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    return;
                } catch (ClassNotFoundException e) {
                    SnackbarHelper.show(requireActivity(), "ذخیره اطلاعات با خطا مواجه شد (خطای سریال کردن داده)!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    return;
                }


                try {
                    // Exceptions thrown while building the request show a generic message here.
                    // Outcomes after enqueue reach the callbacks instead.
                    requestPersonInfo();
                } catch (Exception exception) {
                    SnackbarHelper.show(requireActivity(), "خطای رفتن به مرحله بعد!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                }

            } else {
                edtMobileNo.setError("فیلد تلفن همراه نا معتبر است!");
                return;
            }
        }

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Disables the view, then re-enables it after 500 ms. Both navigation buttons use it against
     * double taps.
     */
    public static void disableBriefly(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Passed to playHint as its callback; it starts HintPlayer's shared player again.
     */
    private static void restartHint(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    public void playOrStopHint(View v) {
        AppCompatImageView ivPlayHint = (AppCompatImageView) v;

        // If the hint is playing, this stops it, shows the off icon and saves auto-play as off, so
        // the delayed auto-play stays silent next time. Otherwise it plays the hint asset, shows
        // the on icon and turns auto-play on.
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            ivPlayHint.setImageResource(DrawableRes.volume_off);
            AppPreferences.setAutoPlayHint(requireContext(), false);
        } else {
            HintPlayer.playHint(requireContext(), "m42.mpeg", UserDataFragment::restartHint);
            ivPlayHint.setImageResource(DrawableRes.volume_high);
            AppPreferences.setAutoPlayHint(requireContext(), true);
        }
    }

}
