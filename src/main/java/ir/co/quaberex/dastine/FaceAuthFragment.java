/*
 * Runs the face-authentication step of the certificate wizard. When the view is built it gathers
 * the user data, certificate profile and tracking code, either from the fragment arguments or from
 * stored preferences. It then posts an approval check, and a true result replaces this screen with
 * the certificate-issuing fragment. The Next button instead builds a KYC request, signs its JSON
 * with the device key and sends it through Retrofit; a successful reply launches the eKYC activity
 * with the returned token, signature and service address. A spoken hint is played through the
 * shared HintPlayer, auto-started one second after creation when the preference allows it, and
 * released on pause and stop.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.CreateKycJWTRequest;
import ir.co.quaberex.dastine.model.webservice.KycApi;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.model.webservice.results.CreateKycJWTResponse;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import net.obrevan.ekyc.StartFaEkyc;

import io.github.inflationx.viewpump.ViewPump;

import snackbar.SnackbarHelper;


import org.json.JSONException;
import org.json.JSONObject;

import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.UserData;

public class FaceAuthFragment extends Fragment {
    /**
     * Holds the dialog most recently created by showProgress; the approval callbacks cancel
     * whichever instance is stored here.
     */
    ProgressDialog progressDialog;
    /**
     * The handler and runnable are created in onCreateView and kept as fields so onPause can
     * cancel the pending hint auto-play.
     */
    private Handler handler;
    private Runnable hintRunnable;
    /**
     * Signs the serialized KYC request in requestKycJwt; it is created in onCreate, so it exists
     * before any click can reach it.
     */
    private DeviceUtils encryptor;
    private Gson gson;
    private CertificateProfile certificateProfile;
    UserData userData;
    /**
     * Filled in onCreateView from the arguments, stored preferences or StorageHelper, and sent in
     * both the approval check and the KYC request.
     */
    private String trackingCode;
    private final String emptyValue = "";
    private String defaultValue = "";
    String activationUrl = "https://activation.vendor.example/api/activation/xmsrequest?requestdata=";
    String requestData = "";
    private Button prevButton, nextButton;

    /**
     * Disables the view for 500 ms to absorb repeated taps; the re-enable is posted on the view
     * itself, so it runs on the UI thread.
     */
    public static void disableViewBriefly(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500L); // 500ms delay
    }

    /**
     * Sends the signed KYC token request; userData, trackingCode, gson and encryptor must already
     * be set, which onCreate and onCreateView ensure before the Next button can be pressed.
     */
    private void requestKycJwt() throws UnsupportedEncodingException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException, KeyStoreException, IOException,
            SignatureException, InvalidKeyException {
        SignerProfile.Companion signerData = SignerProfile.Companion;
        String certVersion = signerData.getSignerTypeCode();
        String signerId = signerData.getSignerIdNumber();
        String consumerId = StorageHelper.getLicense(requireContext()) + "";
        // The consumer id joins signer id and license with a dash, e.g. signer id 123 and license
        // 45 give "123-45"; the + "" above turns the license into a String.
        String consumerIdToSend = signerId + "-" + consumerId;

        // The request carries the signer type code, tracking code, callback URL, card serial
        // number and Persian birth date; a null userData here throws before anything is sent.
        CreateKycJWTRequest request = new CreateKycJWTRequest(signerData.getSignerTypeCode(), trackingCode, buildCallbackUrl(), userData.getCardSerialNumber(), userData.getFaBirthDate());

        String json = gson.toJson(request);

        String sign;

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Newline, carriage-return and tab characters are stripped from the returned signature, so
        // it goes out as one unbroken value alongside the request.
        sign = encryptor.signSha1Rsa(bytes).replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");

        KycApi api = (KycApi) RetrofitHelper.INSTANCE.getInstance().create(KycApi.class);

        retrofit2.Call call = api.createKycJwtToken(consumerIdToSend, sign, request);

        // enqueue sends the call asynchronously; on Android, Retrofit delivers these callbacks on
        // the main thread, so UI work inside them is allowed.
        call.enqueue(new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                // A fragment left while the request ran (rotation, navigation) has no screen to
                // go on from.
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    try {
                        Intent intent = new Intent(getContext(), StartFaEkyc.class);
                        // Only the JWT is URL-encoded before being put in the intent; the
                        // signature and service address are passed exactly as received.
                        String tokenValue = ((CreateKycJWTResponse) response.body()).getJwt();
                        tokenValue = URLEncoder.encode(tokenValue, "UTF-8");
                        intent.putExtra("tokenValue", tokenValue);
                        String tokenSignature = ((CreateKycJWTResponse) response.body()).getSign();
                        intent.putExtra("tokenSignature", tokenSignature);
                        String serviceUrl = ((CreateKycJWTResponse) response.body()).getEKYC_API();
                        intent.putExtra("serverAddress", serviceUrl);
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        // The Snackbar is anchored to the host's drawerLayout, so this cast
                        // requires the fragment to be hosted by IssueCertificateWizardActivity.
                        SnackbarHelper.show(requireActivity(), "خطا در شروع فرایند احراز هویت", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                        e.printStackTrace();
                    }
                } else {
                    // A non-success HTTP status shows the same start-of-authentication error as an
                    // encoding failure.
                    SnackbarHelper.show(requireActivity(), "خطا در شروع فرایند احراز هویت", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                // The stack trace is printed before the isAdded check, so the failure is logged
                // even when no screen is left to show it.
                t.printStackTrace();
                if (!isAdded()) return;
                SnackbarHelper.show(requireActivity(), "عملیات با خطا روبرو شد. لطفاً دوباره امتحان کنید", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
            }
        });
    }


    /**
     * Reached only when the approval check returns a true ResultCode.
     */
    private void proceed() {
        openCertificateFragment();
    }

    /**
     * Creates a new IssueCertificateFragment instance, transfers relevant data,
     * and performs a fragment transaction to display it.
     */
    private void openCertificateFragment() {
        // Prepare arguments (if data not already present)
        Bundle args = getArguments();
        // Reusing the existing arguments passes USER_DATA, CERTIFICATE_PROFILE and TRACKING_CODE
        // on to the next fragment; without arguments, it receives an empty bundle.
        if (args == null) {
            args = new Bundle();
        }

        // OPEN CERTIFICATE FRAGMENT
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment certificateFragment = new IssueCertificateFragment();
        certificateFragment.setArguments(args);
        // Replaces whatever currently occupies issueCertPlaceholder with the issuing fragment.
        transaction.replace(R.id.issueCertPlaceholder, certificateFragment);
        transaction.commit();
    }

    /**
     * Posts the tracking code to the approval endpoint behind a non-cancelable progress dialog;
     * only the success or error callback dismisses that dialog.
     */
    private void checkApproval() throws JSONException {

        String url = "https://api.vendor.example" + "/api/IsApproved";
        String message = getResources().getString(R.string.loading_message);
        showProgress(message);

        // The key is unquoted, which org.json's lenient parser accepts; JSONObject.quote escapes
        // the code, so AB"1 becomes "AB\"1", and a null code becomes the text "null" through
        // String.valueOf.
        final String schema = "\n" +
                "{\n" +
                "\n" +
                "trackingCode : " + JSONObject.quote(String.valueOf(trackingCode)) + "\n" +
                "}";


//      create is-approved request
        JsonObjectRequest isApprovedRequest = new JsonObjectRequest(
                1, url,
                (new org.json.JSONObject(schema)),
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object jsonObject) {
                        handleApprovalResponse((JSONObject) jsonObject);
                    }

                    public void handleApprovalResponse(org.json.JSONObject response) {
                        progressDialog.cancel();
                        try {
                            // A true ResultCode moves on; false leaves the user on this screen,
                            // and a missing or non-boolean key throws JSONException, which is
                            // logged.
                            boolean status = response.getBoolean("ResultCode");
                            if (status){
                                proceed();
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                , new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On any network or HTTP error only the dialog is closed, and the user stays on
                // this screen.
                progressDialog.cancel();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                return headers;
            }
        };

        // A new request queue is created on every call.
        com.android.volley.RequestQueue queue = Volley.newRequestQueue(getActivity());
        // Volley's DefaultRetryPolicy allows 90 s for the first attempt and one retry, growing the
        // timeout by 90000 × 1.0 to 180 s.
        isApprovedRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(90000, 1, 1.0f));
        queue.add(isApprovedRequest);
    }

    /**
     * Passed as the ready callback in playOrStopHint; it starts the player held by HintPlayer.
     */
    private static void startHintPlayback(MediaPlayer mp) {
        HintPlayer.getMediaPlayer().start(); // Start the media playback

    }

    private void startKycRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException, KeyStoreException, IOException,
            SignatureException, InvalidKeyException {
        requestKycJwt();
    }

    /**
     * Reads the string stored under certificateProfileTag, decodes it with CryptoUtils and
     * deserializes a CertificateProfile; an absent entry or any decode or cast failure returns
     * null.
     */
    private CertificateProfile loadCertificateProfile() {
        try {
            SharedPreferences preferences;
            preferences = getActivity().getSharedPreferences(CaSelectionFragment.certificateProfileTag, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            byte[] data = CryptoUtils.decode(preferences.getString(CaSelectionFragment.certificateProfileTag, null));
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bais);
            return (CertificateProfile) in.readObject();
        } catch (Exception ignored) {
        }
        return null;
    }

    private void showProgress(String message) {
        // A fresh dialog replaces the field each time, so earlier instances are no longer
        // reachable for cancel.
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false); // set cancelable to false
        progressDialog.setMessage(message); // set message
        progressDialog.setIndeterminate(true);
        // Set dim amount (0.0f to 1.0f)
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(0.3f); // 30% dim

        progressDialog.show(); // show progress dialog
    }

    /**
     * Same decode-and-deserialize path as loadCertificateProfile, using userDataKey; every
     * exception is caught inside, so failures return null rather than throwing.
     */
    private UserData loadUserData() throws IOException, ClassNotFoundException {
        try {
            SharedPreferences preferences;

            preferences = getActivity().getSharedPreferences(UserDataFragment.userDataKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            byte[] data = CryptoUtils.decode(preferences.getString(UserDataFragment.userDataKey, null));
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bais);

            return (UserData) in.readObject();
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new GsonBuilder().disableHtmlEscaping().create();
        encryptor = new DeviceUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_face_auth, container, false);

        CalligraphyConfig config = new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build();

        // Installs the Calligraphy font interceptor globally through ViewPump; it is
        // re-initialised each time the view is created.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());

        nextButton = rootView.findViewById(R.id.btn_FaceAuthNext);

        // Try to get data from arguments first
        Bundle args = getArguments();
        // The arguments take priority; stored preferences are read only when no arguments exist.
        if (args != null) {
            userData = (UserData) args.getSerializable("USER_DATA");
            certificateProfile = (CertificateProfile) args.getSerializable("CERTIFICATE_PROFILE");
            trackingCode = (String) args.getSerializable("TRACKING_CODE");
        } else {
            certificateProfile = loadCertificateProfile();
            try {
                userData = loadUserData();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            trackingCode = StorageHelper.getTrackingCode(getActivity());
        }

        // A second fallback to StorageHelper covers user data missing from both sources, and a
        // tracking code that is null or empty.
        if (userData == null)
            userData = StorageHelper.getUserData(requireContext());
        if (trackingCode == null || trackingCode.equals(""))
            trackingCode = StorageHelper.getTrackingCode(requireContext());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViewBriefly(v);
                // Stops any hint still speaking before the KYC activity may take over.
                stopHintIfPlaying(rootView.findViewById(R.id.ivPlayHint));
                try {
                    // A checked signing or keystore exception is only logged, and no request is
                    // sent in that case.
                    startKycRequest();
                } catch (UnsupportedEncodingException |
                         NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SignatureException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            }
        });

        prevButton = rootView.findViewById(R.id.btn_FaceAuthPre);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableViewBriefly(v);
                onPreviousClicked(v);
            }
        });

        //        check auto approval
        try {
            // The approval check runs every time the view is created, including on return to this
            // fragment.
            checkApproval();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }


//        play Hints voice
        AppCompatImageView ivPlayHint;
        // The hint icon is looked up in the activity layout, not in rootView; its muted icon
        // reflects the saved auto-play preference.
        ivPlayHint = (AppCompatImageView) requireActivity().findViewById(R.id.ivPlayHint);
        // Show the icon based on the preference status
        if (!AppPreferences.getAutoPlayHint(requireContext()))
            ivPlayHint.setImageResource(R.drawable.volume_off);

        // Set click listener
        requireActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);


        // Delays an action for 1 seconds
        handler = new Handler(Looper.getMainLooper());

        // After one second, the runnable clicks the hint icon only while the view is attached and
        // auto-play is enabled; that click reaches playOrStopHint, which starts playback when
        // nothing is playing.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if the view is still attached
                if (rootView.isAttachedToWindow() && AppPreferences.getAutoPlayHint(requireContext()))
                    // If autoplay must be performed
                    requireActivity().findViewById(R.id.ivPlayHint).performClick();
            }
        };
        // Schedule the task to run after 1000ms
        handler.postDelayed(hintRunnable, 1000);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable keeps auto-play from firing after the fragment leaves the
        // foreground; the player is released as well.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released again on stop, which also covers a stop that arrives without a prior hint
        // start.
        HintPlayer.release();
    }

    /**
     * Builds a callback URL for IssueCertificateWizardActivity.
     * The URL is formatted using the Android Intent URI scheme.
     *
     * @return The callback URL as a String.
     */
    public String buildCallbackUrl() {
        // Android intent URI syntax: the action is this class's fully qualified name, and the S.
        // prefix marks string extras; the {token} and {tokenSignature} placeholders stay as
        // literal text in the returned string.
        String url = "intent:" + "#Intent" + ";" +
                "action=" + IssueCertificateWizardActivity.class.getName() + ";" +
                "category=android.intent.category.DEFAULT;" +
                "category=android.intent.category.BROWSABLE;" +
                "S.token={token};" +
                "S.tokenSignature={tokenSignature};" +
                "end";
        return url;
    }

    public void onPreviousClicked(View v) {
        disableViewBriefly(v);
        // Start the new activity using an Intent
        startActivity(new Intent(getActivity(), IssueCertificateWizardActivity.class));
    }


    // Stops the hint playback if it is playing.
    public void stopHintIfPlaying(View mPlayHint) {
        AppCompatImageView playHintView = (AppCompatImageView) mPlayHint;
        // Stops playback only if the shared player is currently playing.
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
        }
    }

    // Toggles the hint sound: stops it if it is playing, otherwise starts it,
    // and stores the choice as the auto-play preference.
    public void playOrStopHint(View mPlayHint) {
        AppCompatImageView playHintView = (AppCompatImageView) mPlayHint;
        // The choice is saved as the auto-play preference, so stopping a hint also mutes later
        // auto-play, and starting one re-enables it.
        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            playHintView.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(requireContext(), false);
        } else {
            // HintPlayer loads the m46.mpeg clip and calls startHintPlayback once it is ready.
            HintPlayer.playHint(requireContext(), "m46.mpeg", mp -> startHintPlayback(mp));
            playHintView.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(requireContext(), true);
        }
    }
}
