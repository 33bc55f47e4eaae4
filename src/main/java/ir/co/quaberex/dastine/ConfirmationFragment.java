/*
 * A wizard step that shows the chosen certificate profile and the user's details for confirmation,
 * and then registers the user with a web service once the confirmation box is ticked. The server's
 * reply takes one of three paths. If the server returns an existing certificate that matches the
 * locally stored CSR and key, it is saved and shown. If the certificate does not match the stored
 * CSR, the user is offered the revoke screen. Otherwise the flow moves on to face authentication,
 * approval, issuance or payment, depending on the profile's price, face-auth and approval flags.
 * Payment results come back as Messages to ResultHandler. Every next step replaces the fragment in
 * issueCertPlaceholder, and state is passed along in the arguments Bundle.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessTwoButtonDialog;
import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.CertificateHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import snackbar.SnackbarHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import prirobex.CertProvider;
import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.CsrContainer;
import prirobex.InactiveCertificates;
import prirobex.KeyOneClient;
import prirobex.UserData;
import prirobex.X509Certificate2;

/**
 * <p>
 * In this Fragment we show the detail of selected CertificateProfile and provide
 * the user to cancel or confirm the order.
 * <p>
 */
public class ConfirmationFragment extends Fragment implements LifecycleObserver {

    /**
     * Bundle key for the tracking code. Its value equals the literal "TRACKING_CODE" used in
     * startIssuance and openInAppPayment, so all three write the same entry.
     */
    public static String TRACKING_CODE_KEY = "TRACKING_CODE";
    //Views
    private TextView caNameView, profileNameView,
            firstNameView, lastNameView, nationalCodeView, birthDateView, cardSerialView,
            postalCodeView, telNoView;
    private CheckBox confirmCheckBox;
    private Button previousButton, nextButton;
    /**
     * Taken from the arguments or from storage. Its string flags (faceAuth, price,
     * requireApproval), key length and email drive both the display and every routing decision
     * below.
     */
    CertificateProfile certificateProfile;
    /**
     * Filled the same way as certificateProfile. On a registration response without a CSR it gains
     * address, city, state and agency serial, and is saved again.
     */
    UserData userData;
    private Bundle arguments;
    /**
     * Replaced by each showProgress call and cancelled by the Volley listeners and ResultHandler,
     * so those cancel calls rely on showProgress having run first.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreate and used only to check that an issued certificate matches the stored key
     * pair.
     */
    private KeyOneClient certificateManager;
    /**
     * Set from the server's TrackingCode on a successful response, then read by startIssuance and
     * by the payment and approval steps.
     */
    private String trackingCode;
    /**
     * Created in requestPayment. The payment code and token that openFaceAuthFlow and
     * openPaymentResult forward are read from it later.
     */
    PaymentManager paymentProcessor;
    /**
     * Written only by the process-lifecycle callbacks at the end of the class. The error dialog in
     * the Volley error listener is shown only when isResumed is true and isStopped is false.
     */
    boolean isStopped;
    boolean isResumed;
    /**
     * Main-looper handler that posts hintRunnable. onPause removes the pending runnable so the
     * hint cannot start after the fragment has left the screen.
     */
    private Handler mainHandler;
    private Runnable hintRunnable;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        arguments = getArguments();

        // Builds a Calligraphy configuration with a default font path and the fontPath attribute
        // for per-view fonts, and hands an interceptor built from it to FontHelper on every view
        // creation.
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        FontHelper.setCalligraphy(FontHelper.newBuilder()
                .addInterceptor(new CalligraphyInterceptor(calligraphyConfig))
                .build());


        // Observes the whole process rather than this fragment, so isResumed and isStopped track
        // app foreground/background state. addObserver replays events up to the current state, so
        // the flags are set at once if the process is already started. The observer is removed in
        // onDestroyView.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        if (arguments != null) {
            certificateProfile = (CertificateProfile) arguments.getSerializable("CERTIFICATE_PROFILE");
            userData = (UserData) arguments.getSerializable("USER_DATA");
        }


        // Precondition: either the arguments or StorageHelper must supply both objects, because
        // the setText calls below dereference them unconditionally.
        if (certificateProfile == null) {
            certificateProfile = StorageHelper.getCertificateProfile(getActivity());
        }

        if (userData == null) {
            userData = StorageHelper.getUserData(getActivity());
        }

        caNameView = view.findViewById(R.id.lblCaName);
        profileNameView = view.findViewById(R.id.lblProfileName);
        firstNameView = view.findViewById(R.id.lblFaFisrtName);
        lastNameView = view.findViewById(R.id.lblFaLastName);
        nationalCodeView = view.findViewById(R.id.lblNationalCode);
        birthDateView = view.findViewById(R.id.lblBirthDate);
        cardSerialView = view.findViewById(R.id.lblCardSerialNumber);
        postalCodeView = view.findViewById(R.id.lblPostalCode);
        telNoView = view.findViewById(R.id.lblTelNo);

        caNameView.setText(certificateProfile.getCaName());
        profileNameView.setText(certificateProfile.getProfileName());
        firstNameView.setText(userData.getFaFirstName());
        lastNameView.setText(userData.getFaLastName());
        nationalCodeView.setText(userData.getNationalCode());
        birthDateView.setText(userData.getFaBirthDate());
        // faceAuth is a string compared with "true". The card serial is shown only for face-auth
        // profiles; otherwise the field gets a fixed Persian label.
        if (certificateProfile.getFaceAuth().equals("true")) {
            cardSerialView.setText(userData.getCardSerialNumber());
        } else {
            cardSerialView.setText("غیرفعال");
        }
        postalCodeView.setText(userData.getPostalCode());
        telNoView.setText(userData.getMobileNo());

        confirmCheckBox = view.findViewById(R.id.chkConfirm);

        previousButton = view.findViewById(R.id.btn_ConfirmPrevious);
        nextButton = view.findViewById(R.id.btn_ConfirmNext);

        // The button is disabled for 500 ms to stop double submits. Registration runs only when
        // the checkbox is ticked. A JSONException while building the request body is reported in a
        // red snackbar instead of propagating.
        nextButton.setOnClickListener(v -> {
            disableViewBriefly(v);
            if (confirmCheckBox.isChecked()) {
                try {
                    registerUser(userData);
                } catch (JSONException e) {
                    SnackbarHelper.showMessage(requireActivity(), "فرایند بررسی مشخصات با خطا مواجه شد.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                }
            } else {
                SnackbarHelper.showMessage(requireActivity(), "لطفا صحت اطلاعات را تایید کنید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
            }
        });

        // Goes back to UserDataFragment. goToPreviousStep does nothing if the fragment has no
        // arguments.
        previousButton.setOnClickListener(v -> {
            disableViewBriefly(v);
            goToPreviousStep();
        });

        // The hint icon lives in the activity's layout, not in this fragment's view. It starts as
        // muted when the auto-play preference is off.
        AppCompatImageView playHintImage = requireActivity().findViewById(R.id.ivPlayHint);
        if (!AppPreferences.getAutoPlayHint(requireContext())) {
            playHintImage.setImageResource(R.drawable.volume_off);
        }

        requireActivity().findViewById(R.id.ivPlayHint).setOnClickListener(this::playOrStopHint);
        mainHandler = new Handler(Looper.getMainLooper());
        // Runs after two seconds. The isAttachedToWindow check skips auto-play if the fragment's
        // view has gone. The simulated click goes through playOrStopHint, so it also sets the icon
        // and preference exactly as a user tap would.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                if (previousButton.isAttachedToWindow()) {
                    if (AppPreferences.getAutoPlayHint(requireContext()))
                        requireActivity().findViewById(R.id.ivPlayHint).performClick();
                }
            }
        };
        mainHandler.postDelayed(hintRunnable, 2000);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending auto-play and releases the shared player, so no hint keeps playing
        // once the fragment is paused.
        mainHandler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the player again, covering the case where playback began between pause and
        // stop.
        HintPlayer.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addObserver call in onCreateView, so a destroyed view does not keep
        // receiving process events.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created in onCreate, which runs before onCreateView, so it exists by the
        // time any registration response arrives.
        certificateManager = new KeyOneClient(getActivity());
    }

    /**
     * In this function we register the user's information
     * in PKI panel before sending CSR to the server
     * by API "RegisterInfo".
     *
     * @param userData: This contains the user's data.
     */
    private void registerUser(UserData userData) throws JSONException {
        getActivity().getSharedPreferences(UserDataFragment.userDataKey, 0);
        String customerCode = null;
        String license = null;

        // Both the customer code and the license must be present in the stored license body; if
        // either is missing, the else branch at the end shows an invalid-license snackbar and no
        // request is sent.
        Body licenseBody = StorageHelper.getLicenseBody(requireActivity());
        if (licenseBody != null) {
            customerCode = licenseBody.getCustomercode();
            license = licenseBody.getLicense();
        }

        if (customerCode != null && license != null) {
            DeviceUtils utils = new DeviceUtils();
            // Builds the text that is signed. For example, customer code "C1", license "L9" and
            // national code "0012345678" give "C1-L9-0012345678". That is 16 characters, which
            // UTF-16LE encodes as 32 bytes before DeviceUtils signs them with SHA1-RSA.
            String data = customerCode + "-" + license + "-" + userData.getNationalCode();
            String signedData = utils.signSha1Rsa(data.getBytes(StandardCharsets.UTF_16LE));

            // Shown before the request is queued; both Volley listeners cancel it.
            showProgress(getResources().getString(R.string.loading_message));
            String apiUrl = "https://backend.example/api/RegisterInfo";

            // Values are added with put() so that they are escaped
            JSONObject personData = new JSONObject();
            // String.valueOf turns a null getter result into the text "null" instead of dropping
            // the key.
            personData.put("NationalCode", String.valueOf(userData.getNationalCode()));
            personData.put("PostalCode", String.valueOf(userData.getPostalCode()));
            personData.put("Telephone", String.valueOf(userData.getMobileNo()));
            personData.put("BirthDate", String.valueOf(userData.getFaBirthDate()));
            // Email is sent only when the profile's email contains "@". The national code is
            // prefixed to it, so national code 0012345678 with profile email "@host" gives
            // "0012345678@host".
            if (certificateProfile.getEmail() != null && certificateProfile.getEmail().contains("@"))
                personData.put("Email", userData.getNationalCode() + certificateProfile.getEmail());

            JSONObject postData = new JSONObject();
            postData.put("caName", String.valueOf(certificateProfile.getCaName()));
            postData.put("profileName", String.valueOf(certificateProfile.getProfileName()));
            postData.put("signature", String.valueOf(signedData));
            // Joins customer code and license with a hyphen, matching the first two parts of the
            // signed text.
            postData.put("customercode", customerCode + "-" + license);
            postData.put("personData", personData);

            // Method 1 is Volley's POST. The raw Listener receives an Object, which is cast to
            // JSONObject for the handler.
            Request registerUserRequest = new JsonObjectRequest(1, apiUrl, postData,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // Volley may deliver after the fragment is detached; without this
                            // guard, the requireActivity calls would throw.
                            if (!isAdded()) return;
                            handleRegisterResponse((JSONObject) response);
                        }

                        public void handleRegisterResponse(JSONObject response) {
                            progressDialog.cancel();
                            try {
                                // When IsSuccess is false, the server's Description is shown as
                                // the error text.
                                boolean isSuccess = response.getBoolean("IsSuccess");
                                if (isSuccess) {
                                    trackingCode = response.getString("TrackingCode");
                                    // On success, Description carries a nested JSON string, so it
                                    // is parsed a second time to reach CSR, Certificate and the
                                    // address fields.
                                    String dataInfoStr = response.getString("Description");
                                    JSONObject dataInfo = new JSONObject(dataInfoStr);
                                    String csrStr = dataInfo.getString("CSR");
                                    String issuedCert = dataInfo.getString("Certificate");
                                    // A CSR longer than 10 characters means the server already
                                    // holds a certificate request for this user. A CSR of 10
                                    // characters or fewer is treated as a fresh registration and
                                    // goes to the address branch.
                                    if (csrStr != null && csrStr.length() > 10) {
                                        CsrContainer localCsrContainer;
                                        // Key length 1024 reads the 1024-bit CSR slot; any other
                                        // length reads the 2048-bit slot.
                                        if (certificateProfile.getKeyLength() == 1024) {
                                            localCsrContainer = StorageHelper.getCsr(requireContext());
                                        } else {
                                            localCsrContainer = StorageHelper.getCsr2048(requireContext());
                                        }
                                        // The certificate is saved only if the server's CSR equals
                                        // the stored one and the certificate matches the stored
                                        // key pair. A stored CSR that is absent or different is
                                        // treated as a duplicate and offers revocation.
                                        if (localCsrContainer != null && csrStr.equals(localCsrContainer.getCsr())) {
                                            if (CertificateHelper.Companion.matchesKeyPair(issuedCert, localCsrContainer, certificateManager)) {
                                                saveCertificateAndShow(localCsrContainer, issuedCert);
                                            } else {
                                                SnackbarHelper.showMessage(requireActivity(), "گواهی صادر شده با کلید عمومی انطباق ندارد!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                            }

                                        } else {
                                            showDuplicateCertDialog(issuedCert);
                                        }
                                    } else {
                                        // Fresh registration: the address data from the server is
                                        // merged into userData and persisted before issuance
                                        // continues.
                                        userData.setAddress(dataInfo.getString("Address"));
                                        userData.setCity(dataInfo.getString("City"));
                                        userData.setState(dataInfo.getString("ProvinceName"));
                                        userData.setAgencySerialNumber(dataInfo.getString("AgencySN"));
                                        StorageHelper.saveUserData(userData, getActivity());

                                        StorageHelper.saveTrackingCode(trackingCode, getActivity());
                                        startIssuance();
                                    }
                                } else {
                                    SnackbarHelper.showMessage(requireActivity(), response.getString("Description"), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                }
                            } catch (JSONException e) {
                                SnackbarHelper.showMessage(requireActivity(), e.toString(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                e.printStackTrace();
                            } catch (Exception e) {
                                SnackbarHelper.showMessage(requireActivity(), e.toString(), ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same detachment guard as the success path; the progress dialog is closed
                    // before any message appears.
                    if (!isAdded()) return;
                    progressDialog.cancel();
                    // A connectivity failure gets its own message; every other Volley error gets a
                    // generic retry message.
                    if (error instanceof NoConnectionError) {
                        SnackbarHelper.showMessage(requireActivity(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    } else {
                        SnackbarHelper.showMessage(requireActivity(), "متاسفانه خطایی رخ داده است. لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    }
                    // The extra modal dialog appears only while the app is in the foreground,
                    // according to the process-lifecycle flags.
                    if (isResumed && !isStopped) {
                        ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
                        errorDialog.getContinueButton().setOnClickListener(v -> {
                            disableViewBriefly(v);
                            errorDialog.dismiss();
                        });
                        errorDialog.show();
                    }
                }
            }
            ) {
                // Declares a JSON body and sends a UTF-8 JSON Content-Type header.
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
            // A new request queue is created for each registration.
            RequestQueue queue = Volley.newRequestQueue(getActivity());
            // 90000 ms timeout, one retry and backoff multiplier 1.0. Volley grows the timeout by
            // timeout × multiplier, so the retry waits 180000 ms and the worst case before the
            // error listener runs is about 270 seconds.
            registerUserRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    1,
                    1.0f));
            queue.add(registerUserRequest);
        } else {
            SnackbarHelper.showMessage(requireActivity(), "عدم اعتبار مجوز فعالسازی!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }

    }

    /**
     * Adds the issued certificate to the stored inactive certificates, clears the
     * stored CSR of the profile's key length and shows the certificate.
     */
    private void saveCertificateAndShow(CsrContainer csr, String certificateData) {

        // Wraps the parsed certificate with the MKEYONE provider and the key id taken from the
        // stored CSR, binding it to the locally held key.
        X509Certificate2 x509Certificate = new X509Certificate2(
                CertProvider.MKEYONE,
                CryptoUtils.toKeyIdBytes(csr.getKeyId()),
                CertificateHelper.Companion.parseCertificate(certificateData),
                false);

        // Read-modify-write of the stored inactive certificate list; the new certificate is
        // appended and the whole list saved back.
        InactiveCertificates inactiveCertificates = StorageHelper.getInactiveCertificates(requireContext());
        inactiveCertificates.add(x509Certificate);
        StorageHelper.saveInactiveCertificates(inactiveCertificates, requireContext());

        // The Base64 of the serialized wrapper is what CertificateFragment receives under
        // ISSUED_CERTIFICATE.
        byte[] serialized = StorageHelper.serializeCertificate(x509Certificate);
        String certificateDerData = CryptoUtils.encodeBase64(serialized);

        // Clears only the CSR slot for the profile's key length, once the certificate is stored.
        // Lengths other than 1024 and 2048 leave both slots unchanged.
        if (certificateProfile.getKeyLength() == 1024) {
            StorageHelper.clearCsr(requireContext());
        } else if (certificateProfile.getKeyLength() == 2048) {
            StorageHelper.clearCsr2048(requireContext());
        }

        showIssuedCertificate(certificateDerData);
    }

    /**
     * Disables the view and re-enables it 500 ms later through the view's own message queue,
     * absorbing repeated taps.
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

    /**
     * A new non-cancelable, indeterminate dialog with a light dim is created on each call, so the
     * user cannot dismiss it while a request is pending.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) progressDialog.getWindow().setDimAmount(0.3f);
        progressDialog.show();
    }

    /**
     * Display a dialog and ask user to revoke the duplicate certificate.
     */
    private void showDuplicateCertDialog(String duplicateCert) {
        // "No" only closes the dialog; "Yes" closes it and opens the revoke screen with the
        // duplicate certificate.
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(requireContext(),
                "خطا در صدور گواهی",
                getResources().getString(R.string.duplicate_cert_error),
                "خیر", "بله");
        dialog.getCancelButton().setOnClickListener(v -> {
            DeviceUtils.disableViewFor500ms(v);
            dialog.dismiss();
        });
        dialog.getOkButton().setOnClickListener(v -> {
            DeviceUtils.disableViewFor500ms(v);
            dialog.dismiss();
            openDuplicateCertificate(duplicateCert);
        });
        dialog.show();
    }

    /**
     * Adds the certificate under "DUPPLICATE_CERT" to this fragment's own argument Bundle, or to a
     * new one if there is none, and hands that Bundle to RevokeCertificateFragment.
     */
    private void openDuplicateCertificate(String duplicateCert) {
        Bundle arguments = getArguments();
        if (arguments == null) arguments = new Bundle();
        RevokeCertificateFragment revokeCertificateFragment = new RevokeCertificateFragment();
        arguments.putString("DUPPLICATE_CERT", duplicateCert);
        revokeCertificateFragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, revokeCertificateFragment);
        fragmentTransaction.commit();
    }

    /**
     * Routing table. Price "0" with faceAuth "true" goes to FaceAuthFragment. Price "0" with
     * requireApproval "true" goes to ApprovalFragment. Other price "0" cases go to
     * IssueCertificateFragment. Any other price string starts payment. Price is compared as text,
     * so "00" takes the payment path.
     */
    private void startIssuance() {
        Bundle arguments = getArguments();
        if (arguments == null) arguments = new Bundle();
        // Tracking code and user data are added to the Bundle every branch forwards, so the next
        // fragment gets the values returned by registration.
        arguments.putSerializable("TRACKING_CODE", trackingCode);
        arguments.putSerializable("USER_DATA", userData);
        StorageHelper.saveTrackingCode(trackingCode, getActivity());
        // در صورتی که گواهی پولی باشد، درخواست ارائه صورت حساب و انتقال به فرایند پرداخت داده میشود
        // در غیر اینصورت گواهی مجوز به صورت خودکار دریافت میگردد
        if (certificateProfile.getPrice().equals("0")) {
            if (certificateProfile.getFaceAuth().equals("true")) {
                openFreeFaceAuthStep(arguments);
            } else {
                if (certificateProfile.getRequireApproval().equals("true")) {
                    openApprovalStep(arguments);
                } else {
                    openFreeStep(arguments);
                }
            }
        } else {
            requestPayment(trackingCode, certificateProfile.getPrice());
        }
    }

    /**
     * Open payment fragment
     */
    private void openPaymentFragment(Bundle arguments) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment paymentFragment = new PaymentInfoFragment();
        paymentFragment.setArguments(arguments);
        fragmentTransaction.replace(R.id.issueCertPlaceholder, paymentFragment);
        fragmentTransaction.commit();
    }

    /**
     * Allow Issue Free Certificate
     */
    private void openFreeStep(Bundle arguments) {
        // PAYMENT_CODE "0" is forwarded on every free path. startIssuance always passes a non-null
        // Bundle, so the null check never skips the transaction there.
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new IssueCertificateFragment();
            arguments.putSerializable("PAYMENT_CODE", "0");
            approvalFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens face authentication for a free certificate
     */
    private void openFreeFaceAuthStep(Bundle arguments) {
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new FaceAuthFragment();
            arguments.putSerializable("PAYMENT_CODE", "0");
            approvalFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * در صورتی که گواهی نیاز به تایید داشته باشد در این مرحله تایید میشود
     */
    private void openApprovalStep(Bundle arguments) {
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new ApprovalFragment();
            arguments.putSerializable("PAYMENT_CODE", "0");
            arguments.putSerializable(TRACKING_CODE_KEY, trackingCode);
            approvalFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The price string must parse as a long. A NumberFormatException or a failure inside
     * validateOrderPayment is reported in a snackbar. The result arrives later as a Message to the
     * ResultHandler created here.
     */
    private void requestPayment(String orderCode, String price) {
        ResultHandler resultHandler = new ResultHandler();
        paymentProcessor = new PaymentManager("YOUR_PAYMENT_CLIENT_ID", getActivity(), resultHandler);
        showProgress("لطفا منتظر بمانید.");
        try {
            paymentProcessor.validateOrderPayment(orderCode, Long.parseLong(price), userData.getNationalCode());
        } catch (Exception e) {
            SnackbarHelper.showMessage(requireActivity(), "خطا در بررسی وضعیت پرداخت!", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
        }
    }

    /**
     * Inner, non-static handler that reads the fragment's fields. It is constructed in
     * requestPayment on the thread delivering Volley responses, so handleMessage runs there.
     */
    public class ResultHandler extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // what 5 carries a PaymentIsValidResponse. Method type "ipg" opens PaymentFragment
                // with the provider value; "inapp" opens PaymentInfoFragment. Any other type, or
                // any exception while reading the response, shows the payment-info error.
                case 5:
                    try {
                        progressDialog.cancel();
                        PaymentIsValidResponse paymentIsValidResponse = (PaymentIsValidResponse) msg.obj;
                        String paymentType = paymentIsValidResponse.getPaymentMethod().getType();
                        String provider = paymentIsValidResponse.getPaymentMethod().getProvider();
                        if (paymentType.equals("ipg")) {
                            openIpgPayment(provider);
                        } else if (paymentType.equals("inapp")) {
                            openInAppPayment();
                        } else {
                            SnackbarHelper.showMessage(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                        }
                    } catch (Exception e) {
                        SnackbarHelper.showMessage(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, R.drawable.snackbar_red_bg);
                    }
                    break;
                // what 7 and what 8 only close the progress dialog.
                case 7:
                    progressDialog.cancel();
                    break;
                // what 6 routes like the free flow, but forwards the payment code and token:
                // face-auth profiles go to FaceAuthFragment, approval profiles to
                // ApprovalFragment, and all others to IssueCertificateFragment.
                case 6:
                    progressDialog.cancel();
                    if (certificateProfile.getFaceAuth().equals("true")) {
                        openFaceAuthFlow();
                    } else {
                        if (certificateProfile.getRequireApproval().equals("true")) {
                            openPaymentResult();
                        } else {
                            openCertificateStep();
                        }
                    }
                    break;
                case 8:
                    progressDialog.cancel();
                    break;
            }
        }
    }

    /**
     * Forwards the arguments unchanged and adds no PAYMENT_CODE here. Nothing happens if the
     * fragment has no arguments.
     */
    private void openCertificateStep() {
        // گواهی نیاز به تایید ندارد، به مرحله صدور گواهی منتقل میشویم
        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment issuanceFragment = new IssueCertificateFragment();
            issuanceFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, issuanceFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Passes the payment manager's code and token under "PAYMENT_CODE" and "PAYMENT_Result"; it
     * depends on requestPayment having set paymentProcessor.
     */
    private void openFaceAuthFlow() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new FaceAuthFragment();
            arguments.putSerializable("PAYMENT_CODE", paymentProcessor.getPaymentCode());
            arguments.putSerializable("PAYMENT_Result", paymentProcessor.getToken());
            approvalFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same forwarding as openFaceAuthFlow, but the next fragment is ApprovalFragment.
     */
    private void openPaymentResult() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment approvalFragment = new ApprovalFragment();
            arguments.putSerializable("PAYMENT_CODE", paymentProcessor.getPaymentCode());
            arguments.putSerializable("PAYMENT_Result", paymentProcessor.getToken());
            approvalFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, approvalFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Precondition: the fragment must have arguments, because getArguments is used here without a
     * null check.
     */
    private void openInAppPayment() {
        Bundle arguments = getArguments();
        arguments.putSerializable("TRACKING_CODE", trackingCode);
        arguments.putSerializable("USER_DATA", userData);
        openPaymentFragment(arguments);
    }

    /**
     * The parameter receives the payment provider value from ResultHandler and is stored under
     * "ORDER_ID_TAG".
     */
    private void openIpgPayment(String paymentCode) {
        Bundle arguments = getArguments();
        if (arguments == null) arguments = new Bundle();
        arguments.putString("ORDER_ID_TAG", paymentCode);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment paymentFragment = new PaymentFragment();
        paymentFragment.setArguments(arguments);
        fragmentTransaction.replace(R.id.issueCertPlaceholder, paymentFragment);
        fragmentTransaction.commit();
    }

    /**
     * Adds the Base64 certificate to this fragment's arguments, or to a new Bundle, and shows
     * CertificateFragment.
     */
    private void showIssuedCertificate(String certificateData) {
        Bundle arguments = getArguments();
        if (arguments == null) arguments = new Bundle();
        CertificateFragment certificateFragment = new CertificateFragment();
        arguments.putString("ISSUED_CERTIFICATE", certificateData);
        certificateFragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.issueCertPlaceholder, certificateFragment);
        fragmentTransaction.commit();
    }

    /**
     * Hands the same argument Bundle back to UserDataFragment; nothing happens if the fragment has
     * no arguments.
     */
    public void goToPreviousStep() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment userDataFragment = new UserDataFragment();
            userDataFragment.setArguments(arguments);
            fragmentTransaction.replace(R.id.issueCertPlaceholder, userDataFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Toggles playback and stores the choice as the auto-play preference. Stopping a hint
     * therefore also disables the automatic hint on the next screen, and starting one enables it.
     */
    public void playOrStopHint(View v) {
        AppCompatImageView view = (AppCompatImageView) v;

        if (HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            view.setImageResource(R.drawable.volume_off);
            AppPreferences.setAutoPlayHint(requireContext(), false);
        } else {
            // The player starts only once preparation completes, through onHintPrepared.
            HintPlayer.playHint(requireContext(), "m43.mpeg", ConfirmationFragment::onHintPrepared);
            view.setImageResource(R.drawable.volume_high);
            AppPreferences.setAutoPlayHint(requireContext(), true);
        }
    }

    /**
     * Ignores its argument and starts the player held by HintPlayer.
     */
    private static void onHintPrepared(MediaPlayer mediaPlayer) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * The process went to the background; the error dialog in the Volley error listener is
     * suppressed until the next ON_START.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        isResumed = false;
        isStopped = true;
    }

    /**
     * The process came to the foreground, which allows the error dialog again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        isResumed = true;
        isStopped = false;
    }
}
