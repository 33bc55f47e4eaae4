/*
 * Collects a nurse's national code, card serial, professional code and mobile number, then runs a
 * two-step server exchange to build and store the nurse's identity. Tapping Next runs Saripaar
 * validation over the annotated fields. On success, and only with a network connection, a GET
 * fetches the issuer's profile list and picks the profile whose name equals a fixed string, then
 * builds a signed XML request and POSTs it. The XML reply is parsed into a UserData that is saved
 * and handed, together with the chosen CertificateProfile, to the confirmation fragment. A hint
 * sound can be toggled from an icon in the host activity and plays automatically after two seconds
 * when the stored preference is on.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.model.CaListResult;
import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xml.XmlUtils;

import taldabex.RequestSingleton;

import prirobex.CertificateProfile;
import prirobex.UserData;

public class NurseInfoFragment extends Fragment implements Validator.ValidationListener {

    /**
     * Saripaar reads these annotations when validate() runs, so each annotated field must already
     * point at its view by then; the serial and national code must be exactly 10 characters.
     */
    @Length(min = 10, max = 10, message = "سریال کارت ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText edtDoctorNidSerial;
    @Length(min = 10, max = 10, message = "کد ملی باید 10 رقم باشد")
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText edtNationalId;
    @NotEmpty(message = "فیلد اجباری می باشد")
    EditText edtDoctorId;

    /**
     * Only a length rule applies here: exactly 11 characters, with no NotEmpty rule like the other
     * fields.
     */
    @Length(min = 11, message = "طول شماره تلفن همراه نامعتبر است", max = 11)
    EditText edtMobileNumber;

    AppCompatButton btnNext;
    AppCompatButton btnPrevious;
    ProgressDialog progressDialog;
    Validator validator;

    /**
     * Single-element arrays let the anonymous response callbacks store a result without
     * reassigning a field from inside the inner class; the profile list reply is written to
     * caProfileInfoList[0].
     */
    CaListResult[] caListResults = new CaListResult[1];
    CaProfileInfoList[] caProfileInfoList = new CaProfileInfoList[1];

    /**
     * Set only when a profile with the expected name is found in the profile reply, then saved to
     * storage and sent on to the confirmation fragment.
     */
    CertificateProfile certificateProfile = null;
    UserData userData = null;

    /**
     * Disables the view for 500 ms and re-enables it through the view's own message queue, so a
     * quick double tap cannot run the click action twice.
     */
    public static void disableViewBriefly(final View view) {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_get_nurse_info, container, false);

        progressDialog = new ProgressDialog(getActivity());

        // The validator scans this fragment's annotated fields and reports back through
        // onValidationSucceeded or onValidationFailed below.
        validator = new Validator(NurseInfoFragment.this);
        validator.setValidationListener(NurseInfoFragment.this);

        // Installs a default-font interceptor through ViewPump.init, a static setting, so it is
        // replaced on every onCreateView rather than being scoped to this fragment.
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(calligraphyConfig))
                .build());

        btnPrevious = (AppCompatButton) view.findViewById(R.id.btn_recogPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViewBriefly(v);
                goToPreviousStep();
            }
        });
        btnNext = (AppCompatButton) view.findViewById(R.id.btn_recogNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not move on directly; what happens next depends on which validation
                // callback fires.
                disableViewBriefly(v);
                validator.validate();
            }
        });

        // These lookups come after the Next listener is set, which is fine because the fields are
        // read only when the button is clicked.
        edtDoctorId = (EditText) view.findViewById(R.id.et_doctorId);
        edtNationalId = (EditText) view.findViewById(R.id.et_doctorNationalId);
        edtMobileNumber = (EditText) view.findViewById(R.id.et_doctorMobile);
        edtDoctorNidSerial = (EditText) view.findViewById(R.id.et_doctorNidSerial);

        //Set on off volume icon
        final AppCompatImageView playHintSound = (AppCompatImageView) requireActivity().findViewById(R.id.ivPlayHint);
        // The auto-play preference also stands for the icon's state: when it is off, the icon
        // shows the muted image.
        boolean isHintPlaying = AppPreferences.getAutoPlayHint(requireContext());
        if (!isHintPlaying)
            playHintSound.setImageResource(R.drawable.volume_off);

        // Each new view creation replaces the activity icon's click listener with this fragment's
        // toggle.
        requireActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);

        // After 2 seconds, if the preference is still on, a simulated icon click calls
        // playOrStopHint, which starts the hint when nothing is playing; the check on attachment
        // and resume state keeps this from firing after the user has left the fragment.
        final Handler handler = new Handler(Looper.getMainLooper());
        final int delay = 2000; // 2000 milliseconds == 2 seconds
        handler.postDelayed(new Runnable() {
            public void run() {
                if (btnNext.isAttachedToWindow() && isResumed()) {
                    boolean hasBeenAutoPlayed = AppPreferences.getAutoPlayHint(requireContext());
                    if (hasBeenAutoPlayed)
                        requireActivity().findViewById(R.id.ivPlayHint).performClick();
                }
            }
        }, delay);

        // Runs after every EditText field has been assigned, since it writes into all four.
        loadSavedUserData();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the shared hint player whenever the fragment leaves the foreground; onStop
        // releases it again.
        HintPlayer.release();
    }


    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }


    /**
     * When there is no stored user or the stored mobile number is empty, only the mobile number
     * and national code are prefilled from the stored license body; otherwise all four fields come
     * from the saved UserData.
     */
    public void loadSavedUserData() {
        UserData userData = StorageHelper.getUserData(getActivity());
        if (userData == null || userData.getMobileNo().equals("")) {
            Body bodyMsg = StorageHelper.getLicenseBody(requireContext());
            edtMobileNumber.setText(bodyMsg.getTel());
            edtNationalId.setText(bodyMsg.getNationalid());

        } else {
            edtNationalId.setText(userData.getNationalCode());
            edtMobileNumber.setText(userData.getMobileNo());
            edtDoctorId.setText(userData.getDoctorId());
            edtDoctorNidSerial.setText(userData.getCardSerialNumber());
        }

    }

    /**
     * Shows the progress dialog, POSTs requestData as the form parameter "requestdata", and turns
     * the XML reply either into a saved UserData or into an error toast.
     */
    public void sendActivationRequest(String url, final String requestData) {

        progressDialog.setMessage("در حال دریافت اطلاعات پرستار از سرور ...");
        progressDialog.show();

        StringRequest postRequest =
                new StringRequest(
                        Request.Method.POST,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The reply can arrive after the fragment is detached, when
                                // getActivity() would be null, so it is dropped in that case.
                                if (!isAdded()) return;
                                progressDialog.cancel();

                                try {
                                    // The pattern has a backslash before each quote, so it matches
                                    // a reply whose quotes are escaped, e.g. a tag written as
                                    // <code id=\"0\">.
                                    String code = XmlUtils.getBetween(response, "<code id=\\\"0\\\">", "</code>");


                                    if (code == null || !code.equals("success")) {
                                        // Builds a readable message from the code element. For
                                        // example, <code id=\"1\">bad</code> yields id=\"1\">bad,
                                        // then id="1">bad after removing backslashes, id=1>bad
                                        // after removing quotes, and finally id=1 bad.
                                        String message = XmlUtils.getBetween(response, "<code ", "</code>");
                                        message = message.replaceAll("\\\\","").replaceAll("\"","").replaceAll(">"," ");
                                        StyleableToast.makeText(getActivity(), "خطا در فرایند" + "\r\n" + message, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();

                                    } else {

                                        // This inner catch takes any Throwable from extraction or
                                        // date handling, such as a missing BirthDate making
                                        // replace fail, and shows an invalid-data toast.
                                        try {
                                            String codeCertProfile = XmlUtils.getBetween(response, "<FaName>", "</FaName>");
                                            String codeCertProfileEn = XmlUtils.getBetween(response, "<EnName>", "</EnName>");

                                            String FaSurName = XmlUtils.getBetween(response, "<FaSurName>", "</FaSurName>");
                                            String EnSurName = XmlUtils.getBetween(response, "<EnSurName>", "</EnSurName>");
                                            String jobeId = XmlUtils.getBetween(response, "<JobId>", "</JobId>");
                                            String NationalCode = XmlUtils.getBetween(response, "<NationalCode>", "</NationalCode>");
                                            String BirthDateStr = XmlUtils.getBetween(response, "<BirthDate>", "</BirthDate>");
                                            // Removes the time part, e.g. "1370/05/12 00:00:00"
                                            // becomes "1370/05/12 " with a trailing space; the
                                            // untrimmed value is passed to reorderSlashParts.
                                            String birthDateValue = BirthDateStr.replace("00:00:00", "");
                                            String birthDateValueEn = DeviceUtils.reorderSlashParts(birthDateValue);

                                            // The Persian-form date uses the same value with the
                                            // time part removed.
                                            String birthDateFa = birthDateValue.trim();
                                            // If the first part is shorter than 4 characters, the
                                            // parts are written in reverse order, e.g.
                                            // "12/05/1370" splits into [12, 05, 1370] and becomes
                                            // "1370/05/12"; a value that already starts with a
                                            // 4-digit part is kept as it is.
                                            String[] birthDateNumber = birthDateFa.split("/");
                                            // Put the year first when the date does not start with it
                                            if ((birthDateNumber[0]).length() < 4) {
                                                StringBuffer sb = new StringBuffer();
                                                for (int i = (birthDateNumber.length - 1); i >= 0; i--) {
                                                    sb.append(birthDateNumber[i]);
                                                    if (i != 0) {
                                                        sb.append("/");
                                                    }
                                                }
                                                birthDateFa = sb.toString();

                                            }

                                            // Reads the same JobId tag as jobeId, and both values
                                            // are passed to the constructor.
                                            String jobId = XmlUtils.getBetween(response, "<JobId>", "</JobId>");

                                            // The constructor is positional, so the argument order
                                            // matters; the mobile number, card serial and
                                            // professional code come from the input fields, not
                                            // from the reply.
                                            UserData userData = new UserData("", "", codeCertProfile, codeCertProfileEn, FaSurName, EnSurName, NationalCode, birthDateFa, birthDateValueEn, jobId, "", "", "", "", "", edtMobileNumber.getText().toString(), edtDoctorNidSerial.getText().toString(), jobeId, edtDoctorId.getText().toString());
                                            // Saved before navigating, so loadSavedUserData can
                                            // prefill all four fields the next time this screen
                                            // opens.
                                            StorageHelper.saveUserData(userData, getActivity());
                                            openConfirmationFragment(userData);
                                        } catch (Throwable e) {
                                            StyleableToast.makeText(getActivity(), "داده نامعتبر", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Reached when message extraction or cleanup throws, e.g. when
                                    // no code element is present; the dialog is cancelled again
                                    // before showing a generic error.
                                    progressDialog.cancel();
                                    StyleableToast.makeText(getActivity(), "خطا در فرایند", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Also checks isAdded() so a late network error does not touch a
                                // detached fragment.
                                if (!isAdded()) return;
                                progressDialog.cancel();
                                StyleableToast.makeText(getActivity(), "خطا در فرایند بررسی مجوز" + "\r\n" + error.getMessage(), Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();
                            }
                        }
                ) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("requestdata", requestData);
                        return params;
                    }
                };

        RequestSingleton.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Fetches the issuer's profile list as JSON and, for each profile whose name matches, stores a
     * CertificateProfile and starts the activation POST.
     */
    public void requestCaProfile(String caName, Context context) throws UnsupportedEncodingException {

        // caName is URL-encoded as UTF-8; the only caller in this class passes "05".
        String url = "https://api.certservice.example/api/GetCAProfileInfo?caName=" + java.net.URLEncoder.encode(caName, "utf-8");



        progressDialog.setMessage("در حال دریافت اطلاعات مرکز صدور از سرور ...");
        progressDialog.show();
        StringRequest postRequest =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!isAdded()) return;

                                try {
                                    // Cancelled first, so the dialog is gone even when parsing
                                    // fails; sendActivationRequest shows it again for the second
                                    // request.
                                    progressDialog.cancel();


                                    Gson gson = new Gson();
                                    caProfileInfoList[0] = gson.fromJson(response, CaProfileInfoList.class);
                                    String certProfileName = "گواهی پرستار";
                                    // The loop does not stop at the first match, so each profile
                                    // with the exact name builds its own profile and sends its own
                                    // activation request.
                                    for (Profile profile : caProfileInfoList[0].profile) {
                                        if (profile.ProfileName.equals(certProfileName)) {
                                            String subjectDnConfig = profile.subjectDNConfig;
                                            // "05" here is the same issuer value used as caName in
                                            // onValidationSucceeded.
                                            certificateProfile = new CertificateProfile(subjectDnConfig, "05", profile.ProfileName, profile.price, profile.faceAuth, profile.approval, "", "", profile.InputType, profile.email, profile.ppc.getFunctioncode());
                                            StorageHelper.saveCertificateProfile(certificateProfile, getActivity());

                                            // Reads the three input fields at reply time, after
                                            // validation has passed.
                                            String xmlRequest = buildSignedRequestXml(edtNationalId.getText().toString(), edtDoctorId.getText().toString(), edtMobileNumber.getText().toString());
                                            sendActivationRequest("https://activation.certservice.example/api/activation/xmlrequest", xmlRequest);

                                        }
                                    }
                                    // Shows an error when no profile matched, since the field is
                                    // set only inside a match.
                                    if (certificateProfile == null)
                                        StyleableToast.makeText(getActivity(), "پروفایل گواهی  با احراز هویت یافت نشد!", Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();


                                } catch (Exception e) {
                                    // A parse failure ends here with no message to the user; the
                                    // dialog was already cancelled at the top of the try.
                                    e.getMessage();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network errors for this request only close the dialog and show
                                // no message.
                                progressDialog.cancel();

                            }
                        }
                );

        RequestSingleton.getInstance(context).addToRequestQueue(postRequest);

    }

    /**
     * Signs nationalCode + mobileNo + nursingCode in that order, which differs from the parameter
     * order, encoded as UTF-16LE, and wraps the signature, the inputs and the stored license
     * content in a request XML.
     */
    public String buildSignedRequestXml(String nationalCode, String nursingCode, String mobileNo) {
        DeviceUtils utils = new DeviceUtils();

        String customerCode = "CUSTOMER_CODE";
        String MessageForSign = nationalCode + mobileNo + nursingCode;

        // The license XML is read from the APP_LICENSE preferences file, defaulting to an empty
        // string when none is stored; only the text between the license tags is put in the
        // request.
        SharedPreferences pref = getActivity().getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE);
        String savedLicenseXml = pref.getString("APP_LICENSE", "");
        String licData = XmlUtils.getBetween(savedLicenseXml, "<license>", "</license>");

        String sign = utils.signSha1Rsa(MessageForSign.getBytes(StandardCharsets.UTF_16LE));
        String xmlRequest = "<request>" +
                "<application>" + "9" + "</application>\n" +
                "<action>getnurseinfo</action>\n" +
                "<customercode>" + customerCode + "</customercode>\n" +
                "<body>\n" +
                "<nationalcode>" + nationalCode + "</nationalcode>\n" +
                "<mobileno>" + mobileNo + "</mobileno>\n" +
                "<mccode>" + nursingCode + "</mccode>\n" +
                "<sign>" + sign + "</sign>\n" +
                "<license>" + licData + "</license>\n" +
                "</body>\n" +
                "</request>";
        return xmlRequest;
    }

    public void openConfirmationFragment(UserData userData) {
        // Reuses the arguments this fragment received so earlier steps' values carry forward, then
        // adds USER_DATA and CERTIFICATE_PROFILE_TAG to that same Bundle.
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment lorsavioConfirmationFragment = new LorsavioConfirmationFragment();

        args.putSerializable("USER_DATA", userData);
        args.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);

        lorsavioConfirmationFragment.setArguments(args);

        // Replaces this fragment in the shared container without adding the transaction to the
        // back stack.
        transaction.replace(R.id.issueCertPlaceholder, lorsavioConfirmationFragment);
        transaction.commit();
    }


    public void goToPreviousStep() {
        // Passes the received arguments back unchanged to the type selector, which may be null.
        Bundle args = getArguments();
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment previousCerTypeSelectorFragment = new SelectCertTypeFragment();
        previousCerTypeSelectorFragment.setArguments(args);
        transaction.replace(R.id.issueCertPlaceholder, previousCerTypeSelectorFragment);
        transaction.commit();

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Despite its name, true means focus has not been placed yet; only the first failing view
        // gets focus.
        boolean focusViewSet = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());


            // Input fields show the error inline; any other view type falls back to a toast.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {

                StyleableToast.makeText(getActivity(), message, Toast.LENGTH_LONG, R.style.myToast_Is_Error).show();

            }

            if (focusViewSet) {
                view.requestFocus();
                focusViewSet = false;
            }
        }


    }


    @Override
    public void onValidationSucceeded() {

        // The network check comes before any dialog or request is started, so nothing changes when
        // offline.
        if (!DeviceUtils.isNetworkAvailable(requireContext())) {

            StyleableToast.makeText(requireContext(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", Toast.LENGTH_LONG, R.style.myToast_Is_Information).show();
            return;
        }

        String caName = "05";
        try {
            // UTF-8 is always supported, so the UnsupportedEncodingException declared by
            // requestCaProfile is not expected here.
            requestCaProfile(caName, getActivity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the shared hint player if it is playing, otherwise starts it, and stores the new
     * choice; that choice sets the icon and the 2-second auto-play the next time the view is
     * created. Any exception, such as a view that is not an AppCompatImageView, is ignored.
     */
    public void playOrStopHint(View playHintView) {
        try {
            AppCompatImageView playIcon = (AppCompatImageView) playHintView;
            MediaPlayer mp = HintPlayer.getMediaPlayer();
            if (mp.isPlaying()) {
                HintPlayer.stopPlayback();
                playIcon.setImageResource(R.drawable.volume_off);
                AppPreferences.setAutoPlayHint(requireContext(), false);

            } else {

                // startHintPlayback is handed to HintPlayer as a callback; when it runs is up to
                // HintPlayer.
                HintPlayer.playHint(requireContext(), "m42.mpeg", NurseInfoFragment::startHintPlayback);
                playIcon.setImageResource(R.drawable.volume_high);
                AppPreferences.setAutoPlayHint(requireContext(), true);


            }
        } catch (Exception e) {
        }

    }

    /**
     * Ignores its argument and starts the player held by HintPlayer.
     */
    private static void startHintPlayback(MediaPlayer currentMediaPlayer) {
        MediaPlayer mp = HintPlayer.getMediaPlayer();
        mp.start();
    }
}
