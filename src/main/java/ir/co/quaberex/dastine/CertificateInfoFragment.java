/*
 * Runs one step of a certificate-issuing wizard: it collects a practitioner's profession, national
 * code, mobile number, medical council number and card serial, then turns them into a certificate
 * profile and confirmed person data. When the view is created, the form is pre-filled from stored
 * data and the profession list is loaded through a signed Retrofit call. A valid Next (or keyboard
 * Done) starts a Volley GET for the issuer's profile list. A profile whose name matches the chosen
 * profession is saved and triggers a signed person-info request, whose reply is stored and passed
 * to the confirmation fragment. The fields professionList, profession and certificateProfile carry
 * state between these asynchronous steps, and a hint sound can be toggled from the host activity's
 * button.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.Code;
import ir.co.quaberex.dastine.model.webservice.GetPersonInfoRequest;
import ir.co.quaberex.dastine.model.webservice.GetPersonTypesResponse;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoRequest;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoRequestBody;
import ir.co.quaberex.dastine.model.webservice.NewGetPersonInfoResponseBody;
import ir.co.quaberex.dastine.model.webservice.RItem;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import retrofit2.Call;
import retrofit2.Callback;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import snackbar.SnackbarHelper;

import xml.XmlUtils;

import taldabex.RequestSingleton;

import prirobex.CertificateProfile;
import prirobex.UserData;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CertificateInfoFragment extends Fragment {
    /**
     * Holds the whole parsed GetCAProfileInfo reply from the latest successful fetchCaProfile; its
     * profileType is copied into the certificate profile.
     */
    CaProfileInfoList caProfileInfo;

    /**
     * These Saripaar annotations declare the constraints, but the click and keyboard handlers
     * below also check emptiness and length by hand before anything is sent.
     */
    @NotEmpty(message = "فیلد اجباری می باشد")
    @Length(min = 10, max = 10, message = "سریال کارت ملی باید 10 رقم باشد")
    private EditText edtDoctorNidSerial;

    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtNationalId;

    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtPhoneNumber;

    @NotEmpty(message = "فیلد اجباری می باشد")
    private EditText edtDoctorId;

    /**
     * Used only for the CA profile download in fetchCaProfile; it is created once in onViewCreated
     * and shown again on every call.
     */
    ProgressDialog progressDialog;

    /**
     * Replaced by a new dialog on each showLoading call, so hideLoading only ever cancels the most
     * recent one; calling hideLoading before any showLoading would hit a null field.
     */
    private ProgressDialog loadingDialog;

    private Gson gson;
    private ActivationApi activationApi;
    private AutoCompleteTextView professionInput;
    private Button nextButton, previousButton;
    /**
     * Raw list of RItem entries, null until fetchProfessions succeeds; onProfessionClick treats
     * null as "not loaded yet" and fetches again, and getPersonInfoRequest casts each element to
     * RItem.
     */
    private List professionList;

    /**
     * Set from the profession field when Next or Done is pressed, and read later by getGuildTitle
     * while matching CA profiles, so it must be assigned before fetchCaProfile runs.
     */
    String profession;
    /**
     * Stays null until a CA profile name matches the profession; handleCaProfileResponse tests it
     * for the "not found" message, and openConfirmation forwards it.
     */
    CertificateProfile certificateProfile = null;

    /**
     * Exact, case-sensitive comparison of the typed profession text with an item title; otherTitle
     * comes from getText().toString() and so is never null.
     */
    private static boolean matchesTitle(String otherTitle, RItem profession) {
        return otherTitle.equals(profession.getTitle());
    }
    /**
     * Assumes showLoading has already created loadingDialog; both Retrofit callbacks call this
     * before touching the UI.
     */
    private void hideLoading(){
        loadingDialog.cancel();
    }

    /**
     * Builds the inner body of the person-info request: the typed identifiers, the license text
     * cut out between <license> tags from the APP_LICENSE preference, a signature over the
     * identifiers, and the id and reference type of the chosen profession.
     */
    private NewGetPersonInfoRequestBody getPersonInfoRequest(){
        DeviceUtils deviceUtils = new DeviceUtils();
        StorageHelper.getUserData(requireActivity());
        String nationalCode = edtNationalId.getText().toString();
        String phoneNumber = edtPhoneNumber.getText().toString();
        String doctorId = edtDoctorId.getText().toString();
        String licenseString = XmlUtils.getBetween(getActivity().getSharedPreferences("APP_LICENSE", Context.MODE_PRIVATE).getString("APP_LICENSE", ""),"<license>","</license>");
        String messageForSign = nationalCode + phoneNumber + doctorId;
        // The signed message is the plain concatenation encoded as UTF-16LE, two bytes per
        // character; for example "0012345678" + "09121234567" + "123" is 24 characters, giving 48
        // bytes to sign.
        String signValue = deviceUtils.signSha1Rsa(messageForSign.getBytes(StandardCharsets.UTF_16LE));
        String professionString = professionInput.getText().toString();
        String professionCode = null;
        String pprCode = null;
        // With duplicate titles the two branches can disagree: the stream keeps the first matching
        // item, while the loop below has no break and keeps the last.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Optional<RItem> professionOptional = professionList.stream()
                    .filter(profession -> matchesTitle(professionString, (RItem) profession))
                    .findFirst();
            if (professionOptional.isPresent()){
                professionCode=professionOptional.get().getId();
                pprCode=professionOptional.get().getReferenceTypeId();
            }
        } else {
            for ( int i = 0; i < professionList.size(); i++) {
                if (((RItem)professionList.get(i)).getTitle().equals(professionString)) {
                    professionCode = ((RItem)professionList.get(i)).getId();
                    pprCode = ((RItem)professionList.get(i)).getReferenceTypeId();
                }
            }
        }
        // If the typed text matches no loaded title (or the list is empty), professionCode and
        // pprCode are passed as null.
        NewGetPersonInfoRequestBody newGetPersonInfoRequestBody = new NewGetPersonInfoRequestBody(signValue ,licenseString,doctorId, nationalCode, professionCode,pprCode, phoneNumber);
        return newGetPersonInfoRequestBody;
    }

    /**
     * Sends the person-info request after a CA profile has been chosen; the order is show the
     * loading dialog, build and serialize the envelope, sign that exact JSON string, then enqueue.
     */
    private void requestPersonInfo(){
        showLoading("در حال دریافت اطلاعات از سرور...");
        gson = new GsonBuilder().disableHtmlEscaping().create();
        SignerProfile.Companion signerProfile = SignerProfile.Companion;
        String serviceActionCode = signerProfile.getSignerTypeCode();
        String userInfo = StorageHelper.getCustomerCode(requireContext());
        NewGetPersonInfoRequest getPersonInfoRequest = new NewGetPersonInfoRequest(serviceActionCode,"mohme_getpersoninfo",userInfo,getPersonInfoRequest());
        String requestJsonString = gson.toJson(getPersonInfoRequest);
        String hashedRequest = new DeviceUtils().signSha1Rsa(requestJsonString.getBytes(StandardCharsets.UTF_8));
        // Removes line breaks and tabs from the signature string so that it is passed on as one
        // unbroken value.
        hashedRequest = hashedRequest.replaceAll("\n", "")
                .replaceAll("\r", "")
                .replaceAll("\t", "");
        // The authorization value is the signer id number and the stored license joined by a
        // hyphen, for example "123" and "abc" give "123-abc".
        String authorization = signerProfile.getSignerIdNumber()+"-"+ StorageHelper.getLicense(requireContext());
        String finalHashedRequest = hashedRequest;
        activationApi.newGetPersonInfo(authorization, finalHashedRequest, getPersonInfoRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, retrofit2.Response result) {
                        // The reply can arrive after the fragment has been detached, when
                        // requireActivity would throw, so the callback stops here.
                        if (!isAdded()) return;
                        new StringBuilder().append("response in newGetPersonInfo: ").append(result.body());
                        hideLoading();
                        try {
                            if (result.isSuccessful()) {
                                // The raw body stream is read once as text and parsed by hand, so
                                // the envelope fields can be checked before the body is mapped.
                                String dataString = ((ResponseBody) result.body()).string();
                                JsonObject jsonObject = new Gson().fromJson(dataString,  JsonObject.class);
                                // These reads only check that the fields exist: a missing key
                                // gives null, the call throws, and the catch below shows the
                                // invalid-data message.
                                jsonObject.get("application").getAsString();
                                jsonObject.get("customercode").getAsString();
                                jsonObject.get("action").getAsString();
                                Code code = new Gson().fromJson(jsonObject.get("code"), Code.class);
                                NewGetPersonInfoResponseBody newGetPersonInfoResponseBody = null;
                                // The body is mapped only when it is a real JSON object; a
                                // missing, null or non-object body leads to the error branch,
                                // which shows the server's code message.
                                if (jsonObject.has("body") && !jsonObject.get("body").isJsonNull() && jsonObject.get("body").isJsonObject()){
                                    newGetPersonInfoResponseBody = new Gson().fromJson(jsonObject.get("body"), NewGetPersonInfoResponseBody.class);
                                }
                                if (newGetPersonInfoResponseBody != null) {
                                    String fName = newGetPersonInfoResponseBody.getInfo().getName();
                                    String eName = newGetPersonInfoResponseBody.getInfo().getEnName();
                                    String fFamily = newGetPersonInfoResponseBody.getInfo().getFamily();
                                    String eFamily = newGetPersonInfoResponseBody.getInfo().getEnFamily();
                                    String medCode = newGetPersonInfoResponseBody.getInfo().getMcCode();
                                    String nationalCode = newGetPersonInfoResponseBody.getInfo().getNationalCode();
                                    // Merges the names, medical council code and national code
                                    // from the server with the mobile number, card serial and
                                    // doctor id as typed; the other positional fields are empty
                                    // strings.
                                    UserData userData = new UserData("","",fName,eName,fFamily,eFamily,nationalCode,"","","","","","","","",edtPhoneNumber.getText().toString(),edtDoctorNidSerial.getText().toString(),medCode,edtDoctorId.getText().toString());
                                    StorageHelper.saveUserData(userData, requireActivity());
                                    openConfirmation(userData);
                                }
                                else {
                                    SnackbarHelper.show(requireActivity(), "خطا در فرایند\r\n"+code.getMessage(),((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                                }
                            } else {
                                SnackbarHelper.show(requireActivity(), "خطا در فرایند",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                            }
                        } catch (Exception exception) {
                            hideLoading();
                            SnackbarHelper.show(requireActivity(), "داده نامعتبر", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        hideLoading();
                    }
                });
    }

    /**
     * Loads the profession list on a tap only when no earlier load has succeeded, and only when a
     * network is available; exceptions from the load are ignored.
     */
    private void onProfessionClick(View view) {
        if (DeviceUtils.isNetworkAvailable(requireContext())) {
            try {
                if (professionList == null)
                    fetchProfessions();
            } catch (Exception exception) {
            }
        } else {
            SnackbarHelper.show(requireActivity(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
        }
    }

    private void onBackClick(View view) {
        // Disabling the button briefly keeps a double tap from sending two back presses.
        DeviceUtils.disableViewFor500ms(view);
        requireActivity().onBackPressed();
    }

    /**
     * Checks the inputs in a fixed order and shows only the first failure: profession chosen,
     * national code exactly 10 characters, mobile exactly 11, doctor id non-empty, card serial
     * exactly 10 (all trimmed). On success it fetches CA profiles for code "05"; for example a
     * mobile of "09121234567" passes the 11-character test.
     */
    private void onNextClick(View view) {
        try {
            DeviceUtils.disableViewFor500ms(view);
            profession = professionInput.getText().toString();
            // The field still showing its placeholder prompt text counts as no profession
            // selected.
            if (profession != null && !profession.equals("حرفه مورد نظر را انتخاب کنید.")) {
                if (!edtNationalId.getText().toString().trim().equals("") && edtNationalId.getText().toString().trim().length() == 10) {
                    if (!edtPhoneNumber.getText().toString().trim().equals("") && edtPhoneNumber.getText().toString().trim().length() == 11) {
                        if (!edtDoctorId.getText().toString().trim().equals("")) {
                            if (!edtDoctorNidSerial.getText().toString().trim().equals("") && edtDoctorNidSerial.getText().toString().trim().length() == 10) {
                                fetchCaProfile("05", requireActivity());
                            }
                            else {
                                SnackbarHelper.show(requireActivity(), "لطفا سریال شناسنامه را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                            }
                        }
                        else {
                            SnackbarHelper.show(requireActivity(), "لطفا شماره نظام پزشکی را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        }
                    } else {
                        SnackbarHelper.show(requireActivity(), "لطفا شماره همراه را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    }
                } else {
                    SnackbarHelper.show(requireActivity(), "لطفا شماره ملی را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                }
            }
            else {
                SnackbarHelper.show(requireActivity(), "لطفا حرفه مورد نظر را انتخاب کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback's own player argument is not used; playback starts on the player held by
     * HintPlayer.
     */
    private static void onHintPrepared(MediaPlayer mp) {
        MediaPlayer mediaPlayer = HintPlayer.getMediaPlayer();
        mediaPlayer.start();
    }

    /**
     * Each call creates a new blocking, non-cancelable indeterminate dialog with a 30% background
     * dim; the window check guards the dim setting.
     */
    private void showLoading(String message) {
        loadingDialog = new ProgressDialog(requireActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(true);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setDimAmount(0.3f);
        }
        loadingDialog.show();
    }

    /**
     * Maps the three supported profession titles to the CA profile names they must match; any
     * other profession gives "", which matches only a profile with an empty name.
     */
    private String getGuildTitle() {
        String title="";
        if(profession.equals("پزشک")) {
            title="گواهی پزشک با احراز هویت";
        }
        else if(profession.equals("ماما")) {
            title="گواهی ماما با احراز هویت";
        }
        else if(profession.equals("پرستار")) {
            title="گواهی پرستار با احراز هویت";
        }
        return title;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_person_info, container, false);
        FontHelper.init(
                FontHelper
                        .builder()
                        .addInterceptor(new CalligraphyInterceptor(
                                new CalligraphyConfig.Builder()
                                        .setDefaultFontPath("fonts/desired_font.ttf")
                                        .setFontAttrId(AttrIds.fontPath)
                                        .build()
                        )).build()
        );
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HintPlayer.release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        professionInput = view.findViewById(IdRes.drp_Profession_List);
        nextButton = view.findViewById(IdRes.btn_next_page);
        previousButton = view.findViewById(IdRes.btn_previous_page);
        edtDoctorId = view.findViewById(IdRes.edt_doctorId);
        edtDoctorNidSerial = view.findViewById(IdRes.edt_doctorNidSerial);
        edtNationalId = view.findViewById(IdRes.edt_national_code);
        edtPhoneNumber = view.findViewById(IdRes.edt_phone_number);
        progressDialog = new ProgressDialog(requireActivity());
        activationApi = RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class);
        // The hint button belongs to the host activity's layout, not this fragment's view, so it
        // is looked up through requireActivity.
        AppCompatImageView playHintButton = requireActivity().findViewById(IdRes.ivPlayHint);
        if (!AppPreferences.getAutoPlayHint(requireContext()))
            playHintButton.setImageResource(DrawableRes.volume_off);

        playHintButton.setOnClickListener(this::playOrStopHint);
        // After two seconds, if this step is still attached and resumed and auto-play is on, a
        // simulated click starts the hint through playOrStopHint.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(nextButton.isAttachedToWindow() && isResumed()) {
                    if (AppPreferences.getAutoPlayHint(requireContext()))
                        requireActivity().findViewById(IdRes.ivPlayHint).performClick();
                }
            }
        }, 2000);
        previousButton.setOnClickListener(this::onBackClick);
        professionInput.setOnClickListener(this::onProfessionClick);
        nextButton.setOnClickListener(this::onNextClick);
        // The keyboard Done action on the last field runs the same checks as Next, but with
        // minimum lengths instead of exact ones. For example, a 12-character mobile number passes
        // here but fails on Next.
        edtDoctorNidSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    try {
                        DeviceUtils.disableViewFor500ms(textView);
                        profession = professionInput.getText().toString();
                        if (profession != null && !profession.equals("حرفه مورد نظر را انتخاب کنید.")) {
                            if (!edtNationalId.getText().toString().trim().equals("") && edtNationalId.getText().toString().trim().length() >= 10) {
                                if (!edtPhoneNumber.getText().toString().trim().equals("") && edtPhoneNumber.getText().toString().trim().length() >= 11) {
                                    if (!edtDoctorId.getText().toString().trim().equals("")) {
                                        if (!edtDoctorNidSerial.getText().toString().trim().equals("") && edtDoctorNidSerial.getText().toString().trim().length() >= 10) {
                                            fetchCaProfile("05", requireActivity());
                                        }
                                        else {
                                            SnackbarHelper.show(requireActivity(), "لطفا سریال شناسنامه را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                                        }
                                    }
                                    else {
                                        SnackbarHelper.show(requireActivity(), "لطفا شماره نظام پزشکی را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                                    }
                                } else {
                                    SnackbarHelper.show(requireActivity(), "لطفا شماره همراه را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                                }
                            } else {
                                SnackbarHelper.show(requireActivity(), "لطفا شماره ملی را به درستی وارد کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                            }
                        }
                        else {
                            SnackbarHelper.show(requireActivity(), "لطفا حرفه مورد نظر را انتخاب کنید.",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes Done, so the keyboard does not apply its default
                    // action; other actions return false and keep default handling.
                    return true;
                }
                return false;
            }
        });
        // Both calls share one try, so an exception in fillForm also skips the profession
        // download; the user can still retry it by tapping the profession field.
        try {
            fillForm();
            fetchProfessions();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Prefers previously saved user data for all four fields; without it, only mobile and national
     * code are filled from the stored license body.
     */
    public void fillForm() {
        UserData userData = StorageHelper.getUserData(requireActivity());
        if (userData != null) {
            Body body = StorageHelper.getLicenseBody(requireContext());
            edtDoctorId.setText(userData.getDoctorId());
            edtDoctorNidSerial.setText(userData.getCardSerialNumber());
            edtNationalId.setText(userData.getNationalCode());
            edtPhoneNumber.setText(userData.getMobileNo());
        }
        else {
            Body body = StorageHelper.getLicenseBody(requireContext());
            edtPhoneNumber.setText(body.getTel());
            edtNationalId.setText(body.getNationalid());
        }
    }

    /**
     * Downloads the issuer's profile list for the given filter, which is URL-encoded into the
     * query string; the context is used only to reach the shared Volley request queue.
     */
    public void fetchCaProfile(String filter, Context context) throws UnsupportedEncodingException {
        String url = "https://api.issuer.example/api/GetCAProfileInfo?caName=" + URLEncoder.encode(filter, "utf-8");
        progressDialog.setMessage("در حال دریافت اطلاعات مرکز صدور از سرور ...") ;
        progressDialog.show();
        // method 0 is a GET request
        StringRequest getCaProfileRequest = new StringRequest(0, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (!isAdded()) return;
                handleCaProfileResponse((String) response);
            }
            // Closes the progress dialog, then, if IsSuccess is true, checks every profile. Each
            // profile whose name equals the guild title is stored and triggers its own
            // requestPersonInfo, so two matching names send two requests.
            public void handleCaProfileResponse(String response) {
                try {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("IsSuccess")){
                        Gson gson = new Gson();
                        caProfileInfo = (CaProfileInfoList) gson.fromJson(response, CaProfileInfoList.class);
                        for (Profile profile : caProfileInfo.profile) {
                            String profileName = profile.ProfileName;
                           if (profileName.equals(getGuildTitle())) {
                                new StringBuilder().append("profileName.equals(profession): ").append(profileName.equals(getGuildTitle()));
                                String subjectDNConfig = profile.subjectDNConfig;
                                certificateProfile = new CertificateProfile(subjectDNConfig, "05", profile.ProfileName, profile.price, profile.faceAuth, profile.approval, "", caProfileInfo.profileType, profile.InputType, profile.email, profile.ppc.getFunctioncode());
                                StorageHelper.saveCertificateProfile(certificateProfile, requireActivity());
                                requestPersonInfo();
                            }
                        }
                    }
                    // certificateProfile is never reset, so a match from an earlier call also
                    // suppresses this "not found" message.
                    if (certificateProfile==null)
                        SnackbarHelper.show(requireActivity(), "پروفایل گواهی با احراز هویت یافت نشد!",((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);

                } catch (Exception e) {
                    // Parse errors are swallowed after the dialog has been closed, so a malformed
                    // reply shows nothing.
                    e.getMessage();
                }
            }

        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.cancel();
                    }
                });

        RequestSingleton.getInstance(context).addToRequestQueue(getCaProfileRequest);

    }
    /**
     * Titles are returned in list order, so adapter position i corresponds to professionList item
     * i.
     */
    String[] toTitleArray(List professionList){
        String[] professionTitles = new String[professionList.size()];
        for (int i = 0; i < professionList.size(); i++) {
            professionTitles[i] = ((RItem)professionList.get(i)).getTitle();
        }
        return professionTitles;
    }


    /**
     * Uses the same signed-envelope scheme as requestPersonInfo, but with the person-types action
     * and a null body; on success it fills professionList and the dropdown.
     */
    void fetchProfessions() {
        showLoading("در حال دریافت اطلاعات ...");
        gson = new GsonBuilder().disableHtmlEscaping().create();
        SignerProfile.Companion signerProfile = SignerProfile.Companion;
        String serviceActionCode = signerProfile.getSignerTypeCode();
        String userInfo = StorageHelper.getCustomerCode(requireContext());
        GetPersonInfoRequest getPersonInfoRequest = new GetPersonInfoRequest(serviceActionCode,"mohme_getpersontypes",userInfo, null);
        String requestJsonString = gson.toJson(getPersonInfoRequest);
        String hashedRequest = new DeviceUtils().signSha1Rsa(requestJsonString.getBytes(StandardCharsets.UTF_8));
        hashedRequest = hashedRequest.replaceAll("\n", "")
                .replaceAll("\r", "")
                .replaceAll("\t", "");
        String authorization = signerProfile.getSignerIdNumber()+"-"+ StorageHelper.getLicense(requireContext());
        String finalHashedRequest = hashedRequest;
        activationApi.getPersonTypes(authorization, finalHashedRequest,getPersonInfoRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, retrofit2.Response response) {
                        if (!isAdded()) return;
                        try {
                            hideLoading();
                            if (response != null && response.isSuccessful()) {
                                GetPersonTypesResponse getPersonTypesResponse = (GetPersonTypesResponse) response.body();
                                // Code id 0 means success; any other id shows the server's message
                                // and leaves professionList unchanged.
                                if (getPersonTypesResponse.getCode().getId() == 0) {
                                    // A fresh list replaces any earlier one, and items titled with
                                    // the excluded label are left out of the choices.
                                    professionList = new ArrayList();
                                    for (RItem pro : getPersonTypesResponse.getBody().getR()){
                                        if (!pro.getTitle().equals("سایر")){
                                            professionList.add(pro);
                                        }
                                    }
                                    ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.list_1line_item, toTitleArray(professionList));
                                    professionInput.setAdapter(arrayAdapter);
                                    arrayAdapter.notifyDataSetChanged();

                                }
                                else {
                                    SnackbarHelper.show(requireActivity(),getPersonTypesResponse.getCode().getMessage() ,((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                                }
                            } else {
                                SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                            }
                        } catch (Exception exception) {
                            hideLoading();
                            exception.printStackTrace();
                            SnackbarHelper.show(requireActivity(), "خطا در فرایند بررسی مجوز", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        hideLoading();
                    }
                });
    }
    /**
     * Adds the user data and certificate profile to this fragment's own argument bundle (or a new
     * one) and hands it to the confirmation step, replacing this fragment in the wizard container
     * without a back-stack entry.
     */
    public void openConfirmation(UserData userData) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new LorsavioConfirmationFragment();
        bundle.putSerializable("USER_DATA", userData);
        bundle.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);
        fragment.setArguments(bundle);
        ft.replace(IdRes.issueCertPlaceholder, fragment);
        ft.commit();
    }
    /**
     * Toggles the hint: if it is playing, it stops and turns auto-play off; otherwise it starts
     * playback and turns auto-play on. The icon and stored preference always follow the new state,
     * and any exception is ignored.
     */
    public void playOrStopHint(View playHintButton) {
        try {
            AppCompatImageView playHintImageView = (AppCompatImageView) playHintButton;
            if (HintPlayer.getMediaPlayer().isPlaying()) {
                HintPlayer.stopPlayback();
                playHintImageView.setImageResource(DrawableRes.volume_off);
                AppPreferences.setAutoPlayHint(requireContext(), false);
            }
            else {
                // Playback starts only once the file is prepared, through onHintPrepared.
                HintPlayer.playHint(requireContext(), "m42.mpeg", mp -> onHintPrepared(mp));
                playHintImageView.setImageResource(DrawableRes.volume_high);
                AppPreferences.setAutoPlayHint(requireContext(), true);
            }
        } catch (Exception exception){}
    }
}
