/*
 * Collects a doctor's national ID, mobile number, doctor ID and national-card serial in one step
 * of a certificate-issuing wizard, checks them with Saripaar annotations, and turns a valid form
 * into two chained network calls. Pressing Next runs validator.validate(); on success
 * onValidationSucceeded calls fetchCaProfileInfo (a JSON GET), which sets certificateProfile and
 * calls sendActivationRequest with the XML from buildActivationRequestXml (a POST). A successful
 * reply becomes a saved UserData, and showConfirmationStep passes it on. Previous swaps in one of
 * two earlier fragments depending on NFC state. An audio hint is toggled from an activity-level
 * icon and auto-clicked two seconds after the view is created when the stored preference allows
 * it.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.CaListResult;
import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.NfcMode;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import xml.XmlUtils;

import snackbar.SnackbarHelper;

import taldabex.RequestSingleton;

import prirobex.CertificateProfile;
import prirobex.UserData;

/**
 * Acts as its own Saripaar listener, so the annotated EditText fields below are the rules checked
 * each time Next is pressed.
 */
public class DoctorInfoFragment extends Fragment implements Validator.ValidationListener {
    /**
     * Both the handler and the runnable are assigned in onViewCreated, and onPause relies on them
     * to cancel the pending auto-play click.
     */
    private Handler handler;
    private Runnable hintRunnable;
    /**
     * Must be non-empty and exactly 10 characters; like the other fields it is bound from the
     * layout in onViewCreated.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    EditText edtNationalId;
    /**
     * Carries only the exact 11-character length rule and no NotEmpty annotation.
     */
    @Length(min = 11, max = 11, message = "طول شماره تلفن همراه نامعتبر است")
    EditText edtMobileNumber;
    /**
     * Must be non-empty, with no length rule.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText edtDoctorId;
    /**
     * Must be non-empty and exactly 10 characters.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "سریال کارت ملی باید 10 رقم باشد")
    EditText edtDoctorNidSerial;
    AppCompatButton nextButton, previousButton;
    ProgressDialog progressDialog;
    Validator validator;
    CaListResult[] caListResults = new CaListResult[1];
    /**
     * A one-element array so the anonymous response listener can store the parsed profile list in
     * slot 0.
     */
    CaProfileInfoList[] caProfileInfoLists = new CaProfileInfoList[1];
    /**
     * Stays null until a profile with the expected name is found in fetchCaProfileInfo; that
     * method's null check picks the not-found message, and showConfirmationStep puts this object
     * into the next fragment's arguments.
     */
    CertificateProfile certificateProfile = null;
    UserData userData = null;

    /**
     * Starts the player held by HintPlayer again; playOrStopHint hands this method to playHint as
     * its callback.
     */
    private static void restartHint(MediaPlayer mp1) {
        MediaPlayer mp = HintPlayer.getMediaPlayer();
        mp.start();

    }

    /**
     * Blocks double taps: the view is disabled at once, and postDelayed re-enables it on its own
     * message queue 500 ms later, so a second tap in that window gets no click.
     */
    public static void disableTemporarily(View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated looks up its widgets by ID in this layout, so the IDs used there must
        // exist in it.
        return inflater.inflate(R.layout.fragment_recognition_without_card, container, false);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Drops the auto-play click if it has not fired yet, so it cannot run after the user
        // leaves this step.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }
    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One dialog is shared by both network calls, which set its message and show or cancel it.
        progressDialog = new ProgressDialog(getActivity());
        // The validator reads the annotations on this fragment's fields and reports back through
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);
        FontHelper.init(
                FontHelper.builder().addInterceptor(
                        new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(AttrIds.fontPath)
                                        .build()
                        )
                ).build()
        );
        // Previous bypasses validation entirely; the branch below picks SelectCertTypeFragment
        // when NFC is disabled, otherwise SelectIssueTypeFragment.
        previousButton = view.findViewById(IdRes.btn_recogPrevious);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableTemporarily(view);

                if (DeviceUtils.getNfcState(requireContext()) == NfcMode.NFC_DISABLED.code)
                    showPreviousStep();
                else showRecognitionStep();

            }
        });
        nextButton = view.findViewById(IdRes.btn_recogNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableTemporarily(view);

                // Validation result arrives through the listener callbacks, which start the
                // network chain only on success.
                validator.validate();
            }
        });
        edtDoctorId = (EditText) view.findViewById(IdRes.et_doctorId);
        edtNationalId = (EditText) view.findViewById(IdRes.et_doctorNationalId);
        edtMobileNumber = (EditText) view.findViewById(IdRes.et_doctorMobile);
        edtDoctorNidSerial = (EditText) view.findViewById(IdRes.et_doctorNidSerial);
        // The hint icon belongs to the activity's layout, not this fragment's view; it shows the
        // muted image when auto-play is turned off.
        AppCompatImageView hintBtn = (AppCompatImageView) requireActivity().findViewById(IdRes.ivPlayHint);
        if (AppPreferences.getAutoPlayHint(requireContext()) == false)
            hintBtn.setImageResource(DrawableRes.volume_off);

        requireActivity().findViewById(IdRes.ivPlayHint).setOnClickListener(this::playOrStopHint);

        handler = new Handler(Looper.getMainLooper());
        // Auto-play the hint after a short delay if the user has it enabled
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs only if the form is still on screen and auto-play is still enabled;
                // performClick goes through playOrStopHint, which starts playback when nothing is
                // playing and saves the preference as true.
                if (nextButton.isAttachedToWindow() && AppPreferences.getAutoPlayHint(requireContext()))
                    requireActivity().findViewById(IdRes.ivPlayHint).performClick();
            }
        };
        handler.postDelayed(hintRunnable, 2000);
        // Must run after the four fields are bound above, since it writes into them.
        prefillFromStoredData();


    }

    public void prefillFromStoredData() {
        UserData storedUser = StorageHelper.getUserData(getActivity());
        // Stored user data wins unless it is missing or its mobile number is empty; then the
        // license body supplies only phone and national ID, leaving doctor ID and serial blank.
        if (storedUser == null || storedUser.getMobileNo().equals("")) {
            Body license = StorageHelper.getLicenseBody(requireContext());
            edtMobileNumber.setText(license.getTel());
            edtNationalId.setText(license.getNationalid());
        } else {
            edtNationalId.setText(storedUser.getNationalCode());
            edtMobileNumber.setText(storedUser.getMobileNo());
            edtDoctorId.setText(storedUser.getDoctorId());
            edtDoctorNidSerial.setText(storedUser.getCardSerialNumber());
        }
    }


    public void sendActivationRequest(String url, String requestData) {
        progressDialog.setMessage("در حال دریافت اطلاعات پزشک از سرور ...");
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(0.3f);
        progressDialog.show();
        // Method code 1 is POST in Volley's Request.Method.
        StringRequest stringRequest = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after this fragment is detached, when requireActivity would
                // throw, so it is dropped.
                if (!isAdded()) return;
                progressDialog.cancel();
                try {
                    // The search text holds literal backslashes before the quotes, so it matches a
                    // reply whose quotes come backslash-escaped; only the text success counts as
                    // success.
                    String responseCode = XmlUtils.getBetween(response, "<code id=\\\"0\\\">", "</code>");
                    if (responseCode != null && responseCode.equals("success")) {
                        try {
                            String firstName = XmlUtils.getBetween(response, "<Name>", "</Name>");
                            String firstNameEn = XmlUtils.getBetween(response, "<EnName>", "</EnName>");
                            String lastName = XmlUtils.getBetween(response, "<Family>", "</Family>");
                            String lastNameEn = XmlUtils.getBetween(response, "<EnFamily>", "</EnFamily>");
                            String mobileNumber = XmlUtils.getBetween(response, "<McCode>", "</McCode>");
                            String nationalCode = XmlUtils.getBetween(response, "<NationalCode>", "</NationalCode>");
                            // Arguments 16, 17 and 19 come from the typed mobile number, card
                            // serial and doctor ID, while argument 18 is the McCode value from the
                            // reply.
                            UserData doctorData = new UserData(
                                    "",
                                    "",
                                    firstName,
                                    firstNameEn,
                                    lastName,
                                    lastNameEn,
                                    nationalCode,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    edtMobileNumber.getText().toString(),
                                    edtDoctorNidSerial.getText().toString(),
                                    mobileNumber,
                                    edtDoctorId.getText().toString()
                            );
                            // Saved before moving on, so prefillFromStoredData reads these values
                            // back the next time this form is shown.
                            StorageHelper.saveUserData(doctorData, getActivity());
                            showConfirmationStep(doctorData);
                        } catch (Throwable e) {
                            SnackbarHelper.show(requireActivity(), "داده نامعتبر", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

                        }
                    } else {
                        // The error element is flattened by stripping backslashes and quotes and
                        // turning > into a space; for example id=\"3\">fail becomes id="3">fail,
                        // then id=3>fail, then id=3 fail.
                        String reason = XmlUtils.getBetween(response, "<code ", "</code>").replaceAll("\\\\", "").replaceAll("\"", "").replaceAll(">", " ");
                        SnackbarHelper.show(requireActivity(), "خطا در فرایند", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

                    }
                } catch (Exception e) {
                    progressDialog.cancel();
                    SnackbarHelper.show(requireActivity(), "خطا در فرایند", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the success path, because the message needs the activity.
                if (!isAdded()) return;
                progressDialog.cancel();
                SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز\r\n" + error.getMessage(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("requestdata", requestData);
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, which is why they can touch the
        // dialog and views directly.
        RequestSingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * The CA code is URL-encoded as UTF-8 into the query string before the GET is queued.
     */
    public void fetchCaProfileInfo(String caNameCode, Context context) throws UnsupportedEncodingException {
        String URL = "https://api.certservice.example/api/GetCAProfileInfo?caName=" + URLEncoder.encode(caNameCode, "utf-8");
        progressDialog.setMessage("در حال دریافت اطلاعات مرکز صدور از سرور ...");
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(0.3f);
        progressDialog.show();
        // Method code 0 is GET in Volley's Request.Method.
        StringRequest stringRequest = new StringRequest(0, URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                try {
                    progressDialog.cancel();
                    Gson gson = new Gson();
                    // Gson maps the JSON reply onto CaProfileInfoList; the loop below then scans
                    // its profile entries by exact name.
                    caProfileInfoLists[0] = gson.fromJson(response, CaProfileInfoList.class);
                    for (Profile profile : caProfileInfoLists[0].profile) {
                        if (profile.ProfileName.equals("گواهی پزشک با احراز هویت")) {
                            String profileCode = "";
                            profileCode = profile.subjectDNConfig;
                            // The profile is built with the same CA code "05" that
                            // onValidationSucceeded fetched with, then saved before the activation
                            // request is sent.
                            certificateProfile = new CertificateProfile(profileCode, "05", profile.ProfileName, profile.price, profile.faceAuth, profile.approval, "",
                                    caProfileInfoLists[0].profileType, profile.InputType, profile.email, profile.ppc.getFunctioncode());
                            StorageHelper.saveCertificateProfile(certificateProfile, getActivity());
                            // The form fields are read when this reply arrives, not when
                            // validation ran, so edits made in between are what gets sent.
                            String requestData = buildActivationRequestXml(edtNationalId.getText().toString(), edtDoctorId.getText().toString(), edtMobileNumber.getText().toString());
                            String URL = "https://activation.certservice.example/api/activation/xmlrequest";
                            sendActivationRequest(URL, requestData);
                        }
                    }
                    // Shows the not-found message only when no call so far has set
                    // certificateProfile.
                    if (certificateProfile == null)
                        SnackbarHelper.show(requireActivity(), "پروفایل گواهی پزشک با احراز هویت یافت نشد!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);


                } catch (Exception e) {
                    e.getMessage();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the dialog is dismissed here and no activity is touched, so there is no
                // isAdded guard.
                progressDialog.cancel();

            }
        });
        RequestSingleton.getInstance(context).addToRequestQueue(stringRequest);

    }

    /**
     * The signed message is nationalId, mobileNumber and doctorId joined in that order and encoded
     * as UTF-16LE; for 10, 11 and 3 characters that is 24 characters, or 48 bytes, passed to
     * signSha1Rsa.
     */
    public String buildActivationRequestXml(String nationalId, String doctorId, String mobileNumber) {


        String sign = "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<request>");
        stringBuilder.append("<application>9</application>\n");
        stringBuilder.append("<action>getdoctorinfo</action>\n");
        stringBuilder.append("<customercode>").append("CUSTOMER_CODE").append("</customercode>\n");
        stringBuilder.append("<body>\n");
        stringBuilder.append("<nationalcode>").append(nationalId).append("</nationalcode>\n");
        stringBuilder.append("<mobileno>").append(mobileNumber).append("</mobileno>\n");
        stringBuilder.append("<mccode>").append(doctorId).append("</mccode>\n");
        DeviceUtils deviceInfoUtils = new DeviceUtils();
        String messageForSign = nationalId + mobileNumber + doctorId;
        byte[] signContent = (messageForSign).getBytes(StandardCharsets.UTF_16LE);
        // The license is read from the APP_LICENSE preferences file with an empty default, and
        // only the text between its license tags goes into the request.
        sign = getActivity().getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE)
                .getString("APP_LICENSE", "");
        sign = XmlUtils.getBetween(sign, "<license>", "</license>");


        stringBuilder.append("<sign>").append(deviceInfoUtils.signSha1Rsa(signContent)).append("</sign>\n");
        stringBuilder.append("<license>").append(sign).append("</license>\n");
        stringBuilder.append("</body>\n");
        stringBuilder.append("</request>");
        return stringBuilder.toString();

    }

    /**
     * Reuses this fragment's own arguments, or a new bundle, and adds the user data and
     * certificate profile under fixed keys for the confirmation fragment to read.
     */
    public void showConfirmationStep(UserData userData) {

        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = new Bundle();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new LorsavioConfirmationFragment();
        bundle.putSerializable("USER_DATA", userData);
        bundle.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);
        fragment.setArguments(bundle);
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();

    }

    public void showRecognitionStep() {

        // Passes this fragment's arguments on unchanged, which may be null.
        Bundle bundle = getArguments();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SelectIssueTypeFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();
    }

    public void showPreviousStep() {

        // The earlier step gets no arguments.
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SelectCertTypeFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Field errors go inline on the EditText and any other view's error goes to a snackbar;
        // only the first failing view takes focus, so the user lands on the earliest problem.
        boolean first = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String errMsg = error.getCollatedErrorMessage(getActivity());
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(errMsg);
            } else
                SnackbarHelper.show(requireActivity(), errMsg, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

            if (first) {
                view.requestFocus();
                first = false;
            }
        }
    }
    @Override
    public void onValidationSucceeded() {
        // Checks connectivity first, so no dialog is shown and no request is queued while offline.
        if (!DeviceUtils.isNetworkAvailable(requireContext())) {
            SnackbarHelper.show(requireActivity(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
            return;
        }
        try {
            // The CA code requested here must match the code given to CertificateProfile in
            // fetchCaProfileInfo.
            fetchCaProfileInfo("05", getActivity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * Whether the shared player is currently playing decides the action, and the chosen state is
     * saved as the auto-play preference, which also sets the icon and auto-play on the next visit.
     */
    public void playOrStopHint(View view) {
        try {
            AppCompatImageView iv = (AppCompatImageView) view;
            if (HintPlayer.getMediaPlayer().isPlaying()) {
                HintPlayer.stopPlayback();
                iv.setImageResource(DrawableRes.volume_off);
                AppPreferences.setAutoPlayHint(requireContext(), false);
            } else {
                // Plays the named hint file, with restartHint as the callback, then shows the
                // sound-on icon.
                HintPlayer.playHint(requireContext(), "m42.mpeg",
                        mp -> DoctorInfoFragment.restartHint(mp)
                );
                iv.setImageResource(DrawableRes.volume_high);
                AppPreferences.setAutoPlayHint(requireContext(), true);
            }
        } catch (Exception e) {
        }
    }
}
