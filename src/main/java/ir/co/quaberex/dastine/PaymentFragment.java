/*
 * Drives the payment step of the certificate-issue wizard. The fragment shows the profile price,
 * and its Next button asks the host activity's payment manager for a payment token, while a
 * PaymentHandler installed on that activity turns result messages into UI actions. A token result
 * opens its redirect URL outside the app. A verified payment is saved and forwarded, under
 * paymentCodeKey, to a face-auth, approval or issue fragment chosen from the certificate profile.
 * onCreateView must run before any request, because it loads the profile, user data and tracking
 * code and creates the handler and payment manager on the activity.
 */
package ir.co.quaberex.dastine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.io.IOException;

import snackbar.SnackbarHelper;

import prirobex.CertificateProfile;
import prirobex.UserData;

public class PaymentFragment extends Fragment {

    public String appLicenseKey = "APP_LICENSE";
    public String userDataKey = "USERDATA_TAG";
    /**
     * Bundle key under which paymentToken is handed to whichever fragment replaces this one.
     */
    public static String paymentCodeKey = "PAYMENT_CODE";
    /**
     * Null until message 12 sets it, so a retry started by message 11 forwards null under
     * paymentCodeKey.
     */
    String paymentToken;
    /**
     * Replaced on every showProgress call; only the handler's cases 9 and 10 cancel it.
     */
    ProgressDialog progressDialog;
    private CertificateProfile certificateProfile;
    private UserData userData;
    private TextView priceLabel;
    private Button nextButton;
    private Button previousButton;
    private String orderId;
    private String trackingCode;

    /**
     * Replaced in onCreateView when the IPG_URL argument is present and non-empty.
     */
    private String ipgUrl = "https://gateway.example/startpayment";
    IssueCertificateWizardActivity wizardActivity;
    private String firstParam;
    private String secondParam;

    /**
     * ACTION_VIEW hands the URL to whatever app handles it, usually a browser, so the user leaves
     * this screen.
     */
    private void openLink(String url){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);


    }

    /**
     * Face auth takes priority over approval, and each flag must be exactly the string "true"
     * ("True" does not match). A null flag makes equals throw, and case 12 catches that and shows
     * its navigation-error message.
     */
    private void proceedToNextStep(){
        if(certificateProfile.getFaceAuth().equals("true"))
            replaceWithFaceAuthFragment();
        else
        if(certificateProfile.getRequireApproval().equals("true"))
            replaceWithApprovalFragment();
        else
            replaceWithDefaultFragment();
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, which
     * is the main thread in onCreateView, so every message is handled on the UI thread. Codes 9 to
     * 12 are handled and all others are ignored.
     */
    public class PaymentHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String message;
            switch (msg.what){
                // payment token request failed
                case 9:{
                    message = "خطا در شروع فرایند پرداخت";
                    try {
                        progressDialog.cancel();
                        if(msg.obj instanceof GetPaymentTokenResult) {
                            message = ((GetPaymentTokenResult)msg.obj).getErrorMessage();

                        }
                        SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity)requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    }
                    catch (Exception e){
                        SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity)requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    }
                    break;
                }
                // payment token received, open the gateway page
                case 10:{
                    try{
                        progressDialog.cancel();
                        if(msg.obj instanceof GetPaymentTokenResult) {
                            wizardActivity.paymentTokenResult = (GetPaymentTokenResult) msg.obj;
                        }
                        if(wizardActivity.paymentTokenResult.getRedirectURL() != null) {
                            openLink(wizardActivity.paymentTokenResult.getRedirectURL());
                        }
                    }
                    catch (Exception e){
                    }
                    break;
                }
                // payment verification failed
                case 11:{
                    message = "خطا در تایید فرایند پرداخت";
                    SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity)requireActivity()).drawerLayout, DrawableRes.snackbar_red_bg);
                    replaceWithPaymentFragment();

                    break;
                }
                // payment verified, msg.obj holds the payment code
                case 12:{
                    try {
                        message = "تایید فرایند پرداخت با موفقیت انجام شد";
                        SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_green_bg);

                        paymentToken = (String) msg.obj;
                        StorageHelper.savePaymentCode(paymentToken, requireContext());

                        proceedToNextStep();
                    }
                    catch (Exception ex){
                        message = "خطا در انتقال به صفحه بعد";
                        SnackbarHelper.show(requireActivity(), message, ((IssueCertificateWizardActivity) requireActivity()).drawerLayout, DrawableRes.snackbar_green_bg);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * All four replace methods work alike. Each takes this fragment's own arguments Bundle (or a
     * new one), adds paymentToken to it, gives it to the new fragment and swaps that fragment into
     * issueCertPlaceholder. commit schedules the swap rather than doing it immediately.
     */
    private void replaceWithPaymentFragment() {
        Bundle args = getArguments();
        if(args == null)
            args = new Bundle();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment paymentFragment = new PaymentFragment();
        args.putSerializable(PaymentFragment.paymentCodeKey, paymentToken);
        paymentFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, paymentFragment);
        transaction.commit();
    }

    private void replaceWithApprovalFragment() {
        Bundle args = getArguments();
        if(args == null)
            args = new Bundle();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment approvalFragment = new ApprovalFragment();
        args.putSerializable(PaymentFragment.paymentCodeKey, paymentToken);
        approvalFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, approvalFragment);
        transaction.commit();
    }

    private void replaceWithFaceAuthFragment() {
        Bundle args = getArguments();
        if(args == null)
            args = new Bundle();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment faceAuthFragment = new FaceAuthFragment();
        args.putSerializable(PaymentFragment.paymentCodeKey, paymentToken);
        faceAuthFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
        transaction.commit();
    }
    /**
     * This is the path when neither flag is "true", and it opens IssueCertificateFragment despite
     * the local variable's name.
     */
    private void replaceWithDefaultFragment() {
        Bundle args = getArguments();
        if(args == null)
            args = new Bundle();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment faceAuthFragment = new IssueCertificateFragment();
        args.putSerializable(PaymentFragment.paymentCodeKey, paymentToken);
        faceAuthFragment.setArguments(args);
        transaction.replace(IdRes.issueCertPlaceholder, faceAuthFragment);
        transaction.commit();
    }

    /**
     * Starts a new wizard activity with no intent flags, so it opens on top of the current one.
     */
    private void returnToWizard(){
        Intent intent = new Intent(getActivity(), IssueCertificateWizardActivity.class);
        startActivity(intent);
    }

    /**
     * Turns the view off for 500 ms to absorb repeated taps, then turns it back on from a Runnable
     * posted to the view.
     */
    public static void disableTemporarily(final View v) {
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            public void run() {
                v.setEnabled(true);
            }
        }, 500L);
    }

    /**
     * Generates an order id only when none came in the arguments and keeps it in the field, so
     * repeated taps reuse the same id. The price string must parse as an int, or Integer.valueOf
     * throws before any request is made. Example: caName "CA1" and profileName "Gold" give
     * "cert:CA1-Gold". The signer field joins the signer id and the stored license with "-". The
     * outcome arrives later through PaymentHandler as message 9 or 10.
     */
    private void requestPayment(){

        showProgress("لطفا منتظر بمانید ...");
        String caName = certificateProfile.getCaName();
        if(orderId == null || orderId.isEmpty())
            orderId = SignerProfile.Companion.newOrderId();

        String boomiProfile = "cert:" + caName + "-" + certificateProfile.getProfileName();


        wizardActivity.paymentManager.getPaymentToken2(orderId
                , Integer.valueOf(certificateProfile.getPrice())
                , ""
                , userData.getMobileNo()
                , userData.getNationalCode()
                , SignerProfile.Companion.getSignerIdNumber() + "-" + StorageHelper.getLicense(requireContext())
                , trackingCode
                , boomiProfile
                , userData.getFaFirstName() + " " + userData.getFaLastName());

    }

    /**
     * Non-cancelable, so only the handler can dismiss it. The window may be null, hence the check
     * before setting a 0.3 dim.
     */
    private void showProgress(String message){
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        if(progressDialog.getWindow() != null)
            progressDialog.getWindow().setDimAmount(.3f);
        progressDialog.show();
    }

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so
     * state must come from arguments, not from constructor parameters.
     */
    public PaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_custom_ipg_payment, container, false);
        // Installs the font interceptor each time the view is created, with AttrIds.fontPath as
        // the attribute that names a per-view font.
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/desired_font.ttf")
                        .setFontAttrId(AttrIds.fontPath)
                        .build())).build());

        nextButton = (Button)v.findViewById(IdRes.btn_paymentNext);
        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                DeviceUtils.disableViewFor500ms(view);
                requestPayment();

            }
        });

        previousButton = (Button)v.findViewById(IdRes.btn_PaymentPrevious);
        previousButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                disableTemporarily(view);
                returnToWizard();
            }
        });
        priceLabel = (TextView)v.findViewById(IdRes.lblPricePaymentFragment);

        // Keys read from the arguments: CERTIFICATE_PROFILE, USER_DATA, TRACKING_CODE,
        // ORDER_ID_TAG and IPG_URL. Any value missing here is filled from StorageHelper below, and
        // so is an empty tracking code.
        Bundle bundle = getArguments();
        if(bundle != null){
            certificateProfile = (CertificateProfile) bundle.getSerializable("CERTIFICATE_PROFILE");
            userData = (UserData) bundle.getSerializable("USER_DATA");
            trackingCode = bundle.getString("TRACKING_CODE");
            orderId = bundle.getString("ORDER_ID_TAG");
            String ipgUrlStr = (String) bundle.getSerializable("IPG_URL");
            if(ipgUrlStr != null && !ipgUrlStr.isEmpty())
                ipgUrl = ipgUrlStr;
        }
        if(certificateProfile == null){
            certificateProfile = StorageHelper.getCertificateProfile(requireContext());
        }
        if(userData == null){
            userData = StorageHelper.getUserData(requireContext());
        }
        if(trackingCode == null || trackingCode.equals(""))
            trackingCode = StorageHelper.getTrackingCode(requireContext());

        // Looked up in the activity's layout, not this fragment's view. A missing view would make
        // the next line throw.
        View lblHint = requireActivity().findViewById(IdRes.ivPlayHint);
        lblHint.setOnClickListener(this::playOrStopHint);

        priceLabel.setText(certificateProfile.getPrice());
        wizardActivity = (IssueCertificateWizardActivity) getActivity();
        // Each new view replaces the activity's handler and payment manager, and the manager
        // receives this handler so it can post the 9 to 12 results to it.
        wizardActivity.handler = new PaymentHandler();
        wizardActivity.paymentManager = new PaymentManager("YOUR_PAYMENT_CLIENT_ID", requireContext(), wizardActivity.handler);

        return v;
    }

    /**
     * click handler of the hint button; currently does nothing
     */
    public void playOrStopHint(View view) {
    }

    /**
     * Argument keys read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


}
