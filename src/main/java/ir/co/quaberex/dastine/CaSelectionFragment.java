/*
 * Runs the step of a certificate-issuing wizard where the user picks an issuing CA and a product
 * profile. Both lists come from HTTP GET requests queued through Volley and parsed with Gson into
 * one-element arrays that the click and response handlers share. Any change to the CA field clears
 * the profile field and fetches that CA's profiles. Picking a profile builds a CertificateProfile.
 * The next button checks the token applet, stores that profile in SharedPreferences as serialized
 * and encoded bytes, and replaces the wizard container with UserDataFragment. A previously saved
 * profile is restored when the view is created and reapplied as the lists arrive. An audio hint
 * can play through HintPlayer, starting automatically after two seconds when the saved preference
 * allows it.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.CaListResult;
import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import taldabex.RequestSingleton;

import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.KeyOneClient;
import prirobex.UserData;

/**
 * Fragment for the CA and profile step; it reads and writes the saved profile through the
 * SharedPreferences file and key named by certificateProfileTag.
 */
public class CaSelectionFragment extends Fragment {

    /**
     * Slot 0 of each array holds the most recently parsed response and stays null until the first
     * successful response; the click, item and response handlers all read it.
     */
    CaListResult[] caListResults = new CaListResult[1];
    CaProfileInfoList[] profileInfoLists = new CaProfileInfoList[1];

    /**
     * Used both as the SharedPreferences file name and as the key inside it, by loadSavedProfile
     * and by saveProfile.
     */
    public static String certificateProfileTag = "CERTIFICATE_PROFILE_TAG";
    SharedPreferences.Editor prefsEditor;

    private String customerCode;

    private AutoCompleteTextView caListView;
    private AutoCompleteTextView profileListView;
    private TextView priceView;
    private TextView descriptionView;
    private Button previousButton;
    private Button nextButton;

    private KeyOneClient tokenManager;

    /**
     * Set when the CA list and the profile list each come back with exactly one entry; when both
     * are true the profile response submits the step by itself. Neither flag is cleared once set.
     */
    private boolean caAutoSelected = false;
    private boolean profileAutoSelected = false;

    /**
     * The current choice, taken from preferences at view creation, from a profile list tap, or
     * from a single-entry profile response; it is null until one of these succeeds.
     */
    CertificateProfile selectedProfile = null;

    private ProgressDialog progressDialog;
    /**
     * Lets the first CA text change skip clearing the profile field, so the first CA value set
     * when the list loads does not wipe a profile shown for it.
     */
    private boolean firstLoad = true;
    private Handler handler;
    private Runnable hintRunnable;


    /**
     * Replaces the wizard container with UserDataFragment and passes selectedProfile in its
     * arguments under "CERTIFICATE_PROFILE". The transaction is not added to the back stack.
     */
    private void openFragmentWithProfile(){
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment =  new UserDataFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("CERTIFICATE_PROFILE", this.selectedProfile);
        fragment.setArguments(bundle);
        transaction.replace(R.id.issueCertPlaceholder,fragment);
        transaction.commit();
    }

    /**
     * Writes the profile with Java object serialization and returns the bytes, or null when
     * writing throws an IOException.
     */
    private byte[] serializeProfile(CertificateProfile profile){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream( byteArrayOutputStream);
            objectOutputStream.writeObject(profile);
            // The flush pushes the object stream's buffered data into the byte array; without it
            // toByteArray could return a truncated stream.
            objectOutputStream.flush();
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
        finally {
            try{
                // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray
                // still returns the written bytes after this.
                byteArrayOutputStream.close();
            }catch (IOException ignored){

            }
        }

        byte[] data = byteArrayOutputStream.toByteArray();
        return data;
    }

    /**
     * Returns the ProfileName of each entry, in list order, so that an adapter position maps
     * straight back to the same index in the profile list. Each element is cast to Profile, and
     * any other type throws ClassCastException.
     */
    private String[] getProfileNames(List profiles){
        String[] profileNames = new String[profiles.size()];
        int idx=0;
        for (Object profileObj:profiles) {
            Profile profile = (Profile)profileObj;
            profileNames[idx] = profile.ProfileName;
            idx++;
        }

        return profileNames;
    }

    /**
     * The callback argument is not used; playback starts on the instance that
     * HintPlayer.getMediaPlayer() returns.
     */
    private static void startHintPlayer(MediaPlayer mp){
        MediaPlayer mediaPlayer = HintPlayer.getMediaPlayer();
        mediaPlayer.start();
    }

    /**
     * Looks up the entry in a freshly fetched profile list whose ProfileName equals the saved
     * profile's name, and rebuilds the profile from that entry with the CA name now in the CA
     * field. For example, if a profile named A was saved and the list holds A and B, the result is
     * built from A's entry; if the list holds only B, the result is null. Any exception, such as a
     * null selectedProfile or a null list, also gives null.
     */
    private CertificateProfile buildCertificateProfile(CertificateProfile selectedProfile,CaProfileInfoList profileData, String profileType){
        CertificateProfile mProfile = null;

        try{
            for (Profile profile : profileData.profile) {
                if(profile.ProfileName.equals(selectedProfile.getProfileName())){
                    // subjectDNConfig fills the first constructor slot here, the same argument
                    // order the list tap handler uses.
                    mProfile = new CertificateProfile(
                            profile.subjectDNConfig,
                            caListView.getText().toString(),
                            profile.ProfileName,
                            profile.price,
                            profile.faceAuth,
                            profile.approval,
                            profile.description,
                            profileType,
                            profile.InputType,
                            profile.email,
                            profile.ppc == null ? null : profile.ppc.getFunctioncode());
                    return mProfile;
                }
            }
        }catch (Exception exception){
            return null;
        }

        return null;
    }

    /**
     * Clears the profile field, the price and the description, and gives the profile field an
     * empty adapter. This runs before the profiles of a newly chosen CA are requested, so nothing
     * from the previous CA stays selectable.
     */
    private void resetSelectionOnCaChange(){

        if (!firstLoad) {

            profileListView.setText("پروفایل مورد نظر را انتخاب کنید.", false);
            priceView.setText("0");
            descriptionView.setText("");
            String[] profileNames = new String[]{};
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.list_1line_item, profileNames);
            profileListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            // Only the very first call lands here, and it only lowers the flag.
            firstLoad = false;
        }
    }

    /**
     * Reverses saveProfile: it reads the stored string, decodes it to bytes with CryptoUtils and
     * deserializes a CertificateProfile. Any failure gives null, including a missing entry, bytes
     * that fail to decode and a class mismatch. As a side effect it leaves prefsEditor pointing at
     * a new editor.
     */
    private CertificateProfile loadSavedProfile(){
        try {
            SharedPreferences profilePelfs = getActivity().getSharedPreferences(certificateProfileTag, Context.MODE_PRIVATE);
            prefsEditor = profilePelfs.edit();
            String savedProfileStr = profilePelfs.getString(certificateProfileTag, null);
            byte[] rawData = CryptoUtils.decode(savedProfileStr);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawData);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (CertificateProfile) objectInputStream.readObject();
        }catch (Exception exception){
            return null;
        }
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog on each call and overwrites the stored
     * reference, so hideProgress can only close the latest one. The window dim is set only when
     * the dialog has a window.
     */
    private void showProgress(String message){
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false); // set cancelable to false
        progressDialog.setMessage(message); // set message
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) progressDialog.getWindow().setDimAmount(0.3f);

        progressDialog.show(); // show progress dialog
    }

    private UserData loadUserData(){
        return StorageHelper.getUserData(getActivity());
    }

    /**
     * Returns true only when all ten personal fields are non-empty strings. The card serial number
     * is required only when the selected profile's faceAuth is the string "true". For example,
     * faceAuth "false" with an empty card serial still passes. It reads selectedProfile, so that
     * field must be non-null when this is called.
     */
    private boolean isUserDataComplete(UserData params){
        return !params.getNationalCode().equals("") &&
                !params.getPostalCode().equals("") &&
                !params.getFaFirstName().equals("") &&
                !params.getFaLastName().equals("") &&
                !params.getIsMan().equals("") &&
                !params.getMobileNo().equals("") &&
                !params.getEnBirthDate().equals("") &&
                !params.getFaBirthDate().equals("") &&
                !params.getLaFirstName().equals("") &&
                !params.getLaLastName().equals("") &&
                !(selectedProfile.getFaceAuth().equals("true") && params.getCardSerialNumber().equals(""));
    }


    /**
     * Cancels whichever dialog showProgress created most recently.
     */
    private void hideProgress(){
        progressDialog.cancel();
    }

    /**
     * Serializes the profile, turns the bytes into a string with CryptoUtils.encode and stores it
     * under certificateProfileTag. commit writes synchronously, so the value is on disk before the
     * following navigation.
     */
    private void saveProfile(CertificateProfile profile){
        SharedPreferences profilePelfs = getActivity().getSharedPreferences(certificateProfileTag, Context.MODE_PRIVATE);
        prefsEditor = profilePelfs.edit();
        byte[] serializedData = serializeProfile(profile);
        String rawObj = CryptoUtils.encode(serializedData);
        prefsEditor.putString(certificateProfileTag,rawObj);
        prefsEditor.commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The signer id becomes the customercode query parameter of every request made here, so it
        // is read once before any view exists.
        customerCode = SignerProfile.Companion.getSignerIdNumber();

        // The token client is kept for the applet readiness check made when the step is submitted.
        tokenManager = new KeyOneClient(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_ca, container, false);


        // Installs the font configuration before the views are looked up.
        FontHelper.install(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        // Initialize the UI components
        priceView = (TextView) view.findViewById(R.id.lblPrice);
        descriptionView = (TextView) view.findViewById(R.id.lblDescription);

        caListView = (AutoCompleteTextView) view.findViewById(R.id.drpCaList);
        // afterTextChanged fires for typed input and also for programmatic setText calls,
        // including those with filtering turned off. So every CA change, such as the one set when
        // the list loads, clears the profile field and requests profiles for the new text.
        caListView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    resetSelectionOnCaChange();
                    loadCaProfiles(caListView.getText().toString(), getActivity());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        caListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the user only gets a snackbar, and no request is
                // made.
                if(DeviceUtils.isNetworkAvailable(getContext())){
                    // The CA list is fetched again only when nothing has loaded yet, the list is
                    // empty, or its first entry is null.
                    if ((caListResults[0] == null) || (caListResults[0].cAList.length == 0) || (caListResults[0].cAList[0] == null)){
                        fetchCaList(getActivity());
                    }
                }else{
                    SnackbarHelper.show(requireActivity(),
                            "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", ((IssueCertificateWizardActivity)requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                }
            }
        });


        profileListView = (AutoCompleteTextView) view.findViewById(R.id.drpProfileList);
        // The tap position indexes profileInfoLists[0].profile directly. This holds because the
        // adapter was built from getProfileNames over that same list in the same order.
        profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (profileInfoLists[0] != null) {
                    if ((profileInfoLists[0].profile != null) && (profileInfoLists[0].profile.get(position) != null)) {
                        // An entry without subjectDNConfig is ignored, so the price, the
                        // description and selectedProfile keep their earlier values.
                        if (profileInfoLists[0].profile.get(position).subjectDNConfig != null) {
                            String profileName = profileInfoLists[0].profile.get(position).subjectDNConfig;
                            priceView.setText(profileInfoLists[0].profile.get(position).price);
                            descriptionView.setText(profileInfoLists[0].profile.get(position).description);
                            // The profile name stored here is the text now in the profile field,
                            // which the tapped item has just filled in; subjectDNConfig goes into
                            // the first slot.
                            selectedProfile = new CertificateProfile(
                                    profileName,
                                    caListView.getText().toString(),
                                    profileListView.getText().toString(),
                                    profileInfoLists[0].profile.get(position).price,
                                    profileInfoLists[0].profile.get(position).faceAuth,
                                    profileInfoLists[0].profile.get(position).approval,
                                    profileInfoLists[0].profile.get(position).description,
                                    profileInfoLists[0].profileType,
                                    profileInfoLists[0].profile.get(position).InputType,
                                    profileInfoLists[0].profile.get(position).email,
                                    profileInfoLists[0].profile.get(position).ppc == null ? null : profileInfoLists[0].profile.get(position).ppc.getFunctioncode());
                        }
                    }
                }
            }
        });


        // Each tap on the profile field asks for that CA's profiles again, as long as the network
        // is available.
        profileListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(DeviceUtils.isNetworkAvailable(getContext())) {
                        loadCaProfiles(caListView.getText().toString(), getActivity());
                    }else{
                        SnackbarHelper.show(requireActivity(),
                                "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",((IssueCertificateWizardActivity)requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        previousButton =  (Button) view.findViewById(R.id.btn_caPrevious);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button briefly keeps a double tap from running the action twice.
                DeviceUtils.disableViewFor500ms(v);
                goBack();
            }
        });

        nextButton =  (Button) view.findViewById(R.id.btn_caNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                submitSelection();
            }
        });

        // The saved profile must be restored before the CA list request goes out, because the list
        // response uses it to reselect the saved CA.
        selectedProfile = loadSavedProfile();
        loadCaList();
        // The hint icon belongs to the activity's layout rather than this fragment's, so it is
        // found through requireActivity(). It shows the muted image whenever autoplay is off.
        AppCompatImageView ivPlayHint = requireActivity().findViewById(R.id.ivPlayHint);
        if (!AppPreferences.getAutoPlayHint(getContext())) ivPlayHint.setImageResource(R.drawable.volume_off);
        requireActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);
        // After two seconds the runnable simulates a tap on the hint icon, which runs
        // playOrStopHint. It does this only if the next button is still attached to a window and
        // autoplay is enabled.
        handler = new Handler(Looper.getMainLooper());
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (nextButton.isAttachedToWindow() && AppPreferences.getAutoPlayHint(getContext())) {
                    requireActivity().findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };
        // Schedule the Runnable to run after a 2-second delay
        handler.postDelayed(hintRunnable, 2000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable keeps the delayed hint from starting after the fragment
        // has paused.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        HintPlayer.release();
    }

    public void goBack(){
        getActivity().onBackPressed();
    }

    public void submitSelection(){

        // The step is blocked while no profile object exists or either field still shows its
        // prompt text. The profile prompt is the same text that resetSelectionOnCaChange writes.
        if ((selectedProfile == null) || (caListView.getText().toString().equals("مرکز صدور مورد نظر را انتخاب کنید.")) || (profileListView.getText().toString().equals("پروفایل مورد نظر را انتخاب کنید."))){
            SnackbarHelper.show(requireActivity(),
                    "مشخصات مرکز صدور گواهی و محصول را تعیین نمایید!", ((IssueCertificateWizardActivity)requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }else {

            // A token whose applet is not ready stops the step before anything is saved.
            if (!tokenManager.isAppletReady()) {
                SnackbarHelper.show(requireActivity(),
                        "قبل از صدور گواهی باید توکن را بازنشانی کنید!",((IssueCertificateWizardActivity)requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                return;
            }
            // The profile is persisted before navigating, so loadSavedProfile can restore it if
            // the user comes back to this step.
            saveProfile(selectedProfile);
            openFragmentWithProfile();
        }
    }

    /**
     * Requests the CA list and fills the CA field's adapter. The progress dialog is shown after
     * the request is queued and is hidden by either callback.
     */
    public void loadCaList(){

        String qry = "/api/GetCAList?customercode="+customerCode;
        String tmpUrl = "https://api.certservice.example" + qry;
        StringRequest request = new StringRequest(Request.Method.GET, tmpUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Responses that arrive after the fragment has been detached are dropped,
                        // because the handler needs an attached activity.
                        if (!isAdded()) return;
                        try {
                            hideProgress();
                            Gson gson = new Gson();
                            caListResults[0] = gson.fromJson(response, CaListResult.class);

                            ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                                    R.layout.list_1line_item, caListResults[0].cAList);
                            caListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            // With exactly one CA, for example a list of ["X"], the field is set
                            // to X and caAutoSelected is raised. The text watcher then requests
                            // X's profiles.
                            if (caListResults[0].cAList.length == 1){
                                caListView.setText(caListView.getAdapter().getItem(0).toString(),false);
                                caAutoSelected = true;
                            }

                            // A restored profile whose CA is in the new list overrides the
                            // single-entry choice, and its CA is written to the field, which again
                            // triggers a profile request.
                            if (selectedProfile != null) {
                                if (Arrays.asList(caListResults[0].cAList).contains(selectedProfile.getCaName())){
                                    caListView.setText(selectedProfile.getCaName(),false);
                                }
                            }

                        } catch (Exception e) {
                            // Parse and UI exceptions are swallowed here, so a malformed response
                            // leaves the CA field without an adapter.
                            e.getMessage();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                    }
                }
        );

        RequestSingleton.getInstance(getActivity()).addToRequestQueue(request);

        showProgress("در حال دریافت اطلاعات ...");

    }

    /**
     * Requests the profiles of the named CA, with the name URL-encoded as UTF-8. It refills the
     * profile adapter and then reconciles the restored or current selection against the new list.
     */
    public void loadCaProfiles(String caName, Context context) throws UnsupportedEncodingException {
        String encodedCaName = URLEncoder.encode(caName, "utf-8");
        String tmpUrl = "https://api.certservice.example/api/GetCAProfileInfo?caName="+encodedCaName+"&customercode="+customerCode;
        StringRequest request = new StringRequest(Request.Method.GET, tmpUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        try {
                            Gson gson = new Gson();
                            profileInfoLists[0] = gson.fromJson(response,CaProfileInfoList.class);
                            ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                                    R.layout.list_1line_item, getProfileNames(profileInfoLists[0].profile));
                            profileListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();


                            // With a single profile, that profile is selected without any tap,
                            // using the same fields the tap handler uses with index 0.
                            if (profileInfoLists[0].profile.size() == 1){
                                profileListView.setText(profileInfoLists[0].profile.get(0).ProfileName,false);
                                profileAutoSelected = true;
                                if (profileInfoLists[0] != null) {
                                    if ((profileInfoLists[0].profile != null) && (profileInfoLists[0].profile.get(0) != null)) {
                                        if (profileInfoLists[0].profile.get(0).subjectDNConfig != null) {
                                            String profileName = profileInfoLists[0].profile.get(0).subjectDNConfig;
                                            priceView.setText(profileInfoLists[0].profile.get(0).price);
                                            descriptionView.setText(profileInfoLists[0].profile.get(0).description);
                                            selectedProfile = new CertificateProfile(
                                                    profileName,
                                                    caListView.getText().toString(),
                                                    profileListView.getText().toString(),
                                                    profileInfoLists[0].profile.get(0).price,
                                                    profileInfoLists[0].profile.get(0).faceAuth,
                                                    profileInfoLists[0].profile.get(0).approval,
                                                    profileInfoLists[0].profile.get(0).description,
                                                    profileInfoLists[0].profileType,
                                                    profileInfoLists[0].profile.get(0).InputType,
                                                    profileInfoLists[0].profile.get(0).email,
                                                    profileInfoLists[0].profile.get(0).ppc == null ? null : profileInfoLists[0].profile.get(0).ppc.getFunctioncode());
                                        }
                                    }
                                }
                            }

                            // Checks the current selection against the fresh list: mProfile is
                            // null when its name is not offered for this CA.
                            CertificateProfile mProfile = buildCertificateProfile(selectedProfile, profileInfoLists[0], profileInfoLists[0].profileType);

                            // When nothing is selected or the selection is not in this CA's list,
                            // the profile field returns to its prompt and the choice is dropped,
                            // so the next button will refuse to proceed.
                            if ((selectedProfile == null) || (mProfile == null)){
                                profileListView.setText("پروفایل مورد نظر را انتخاب کنید.",false);
                                priceView.setText("0");
                                descriptionView.setText("");
                                selectedProfile = null;
                            }else{
                                // The selection is shown in the fields only when its CA matches
                                // the CA field. It is then replaced by the rebuilt copy, which
                                // carries the current CA name and the server's current price and
                                // description.
                                StorageHelper.saveCertificateProfile(selectedProfile,getActivity());
                                if (selectedProfile.getCaName().equals(caListView.getText().toString())){
                                    profileListView.setText(selectedProfile.getProfileName(),false);
                                    priceView.setText(selectedProfile.getPrice());
                                    descriptionView.setText(selectedProfile.getDescription());
                                }
                                selectedProfile = mProfile;
                                UserData userData = loadUserData();

                                // When stored user data passes isUserDataComplete, the
                                // confirmation screen is offered directly with the rebuilt
                                // profile.
                                if (userData != null){
                                    if (isUserDataComplete(userData)){
                                        showConfirmation(selectedProfile,userData);
                                    }
                                }
                            }

                            // When the CA and the profile were each the only option, the step
                            // submits itself, going through the same checks as the next button.
                            if (profileAutoSelected && caAutoSelected){
                                submitSelection();
                            }

                        } catch (Exception e) {
                            // Exceptions here are swallowed, which leaves the fields in whatever
                            // state they reached.
                            e.getMessage();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                    }
                }
        );

        RequestSingleton.getInstance(context).addToRequestQueue(request);
    }


    /**
     * Sends the same CA list request as loadCaList but only refills the adapter. It does no
     * single-entry selection and does not restore a saved CA.
     */
    public void fetchCaList(Context context){

        String qry = "/api/GetCAList?customercode="+customerCode;
        String tmpUrl = "https://api.certservice.example" + qry;
        StringRequest request = new StringRequest(Request.Method.GET, tmpUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        try {
                            hideProgress();
                            Gson gson = new Gson();
                            caListResults[0] = gson.fromJson(response, CaListResult.class);

                            ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                                    R.layout.list_1line_item, caListResults[0].cAList);
                            caListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();



                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                    }
                }
        );

        RequestSingleton.getInstance(context).addToRequestQueue(request);

        showProgress("در حال دریافت اطلاعات ...");

    }


    // Open Show Confirmation
    public void showConfirmation(CertificateProfile selectedProfile, UserData userData){
        // The method returns at once whenever this fragment still has a view. The confirmation
        // fragment is shown only when getView() is null.
        if (this.getView() != null){
            return;
        }
        Bundle bundle = new Bundle();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = new ConfirmationFragment();
        // ConfirmationFragment receives the user data and the profile under "USER_DATA" and
        // "CERTIFICATE_PROFILE".
        bundle.putSerializable("USER_DATA", userData);
        bundle.putSerializable("CERTIFICATE_PROFILE",selectedProfile);
        fragment.setArguments(bundle);
        transaction.replace(R.id.issueCertPlaceholder,fragment);
        transaction.commit();
    }

    /**
     * Toggles the hint: it stops playback if the shared player is playing and starts it otherwise.
     * It swaps the icon to match and saves the new state as the autoplay preference, so the
     * delayed autoplay follows the user's last choice.
     */
    public void playOrStopHint(View v) {
        AppCompatImageView ivPlayHint = (AppCompatImageView) v;
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            ivPlayHint.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(getContext(), false);
        } else {
            // Playback is started from the completion callback passed to HintPlayer.playHint,
            // which calls startHintPlayer.
            HintPlayer.playHint(getContext(),"m41.mpeg", player -> startHintPlayer(player));
            ivPlayHint.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(getContext(), true);
        }
    }


}
