/*
 * Shows the applicant's data and certificate profile for confirmation and, once the box is ticked,
 * posts a signed registration request whose reply decides the next wizard screen. A reply carrying
 * a CSR and certificate is checked against the locally stored CSR and key pair, then saved as an
 * inactive certificate and displayed. A reply carrying address data instead leads to payment
 * validation through PaymentManager, whose PaymentHandler messages pick gateway payment, in-app
 * payment or the issue/face-auth step. The network callbacks, the handler and the fragment
 * transactions share the fields userData, certificateProfile, trackingCode and progressDialog.
 * Process lifecycle events set foreground/stopped, so result dialogs appear only while the app is
 * visible.
 */
package ir.co.quaberex.dastine;

import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.PaymentIsValidResponse;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.CertificateHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import app.resources.StyleIds;

import app.dialogs.ErrorDialog;
import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;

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

public class LorsavioConfirmationFragment extends Fragment implements LifecycleObserver {
    /**
     * Main-looper handler created in onCreateView; onPause and onDestroyView remove hintRunnable
     * from it so the delayed hint never fires on a view that has gone.
     */
    private Handler handler;
    /**
     * Delayed task that, two seconds after the view is built, clicks the activity's hint icon if
     * auto-play is on.
     */
    private Runnable hintRunnable;
    /**
     * Created in onCreate and passed to CertificateHelper.matchesKeyPair to check that a returned
     * certificate fits the locally held key.
     */
    private KeyOneClient keyManager;
    private CheckBox confirmCheckBox;
    private Button nextButton,previousButton;
    private TextView caNameView,profileNameView,faFirstNameView,faLastNameView,enFirstNameView,nationalCodeView,cardSerialView,jobTitleView,doctorIdView,telNoView;
    /**
     * faceAuthFlag is copied from the activity and compared with "true" in proceedAfterConfirm;
     * trackingCode is set from a successful register reply and forwarded in later fragments'
     * arguments.
     */
    private String faceAuthFlag,trackingCode;
    String certType;
    /**
     * Replaced on each startPayment call; it reports back through a PaymentHandler created at the
     * same time.
     */
    PaymentManager paymentManager;
    Bundle savedArgs;
    /**
     * Shared progress dialog: each showWaitDialog or sendRegisterRequest call replaces it, and the
     * register callbacks and PaymentHandler cancel whichever one is current.
     */
    SweetAlertDialog progressDialog;




    /**
     * Disables the view and re-enables it 500 ms later through the view's own message queue, so a
     * quick second tap cannot start the same action twice.
     */
    public static void disableViewBriefly(View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Adds the tracking code and user data to the current arguments bundle, or to a fresh bundle
     * when there are none, and hands it to PaymentInfoFragment; PaymentHandler calls this for the
     * "inapp" payment type.
     */
    private void openInAppPaymentStep() {
        Bundle issueCertArguments = getArguments();
        if (issueCertArguments == null)
            issueCertArguments = new Bundle();

        issueCertArguments.putSerializable("TRACKING_CODE", trackingCode);
        issueCertArguments.putSerializable("USER_DATA", userData);
        showPaymentFragment(issueCertArguments);
    }

    /**
     * Reached from PaymentHandler message 6. It checks the confirmation box again, because the
     * payment round trip happens after the original click.
     */
    private void proceedAfterConfirm() {
        if (confirmCheckBox.isChecked()) {
            // The match is exact and case-sensitive: a null flag, "True" or any other text takes
            // the FaceAuthFragment path.
            if (faceAuthFlag != null && faceAuthFlag.equals("true")) {
                openCertificateFragment();
            }
            else {
                openDefaultStep();
            }
        }
        else {
            SnackbarHelper.show(requireActivity(), "لطفا صحت اطلاعات را تایید کنید!", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
        }
    }



    /**
     * The orderId passed in is the payment method provider string from PaymentHandler's "ipg"
     * case, stored under ORDER_ID_TAG for PaymentFragment.
     */
    private void openIpgPayment(String orderId) {
        Bundle paymentInfoArguments = getArguments();
        if (paymentInfoArguments == null)
            paymentInfoArguments = new Bundle();

        paymentInfoArguments.putString("ORDER_ID_TAG", orderId);
        FragmentTransaction paymentFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentFragment paymentInfoFragment = new PaymentFragment();
        paymentInfoFragment.setArguments(paymentInfoArguments);
        paymentFragmentTransaction.replace(IdRes.issueCertPlaceholder, paymentInfoFragment);
        paymentFragmentTransaction.commit();
    }

    /**
     * Replaces this screen with a FaceAuthFragment that gets no arguments, so that step must load
     * what it needs by other means.
     */
    private void openDefaultStep() {
        FragmentTransaction certificateInfoFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        FaceAuthFragment certificateInfoFragment = new FaceAuthFragment();
        certificateInfoFragmentTransaction.replace(IdRes.issueCertPlaceholder, certificateInfoFragment);
        certificateInfoFragmentTransaction.commit();
    }

    /**
     * Swaps in PaymentInfoFragment in the wizard's shared placeholder, with the bundle built by
     * openInAppPaymentStep.
     */
    private void showPaymentFragment(Bundle arguments) {
        FragmentTransaction paymentInfoFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentInfoFragment paymentInfoFragment = new PaymentInfoFragment();
        paymentInfoFragment.setArguments(arguments);
        paymentInfoFragmentTransaction.replace(IdRes.issueCertPlaceholder, paymentInfoFragment);
        paymentInfoFragmentTransaction.commit();
    }

    /**
     * Acts only when this fragment has arguments; with none, no transaction is made and the user
     * stays on this screen.
     */
    private void openCertificateFragment() {
        Bundle issueCertArguments = getArguments();
        if (issueCertArguments != null) {
            FragmentTransaction issueLorsavioCertificateFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            IssueCertificateFragment issueLorsavioCertificateFragment = new IssueCertificateFragment();
            // The same bundle that brought in the profile and user data goes forward with the
            // tracking code added.
            issueCertArguments.putSerializable("TRACKING_CODE", trackingCode);
            issueLorsavioCertificateFragment.setArguments(issueCertArguments);
            issueLorsavioCertificateFragmentTransaction.replace(IdRes.issueCertPlaceholder, issueLorsavioCertificateFragment);
            issueLorsavioCertificateFragmentTransaction.commit();
        }
    }

    /**
     * Passes the server's certificate to RevokeCertificateFragment under the key
     * "DUPPLICATE_CERT"; the key must be spelled exactly as the reading fragment expects it.
     */
    private void showDuplicateCertFragment(String duplicateCert) {
        Bundle issueCertArguments = getArguments();
        if (issueCertArguments == null)
            issueCertArguments = new Bundle();

        RevokeCertificateFragment revokeCertificatefragment = new RevokeCertificateFragment();
        issueCertArguments.putString("DUPPLICATE_CERT", duplicateCert);
        revokeCertificatefragment.setArguments(issueCertArguments);
        FragmentTransaction revokeCertificateFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        revokeCertificateFragmentTransaction.replace(IdRes.issueCertPlaceholder, revokeCertificatefragment);
        revokeCertificateFragmentTransaction.commit();
    }

    /**
     * Builds an X509Certificate2 from the CSR's key id and the returned certificate text, appends
     * it to the stored inactive list, then serializes and encodes it for CertificateFragment.
     */
    private void issueCertificate(CsrContainer csrContainer, String sentCertificate) {
        X509Certificate2 x509Certificate2 = new X509Certificate2(CertProvider.MKEYONE,
                CryptoUtils.convertKeyId(csrContainer.getKeyId()),
                CertificateHelper.Companion.parseCertificate(sentCertificate),
                false);
        // Save certificate Object
        InactiveCertificates inactiveCertificates = StorageHelper.getInactiveCertificates(requireContext());
        // Read-modify-write of the stored list: it loads the list, adds this one and saves the
        // whole list back.
        inactiveCertificates.add(x509Certificate2);
        StorageHelper.saveInactiveCertificates(inactiveCertificates, requireContext());
        // The encoded string is what showIssuedCertificate puts under ISSUED_CERTIFICATE.
        String issuedCertificateStr = CryptoUtils.encodeToString(StorageHelper.serializeCertificate(x509Certificate2));
        // Only 1024 and 2048 bit keys have a stored CSR slot to clear; other lengths
        // clear none.
        if (certificateProfile.getKeyLength() == 1024) {
            // Clears the CSR used for this issue so it cannot be matched again against a later
            // reply.
            StorageHelper.clearCsr(requireContext());
        }
        else if (certificateProfile.getKeyLength() == 2048) {
            StorageHelper.clearCsr2048(requireContext());
        }
        showIssuedCertificate(issuedCertificateStr);
    }

    // Quotes a value as a JSON string literal
    private static String quoteJson(Object value) {
        // String.valueOf first, so null becomes the quoted text "null" and not a JSON null; a
        // value ab"c becomes "ab\"c" with the inner quote escaped.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Needs both the customer code and the license from the stored license body; without either it
     * only shows a snackbar. All person fields come from the userData field.
     */
    private void sendRegisterRequest(UserData data) throws JSONException, IOException, CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, UnrecoverableEntryException, KeyStoreException,
            SignatureException {
        Body activationBody = StorageHelper.getLicenseBody(requireActivity());
        String customercode = null;
        String license = null;
        if(activationBody!=null)
        {
            customercode = activationBody.getCustomercode();
            license = activationBody.getLicense();
        }
        if (customercode != null && license != null) {
            DeviceUtils deviceUtils = new DeviceUtils();
            // Signs "customercode-license-nationalCode" encoded as UTF-16LE; for example "C1",
            // "L9" and "123" give "C1-L9-123", nine characters and so 18 bytes, each ASCII
            // character followed by a zero byte.
            String signature = deviceUtils.signSha1Rsa((customercode + "-" + license+"-"+userData.getNationalCode()).getBytes(StandardCharsets.UTF_16LE));
            // The dialog cannot be cancelled by the user; onRegisterResponse or onErrorResponse
            // closes it.
            progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            progressDialog.setTitleText("ممکن است این فرایند چند دقیقه به طول انجامد. لطفا منتظر بمانید...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Adds an Email field only when the profile's email contains "@". Its value is the
            // national code joined directly to the email, so "123" and "a@b" give "123a@b". The
            // leading comma lets it follow the AgencySN line inside personData.
            String immediate="";
            if (certificateProfile.getEmail()!=null&&certificateProfile.getEmail().contains("@")){
                immediate=", Email:"+quoteJson(userData.getNationalCode()+certificateProfile.getEmail());
            }
            // Body built as text with unquoted keys and a single-quoted caName, forms the lenient
            // org.json parser in new JSONObject(params) accepts. IsForeign goes in unquoted, so
            // its text is read as a JSON literal. A parse failure throws JSONException to the
            // next-button handler.
            String params = "{\n" +
                    "\tcaName:'05' ,\n" +
                    "\tprofileName:"+quoteJson(certificateProfile.getProfileName())+",\n" +
                    "\tsignature:"+quoteJson(signature)+",\n" +
                    "\tcustomercode:"+quoteJson(customercode+"-"+ license)+",\n" +
                    "\tpersonData:{\n"+
                    "Name:"+quoteJson(userData.getFaFirstName())+",\n"+
                    "LastName:"+quoteJson(userData.getFaLastName())+",\n"+
                    "EnName:"+quoteJson(userData.getLaFirstName())+",\n"+
                    "EnLastName:"+quoteJson(userData.getLaLastName())+",\n"+
                    "NationalCode : "+quoteJson(userData.getNationalCode())+",\n"+
                    "IsMan :"+quoteJson(userData.getIsMan())+",\n"+
                    "PostalCode : "+quoteJson(userData.getPostalCode())+",\n"+
                    "Telephone : "+quoteJson(userData.getMobileNo())+",\n"+
                    "IsForeign : "+userData.getIsForeign()+",\n"+
                    "BirthCertificateID :"+quoteJson(userData.getBirthCertificateId())+",\n"+
                    "BirthDate : "+quoteJson(userData.getEnBirthDate())+",\n"+
                    "AgencySN: "+quoteJson(userData.getDoctorId())+"\n"
                    +immediate
                    +"}\n"+
                    "}";
            // Register the user data
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://api.certservice.example/api/RegisterInfo",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply can arrive after the fragment is detached; requireActivity
                            // and requireContext below would then throw, so the reply is dropped.
                            if (!isAdded()) return;
                            onRegisterResponse(response);
                        }

                        public void onRegisterResponse(JSONObject response) {

                            // Closing the dialog first means every branch below, including both
                            // catch blocks, starts with it gone.
                            progressDialog.cancel();
                            try {
                                // A missing IsSuccess throws JSONException and ends in the error
                                // dialog.
                                boolean isSuccess = response.getBoolean("IsSuccess");
                                if (isSuccess) {
                                    // Kept both in the field, for startPayment and later
                                    // arguments, and in storage.
                                    trackingCode = response.getString("TrackingCode");
                                    StorageHelper.saveTrackingCode(trackingCode, getActivity());// Store tracking code

                                    CsrContainer storedCsr = null;

                                    // Description holds JSON text, so it is parsed a second time
                                    // to reach CSR, Certificate and the address fields.
                                    String jsondata = response.getString("Description");
                                    JSONObject jsonObject = new JSONObject(jsondata);
                                    String csrx = jsonObject.getString("CSR");
                                    String cerx = jsonObject.getString("Certificate");
                                    // A CSR longer than 10 characters marks a reply that already
                                    // holds a certificate; shorter values such as "" or "null" (4
                                    // characters) take the address branch.
                                    if (csrx != null && csrx.length() > 10) {
                                        // The stored CSR slot is chosen by key length: 1024 reads
                                        // the 1024 slot, and any other length reads the 2048 slot.
                                        if (certificateProfile.getKeyLength() == 1024) {
                                            storedCsr = StorageHelper.getCsr(requireContext());
                                        } else {
                                            storedCsr = StorageHelper.getCsr2048(requireContext());
                                        }
                                        // Only an exact text match with the locally stored CSR
                                        // counts as this device's request. Otherwise the
                                        // certificate is treated as a duplicate and the user is
                                        // offered revocation.
                                        if (storedCsr != null && csrx.equals(storedCsr.getCsr())) {
                                            if (CertificateHelper.Companion.matchesKeyPair(cerx, storedCsr, keyManager)) {
                                                // Save the certificate and show the info
                                                issueCertificate(storedCsr, cerx);
                                            } else {
                                                SnackbarHelper.show(requireActivity(), "گواهی صادر شده با کلید عمومی انطباق ندارد!", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                                            }
                                        } else {
                                            showDuplicateCertError(cerx);
                                        }
                                    } else {
                                        // Address branch: copies the server's address, city,
                                        // province and agency serial into userData and persists
                                        // it. A missing key throws and shows the error dialog.
                                        userData.setAddress(jsonObject.getString("Address"));
                                        userData.setCity(jsonObject.getString("City"));
                                        userData.setState(jsonObject.getString("ProvinceName"));
                                        userData.setAgencySerialNumber(jsonObject.getString("AgencySN"));
                                        StorageHelper.saveUserData(userData, getActivity());

                                        // The continue dialog only appears while the app is
                                        // visible. Otherwise only a snackbar is shown, payment is
                                        // not started, and the user must press next again.
                                        if (foreground && !stopped) {
                                            SuccessDialog dialog2 = new SuccessDialog(getActivity(), "توجه!", "فرایند بررسی مشخصات با موفقیت انجام شد.", "ادامه");
                                            dialog2.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    LorsavioConfirmationFragment.disableViewBriefly(v);
                                                    dialog2.dismiss();
                                                    // Start payment process
                                                    startPayment(trackingCode, certificateProfile.getPrice());
                                                }
                                            });
                                            dialog2.show();
                                        }
                                        else {
                                            SnackbarHelper.show(requireActivity(), "فرایند بررسی اولیه مشخصات با خطا روبرو نشد.\r\nلطفاً به برنامه بازگشته و مجدد نلاش کنید.", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_green_bg);
                                        }

                                    }
                                } else {

                                    // Failure reply: the server's Description is shown both as a
                                    // toast and as a snackbar, and the dialog follows only while
                                    // the app is in the foreground.
                                    StyleableToast.makeText(getActivity(), response.getString("Description"), Toast.LENGTH_LONG, StyleIds.myToast_Is_Error).show();
                                    SnackbarHelper.show(requireActivity(), response.getString("Description"), (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                                    if (foreground && !stopped) {
                                        ErrorDialog dialog2 = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
                                        dialog2.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                LorsavioConfirmationFragment.disableViewBriefly(v);
                                                dialog2.dismiss();
                                            }
                                        });
                                        dialog2.show();
                                    }
                                }
                            } catch (JSONException e) {

                                // JSON errors and other failures, such as those thrown by the
                                // storage or certificate helpers, show the same snackbar and
                                // dialog.
                                SnackbarHelper.show(requireActivity(), e.toString(), (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                                if (foreground && !stopped) {
                                    ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
                                    errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LorsavioConfirmationFragment.disableViewBriefly(v);
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                }
                                e.printStackTrace();
                            } catch (Exception e) {
                                SnackbarHelper.show(requireActivity(), e.toString(), (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                                if (foreground && !stopped) {
                                    ErrorDialog errorDialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
                                    errorDialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LorsavioConfirmationFragment.disableViewBriefly(v);
                                            errorDialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                }
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // Same detached-fragment guard as the success path, before the dialog
                            // is cancelled.
                            if (!isAdded()) return;
                            progressDialog.cancel();
                            SnackbarHelper.show(requireActivity(), e.toString(), (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                            if (foreground && !stopped) {
                                ErrorDialog dialog = new ErrorDialog(getActivity(), "پایان فرایند", "فرایند بررسی مشخصات با خطا مواجه شد.", "متوجه شدم");
                                dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        LorsavioConfirmationFragment.disableViewBriefly(v);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
            ) {

                // Volley's JsonObjectRequest default adds a charset to the content type; this
                // returns plain "application/json" for the body type.
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public Map getHeaders() {
                    // Replaces any default headers with just the JSON content type.
                    Map headers = new HashMap();
                    headers.put("Content-Type", "application/json;charset=UTF-8");
                    return headers;
                }

            };


            // A new queue per request; nothing here keeps or stops it.
            RequestQueue queue = Volley.newRequestQueue(getActivity());


            // Set the request timeout
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            queue.add(jsonObjectRequest);
        } else {
            SnackbarHelper.show(requireActivity(), "عدم اعتبار مجوز فعالسازی!", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
        }
    }

    /**
     * Shows a non-cancellable progress dialog with the given title and a 0.3 dim behind it. The
     * window is null-checked before the dim is set.
     */
    private void showWaitDialog(String message) {
        progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setCancelable(false);
        progressDialog.setTitleText(message);
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount((float) 0.3);
        progressDialog.show();
    }

    /**
     * Two-button dialog about the duplicate: the cancel button only closes it, while the ok button
     * closes it and opens revocation with the server's certificate.
     */
    private void showDuplicateCertError(String cerx) {
        SuccessTwoButtonDialog dialog2 = new SuccessTwoButtonDialog(requireContext(), "خطا در صدور گواهی", getResources().getString(R.string.duplicate_cert_error), "خیر", "بله");
        dialog2.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog2.dismiss();
            }
        });
        dialog2.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog2.dismiss();
                showDuplicateCertFragment(cerx);
            }
        });
        dialog2.show();
    }

    /**
     * REQUEST_TAG_val is the tracking code. A non-numeric amount such as "12.5" or null makes
     * Long.parseLong throw; the catch closes the wait dialog and shows a snackbar instead of
     * validating.
     */
    private void startPayment(String REQUEST_TAG_val, String amount) {
        // Handler's no-argument constructor binds to the calling thread's looper; this runs from a
        // click on the main thread, so handleMessage runs there too.
        LorsavioConfirmationFragment.PaymentHandler paymentHandler = new LorsavioConfirmationFragment.PaymentHandler();
        paymentManager = new PaymentManager("YOUR_PAYMENT_CLIENT_ID", getActivity(), paymentHandler);
        showWaitDialog("لطفا منتظر بمانید.");
        try {
            long preiceVal = Long.parseLong(amount);
            paymentManager.validateOrderPayment(REQUEST_TAG_val, preiceVal, userData.getNationalCode());
        } catch (Exception ee) {
            if (progressDialog.isShowing())
                progressDialog.cancel();
            SnackbarHelper.show(requireActivity(), "خطا در بررسی وضعیت پرداخت!", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
        }
    }

    /**
     * Routes PaymentManager results by msg.what: 7 and 8 only close the wait dialog, 6 closes it
     * and continues as after confirmation, and 5 reads a PaymentIsValidResponse from msg.obj. Any
     * other value leaves the dialog showing.
     */
    public class PaymentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    progressDialog.cancel();
                    break;
                case 7:
                    progressDialog.cancel();
                    break;
                case 6:
                    progressDialog.cancel();
                    proceedAfterConfirm();
                    break;
                case 5:
                    progressDialog.cancel();
                    try {
                        progressDialog.cancel();
                        // The cast and the getters are inside the try, so a wrong obj type or a
                        // null payment method ends in the error snackbar.
                        PaymentIsValidResponse paymentVerifyResponseObj = (PaymentIsValidResponse) msg.obj;

                        String paymentPaymentMethodType = paymentVerifyResponseObj.getPaymentMethod().getType();
                        String paymentPaymentMethodTypeProvider = paymentVerifyResponseObj.getPaymentMethod().getProvider();
                        // A null type throws on equals and is caught below. An unknown type such
                        // as "card" shows the same snackbar as an error.
                        if (paymentPaymentMethodType.equals("ipg")) {
                            openIpgPayment(paymentPaymentMethodTypeProvider);
                        }
                        else if (paymentPaymentMethodType.equals("inapp")) {
                            openInAppPaymentStep();
                        }
                        else {
                            SnackbarHelper.show(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                        }
                    } catch (Exception e) {
                        SnackbarHelper.show(requireActivity(), "دریافت اطلاعات پرداخت با خطا مواجه شد، لطفا دوباره تلاش کنید.", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                    }
                    break;
            }
        }
    }

    /**
     * Puts the encoded certificate under ISSUED_CERTIFICATE in the current or a fresh bundle and
     * swaps in CertificateFragment.
     */
    private void showIssuedCertificate(String issuedCertificateStr) {
        Bundle issuedCertificatetArguments = getArguments();
        if (issuedCertificatetArguments == null)
            issuedCertificatetArguments = new Bundle();

        // Show the new certificate
        CertificateFragment certificateFragment = new CertificateFragment();
        issuedCertificatetArguments.putString("ISSUED_CERTIFICATE", issuedCertificateStr);
        certificateFragment.setArguments(issuedCertificatetArguments);
        FragmentTransaction revocationRequestFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        revocationRequestFragmentTransaction.replace(IdRes.issueCertPlaceholder, certificateFragment);
        revocationRequestFragmentTransaction.commit();
    }

    /**
     * Tracks whether the app is in the foreground.
     **/
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        // Registered on ProcessLifecycleOwner, so this reflects the whole app going to the
        // background, not just this fragment. Both flags always change together.
        foreground = false;
        stopped = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        // addObserver replays events up to the current state, so a visible app gets ON_START as
        // soon as onCreateView registers this observer.
        foreground = true;
        stopped = false;
    }

    /**
     * Java defaults both to false, so until ON_START arrives, foreground is false and the result
     * dialogs are skipped.
     */
    boolean foreground;
    boolean stopped;
    UserData userData;
    CertificateProfile certificateProfile;
    String idinSignature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StorageHelper.getLicenseBody(getActivity());

        // The key client must exist before any register reply is handled, since matchesKeyPair
        // uses it.
        keyManager = new KeyOneClient(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lorsavio_confirmation, container, false);

        Bundle arguments = getArguments();

        // Installs a global ViewPump with a Calligraphy default font each time the view is
        // created; it affects inflation app-wide, not just this layout.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build()))
                .build());

        // Add the observer
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        certType = ((IssueCertificateWizardActivity)getActivity()).certType;
        faceAuthFlag = ((IssueCertificateWizardActivity)getActivity()).faceAuthFlag;

        // Arguments take priority. The null checks below still fall back to storage for any value
        // the arguments lack.
        if (arguments != null) {
            savedArgs=arguments;
            idinSignature = (String) arguments.getSerializable("IDIN_SIGNATURE");
            certificateProfile = (CertificateProfile) arguments.getSerializable("CERTIFICATE_PROFILE_TAG");
            userData = (UserData) arguments.getSerializable("USER_DATA");

        }
        else {
            certificateProfile = (CertificateProfile) StorageHelper.getCertificateProfile(getActivity());
            userData = (UserData) StorageHelper.getUserData(getActivity());
        }

        if (certificateProfile == null) {
            certificateProfile = StorageHelper.getCertificateProfile(requireContext());
        }

        if (userData == null) {
            userData = (UserData) StorageHelper.getUserData(requireContext());
        }

        caNameView = view.findViewById(IdRes.lblCaName);
        profileNameView = view.findViewById(IdRes.lblProfileName);
        faFirstNameView = view.findViewById(IdRes.lblFaFisrtName);
        faLastNameView = view.findViewById(IdRes.lblFaLastName);
        enFirstNameView = view.findViewById(IdRes.lblEnFirstName);
        nationalCodeView = view.findViewById(IdRes.lblNationalCode);
        cardSerialView = view.findViewById(IdRes.lblCardSerialNumber);
        jobTitleView = view.findViewById(IdRes.lblJobTitle);
        doctorIdView = view.findViewById(IdRes.lblDoctorId);
        telNoView = view.findViewById(IdRes.lblTelNo);
        confirmCheckBox = view.findViewById(IdRes.chkConfirm);
        previousButton = view.findViewById(IdRes.btn_ConfirmPrevious);
        nextButton = view.findViewById(IdRes.btn_ConfirmNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                DeviceUtils.disableViewFor500ms(v);
                // The box is checked here before any network call; proceedAfterConfirm checks it
                // again after payment.
                if (confirmCheckBox.isChecked())
                {
                    // Only a JSON build error gives the user a message; the key, signature and IO
                    // exceptions are printed only.
                    try {
                        sendRegisterRequest(userData);
                    } catch (JSONException e) {
                        SnackbarHelper.show(requireActivity(), "فرایند بررسی مشخصات با خطا مواجه شد.", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnrecoverableEntryException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    } catch (SignatureException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    SnackbarHelper.show(requireActivity(), "لطفا صحت اطلاعات را تایید کنید!", (((IssueCertificateWizardActivity) requireActivity()).drawerLayout), DrawableRes.snackbar_red_bg);

                }
            }
        });
        // The back button calls openNextStep, which goes to CertificateInfoFragment.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                disableViewBriefly(v);
                openNextStep();
            }
        });

        // The hint icon lives in the activity layout, not this fragment's view, so it is looked up
        // through requireActivity.
        AppCompatImageView ivPlayHint = requireActivity().findViewById(IdRes.ivPlayHint);
        if(!AppPreferences.getAutoPlayHint(requireContext()))
        {
            ivPlayHint.setImageResource(DrawableRes.volume_off);
        }
        requireActivity().findViewById(IdRes.ivPlayHint).setOnClickListener(this::playOrStopHint);

        // Initialize Handler and Runnable
        handler = new Handler(Looper.getMainLooper());
        // The attach check skips the click if this view is no longer on screen when the two
        // seconds end.
        hintRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if the nextButton is attached to the window
                if (nextButton.isAttachedToWindow()) {
                    // The click goes through playOrStopHint, which stops instead of playing if a
                    // hint is already running.
                    if(AppPreferences.getAutoPlayHint(requireContext()))
                    {
                        requireActivity().findViewById(IdRes.ivPlayHint).performClick();
                    }
                }
            }
        };

        // Schedule the Runnable for 2 seconds (2000 milliseconds) later
        handler.postDelayed(hintRunnable, 2000);
        String jobTitle = ((IssueCertificateWizardActivity)getActivity()).certType;
        // A nurse certificate type gets a different label before the job number; a null type gets
        // the default label.
        if(jobTitle!=null&&jobTitle.equals(getString(R.string.Cert_Type_Nurse))) {
            jobTitleView.setText("شماره پرستاری:");
        } else {
            jobTitleView.setText("شماره نظام:");
        }
        fillLabels();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove any pending posts of the hintRunnable
        handler.removeCallbacks(hintRunnable);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        // Releases the shared hint player so audio does not continue after the view is gone.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels a pending auto-play and releases the player; the two-second
        // delay is not rescheduled on resume.
        handler.removeCallbacks(hintRunnable);
        HintPlayer.release();
    }

    /**
     * Needs certificateProfile and userData to be set, as onCreateView does just before this call.
     * The card serial is shown only when the profile's face-auth value is exactly "true".
     */
    public void fillLabels() {
        caNameView.setText(R.string.CA_NAME);
        profileNameView.setText(certificateProfile.getProfileName());
        faFirstNameView.setText(userData.getFaFirstName());
        faLastNameView.setText(userData.getFaLastName());
        // The Latin first and last names share one label, joined by a single space.
        enFirstNameView.setText(userData.getLaFirstName() + " " + userData.getLaLastName());
        nationalCodeView.setText(userData.getNationalCode());
        doctorIdView.setText(userData.getDoctorId());
        if (certificateProfile.getFaceAuth().equals("true")) {
            cardSerialView.setText(userData.getCardSerialNumber());
        } else {
            cardSerialView.setText("غیرفعال");
        }
        telNoView.setText(userData.getMobileNo());

    }

    /**
     * Replaces this screen with a CertificateInfoFragment that gets no arguments; the result of
     * getArguments() below is not used.
     */
    public void openNextStep() {

        getArguments();

        FragmentTransaction certificateInfoFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        CertificateInfoFragment certificateInfoFragment = new CertificateInfoFragment();

        certificateInfoFragmentTransaction.replace(IdRes.issueCertPlaceholder, certificateInfoFragment);
        certificateInfoFragmentTransaction.commit();

    }

    /**
     * Starts HintPlayer's shared player; the player passed in is not used.
     */
    private static void  startHintPlayback(MediaPlayer player) {
        MediaPlayer mediaPlayer = HintPlayer.getMediaPlayer();
        mediaPlayer.start();
    }

    /**
     * Toggles the hint and stores the choice, so stopping a hint by hand also turns auto-play off
     * for later screens. Any exception is swallowed, leaving the icon and preference unchanged.
     */
    public void playOrStopHint(View view) {
        try {
            AppCompatImageView image = (AppCompatImageView) view;
            MediaPlayer mediaPlayer = HintPlayer.getMediaPlayer();
            if (mediaPlayer.isPlaying()) {
                HintPlayer.stopPlayback();
                image.setImageResource(DrawableRes.volume_off);
                AppPreferences.setAutoPlayHint(requireContext(), Boolean.FALSE);
            }
            else
            {
                String filename="m43.mpeg";
                // Playback is started in the callback given to HintPlayer.playHint.
                HintPlayer.playHint(requireContext(), filename, (player) -> {
                    LorsavioConfirmationFragment.startHintPlayback(player);
                });
                image.setImageResource(DrawableRes.volume_high);
                AppPreferences.setAutoPlayHint(requireContext(), Boolean.TRUE);
            }
        }
        catch (Exception e)
        {
            // Playback errors are ignored
        }
    }

}
