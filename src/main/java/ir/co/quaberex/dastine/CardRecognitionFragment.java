/*
 * Runs the smart-card step of a certificate-issuing wizard: it reads a certificate from the card,
 * checks it against stored data, fetches a profile from a server, then asks for the card PIN and
 * signs a statement with the card. readCertificateFromCard selects the card's first certificate,
 * pulls names and IDs from its subject DN, builds userData, and calls fetchCaProfile.
 * fetchCaProfile's response listener stores certificateProfile and opens showPinDialog.
 * verifyPinAndSign then reads the card, builds and signs assertionMessage, and goToConfirmation
 * passes userData, certificateProfile, certificate, the signature and the message to the next
 * fragment through the arguments bundle. Each step reads fields set by the step before it, so the
 * steps must run in this order.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.co.quaberex.dastine.model.CaProfileInfoList;
import ir.co.quaberex.dastine.model.Profile;
import ir.co.quaberex.dastine.model.SubjectOIDs;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.NfcMode;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.IdCardInfo;
import ir.co.quaberex.dastinemodule.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import snackbar.SnackbarHelper;

import app.dialogs.SuccessTwoButtonDialog;

import encoding.Base64Util;

import org.json.JSONObject;

import taldabex.RequestSingleton;

import prirobex.CertificateProfile;
import prirobex.KeyOneClient;
import smartcard.core.ErrorCode;
import prirobex.UserData;
import prirobex.X509Certificate2;

public class CardRecognitionFragment extends Fragment {
    /**
     * Built in onCreateView and shown only while the profile request is in flight; fetchCaProfile
     * needs it to exist already.
     */
    private ProgressDialog progressDialog;
    AppCompatButton cancelButton;
    private X509Certificate2 certificate;
    private String assertionMessage;
    AppCompatButton previousButton;
    UserData userData = null;
    /**
     * One-slot holder that the response listener in fetchCaProfile fills with the parsed server
     * reply.
     */
    CaProfileInfoList[] caProfileInfos = new CaProfileInfoList[1];
    Crypto crypto;

    /**
     * Stays null until a profile with the expected name is found in the server reply;
     * fetchCaProfile tests for null after its loop to report that no profile matched.
     */
    CertificateProfile certificateProfile = null;
    private final NfcAdapter nfcAdapter = null;


    /**
     * Reads the card's certificate, checks its national ID and builds userData; any exception
     * thrown along the way, including UnsupportedEncodingException from fetchCaProfile, ends in
     * the catch at the bottom with the certificate-not-found snackbar.
     */
    private void readCertificateFromCard() {
        try {

            String subjectDN = "";
            // The network check comes first, because the profile fetched at the end of this method
            // needs the server.
            if (!DeviceUtils.isNetworkAvailable(requireContext())) {
                SnackbarHelper.show(getContext(), "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                        ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                return;
            } else {
                crypto = App.crypto;
                // Empty filters are passed, and only the first returned entry is used; an empty or
                // null list counts as no certificate.
                List returnObject = crypto.getCertificates("", "");
                if (returnObject != null && returnObject.size() > 0) {
                    certificate = (X509Certificate2) returnObject.get(0);

                    // The chosen certificate is selected by its subject DN string, and only an
                    // exact SUCCESSFUL result code lets the method go on.
                    String resultMessage = crypto.selectCertificate(certificate.getCertificate().getSubjectDN().toString());
                    if (!resultMessage.equals(ErrorCode.SUCCESSFUL.toString())) {
                        SnackbarHelper.show(getContext(), "گواهی یافت نشد!",
                                ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                        return;
                    }
                } else {
                    SnackbarHelper.show(getContext(), "گواهی یافت نشد!",
                            ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                    return;
                }

            }
            subjectDN = certificate.getCertificate().getSubjectDN().toString();


            // Each attribute is first looked up by its short name, such as "SURNAME=", and then by
            // its OID form (the OID followed by "="), because a DN string can show either form; a
            // null from extractAfter means neither form was found.
            String ln = DeviceUtils.extractAfter(subjectDN, "SURNAME=");
            if (ln == null) {
                ln =  DeviceUtils.extractAfter(subjectDN, SubjectOIDs.SURNAME.getOid() + "=");
            }
            String fn = DeviceUtils.extractAfter(subjectDN, "GIVENNAME=");
            if (fn == null) {
                fn = DeviceUtils.extractAfter(subjectDN, SubjectOIDs.GIVENNAME.getOid() + "=");
            }

            String nid = DeviceUtils.extractAfter(subjectDN, "UID=");
            if (nid == null) {
                nid =  DeviceUtils.extractAfter(subjectDN, SubjectOIDs.UID.getOid() + "=");
            }

            // If no license body is stored, any card passes; otherwise the card's UID must equal
            // the national ID saved at activation, or the mismatch snackbar is shown.
            Body body = StorageHelper.getLicenseBody(getContext());
            if (body == null || nid.equals(body.getNationalid())) {
                String npi = DeviceUtils.extractAfter(subjectDN,"SERIALNUMBER=");
                if (npi == null) {
                    npi =  DeviceUtils.extractAfter(subjectDN,SubjectOIDs.SERIALNUMBER.getOid() + "=");
                }
                String DoctorTitle = DeviceUtils.extractAfter(subjectDN,"OU=");
                if (DoctorTitle == null) {
                    DoctorTitle =  DeviceUtils.extractAfter(subjectDN,SubjectOIDs.OU.getOid() + "=");
                }

                String DoctorSpeciality = DeviceUtils.extractAfter(subjectDN,"T=");
                String OrganizationT = DeviceUtils.extractAfter(subjectDN,"O=");
                String Country = DeviceUtils.extractAfter(subjectDN,"C=");

                StorageHelper.getMobile(getActivity());
                // The stored UserData is read only to carry over the mobile number and card
                // serial; the object is then replaced by one built from the DN values.
                userData = StorageHelper.getUserData(getActivity());

                // Country is fixed to "IR". The mobile number comes from the stored UserData when
                // there is one, and from StorageHelper.getMobile otherwise. The card serial is
                // empty when no UserData is stored.
                userData = new UserData("",
                        "",
                        fn,
                        "",
                        ln,
                        "",
                        nid,
                        "",
                        "",
                        "",
                        "IR",
                        "",
                        "",
                        "",
                        "",
                        userData == null ? StorageHelper.getMobile(getActivity()) : userData.getMobileNo(),
                        userData != null ? userData.getCardSerialNumber() : "",
                        "",
                        npi
                );

                // The same "05" is later written into the CertificateProfile built in the response
                // listener.
                fetchCaProfile("05", getActivity());

            } else {
                String nidStr = "IDCard NID:" + nid;
                SnackbarHelper.show(getContext(),
                        "کد ملی ارائه شده هنگام فعالسازی برنامه با کد ملی ثبت شده در کارت هوشمند پزشک تطابق ندارد!",
                        ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                return;
            }
        } catch (Exception e) {
            SnackbarHelper.show(getContext(), "گواهی یافت نشد!",
                    ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When NFC is switched off, the user is offered a shortcut to the NFC settings before the
        // view is built.
        int nfcState = DeviceUtils.getNfcState(getActivity());
        if (nfcState == NfcMode.NFC_OFF.code) {
            showNfcDisabledDialog();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());

        View view = inflater.inflate(R.layout.fragment_recognition_card, container, false);
        // ViewPump.init sets the font interceptor process-wide and runs again each time this view
        // is created.
        CalligraphyConfig calligraphyConfig =
                new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(AttrIds.fontPath).build();
        CalligraphyInterceptor calligraphyInterceptor = new CalligraphyInterceptor(calligraphyConfig);
        ViewPump viewPump = ViewPump.builder().addInterceptor(calligraphyInterceptor).build();
        ViewPump.init(viewPump);

        previousButton = (AppCompatButton) view.findViewById(IdRes.btn_recogcardPre);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousFragment();
            }
        });

        cancelButton = (AppCompatButton) view.findViewById(IdRes.btn_recogcardCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming starts CertificateActivity and finishes the hosting activity, so the
                // wizard is left entirely; declining only closes the dialog.
                DeviceUtils.disableViewFor500ms(v);

                SuccessTwoButtonDialog confirmDialog = new SuccessTwoButtonDialog(getActivity(), "توجه", "آیا مایلید به صفحه مدیریت گواهی ها منتقل شوید؟", "انصراف", "تایید");
                confirmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        Intent In = new Intent(getActivity(), CertificateActivity.class);
                        startActivity(In);
                        confirmDialog.dismiss();
                        getActivity().finish();
                    }
                });
                confirmDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });

        // The card is read only when the caller marked the arguments with SOURCE = "NFC_DETECTED".
        // This runs after progressDialog is created, which fetchCaProfile depends on. It also
        // guarantees that getArguments is non-null when goToConfirmation later writes into it.
        Bundle args = getArguments();
        if (args != null) {
            String port_pin = args.getString("SOURCE");
            if ("NFC_DETECTED".equals(port_pin)) {
                readCertificateFromCard();
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // HintPlayer is released both on start and on pause, so no hint playback carries over into
        // or out of this screen.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.release();
    }

    /**
     * Sends a GET request for the CA profile list through the shared Volley queue. The caName is
     * URL-encoded, so "05" is sent unchanged as "caName=05". The reply arrives on the listener
     * below after this method has returned.
     */
    public void fetchCaProfile(String caName, Context mContext) throws UnsupportedEncodingException {
        String url_to_send = "https://api.issuer.example";
        url_to_send += "/api/GetCAProfileInfo?caName=" + URLEncoder.encode(caName, "utf-8");
        progressDialog.setMessage("در حال ارتباط با سرور ...");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url_to_send,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that arrives after the fragment is detached is dropped, since
                        // the handlers below need getActivity and getContext.
                        if (!isAdded()) return;
                        try {
                            progressDialog.cancel();
                            JSONObject jsonObject = null;
                            jsonObject = new JSONObject(response);
                            // When IsSuccess is false the reply is ignored apart from closing the
                            // progress dialog, and a parse failure is swallowed by the catch
                            // below.
                            if (jsonObject.getBoolean("IsSuccess")) {
                                Gson myjson = new Gson();
                                caProfileInfos[0] = myjson.fromJson(response, CaProfileInfoList.class);

                                // Every profile whose name matches the expected Persian title
                                // builds and saves a CertificateProfile and opens a PIN dialog, so
                                // two matching entries would open two dialogs.
                                for (Profile item : caProfileInfos[0].profile) {
                                    if (item.ProfileName.equals("گواهی پزشک")) {
                                        certificateProfile = new CertificateProfile(item.subjectDNConfig,"05", item.ProfileName, item.price, item.faceAuth, item.approval, "", caProfileInfos[0].profileType, item.InputType, item.email,item.ppc.getFunctioncode());
                                        StorageHelper.saveCertificateProfile(certificateProfile, getActivity());
                                        showPinDialog();
                                    }
                                }

                                if (certificateProfile == null) {
                                    SnackbarHelper.show(getContext(), "پروفایل گواهی پزشک با احراز هویت یافت نشد!",
                                            ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                                    return;
                                }

                            }

                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only closes the progress dialog and shows nothing else.
                progressDialog.cancel();
            }
        });
        RequestSingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Writes into the existing arguments bundle, so the next fragment also receives the original
     * SOURCE entry along with the new keys. HAS_CARD is stored as the string "true", not as a
     * boolean.
     */
    public void goToConfirmation(String signature) {
        Bundle args = getArguments();
        args.putSerializable("USER_DATA", userData);
        args.putSerializable("CERTIFICATE_PROFILE_TAG", certificateProfile);
        args.putSerializable("IDIN_SIGNATURE", signature);
        args.putSerializable("IDIN_CERTIFICATE", certificate);
        args.putSerializable("IDIN_ASSERTION_MESSAGE", assertionMessage);
        args.putSerializable("HAS_CARD", "true");

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment selectIssueTypeFragment = new LorsavioConfirmationFragment();
        selectIssueTypeFragment.setArguments(args);
        // The transaction is not added to the back stack, so the back button does not return to
        // this card step.
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, selectIssueTypeFragment);
        fragmentTransaction.commit();
    }

    public void showPreviousFragment() {
        FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();

        // The previous step is shown as a new instance with no arguments.
        Fragment selectIssueTypeFragment = new SelectIssueTypeFragment();
        fragmentTransaction.replace(IdRes.issueCertPlaceholder, selectIssueTypeFragment);
        fragmentTransaction.commit();
    }

    public void showNfcDisabledDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.fragment_dialog_alert);//layout that I want to make it as an alert dialog

        TextView title = (TextView) dialog.findViewById(IdRes.txt_title);
        title.setText("توجه");

        // The view found by btn_cancel is the dismiss button, and the view found by this_btn_ok
        // opens the NFC settings; the local variable names run the other way.
        Button ok = (Button) dialog.findViewById(IdRes.btn_cancel);
        Button cancel = (Button) dialog.findViewById(IdRes.this_btn_ok);

        TextView description = (TextView) dialog.findViewById(IdRes.txt_description);
        description.setText(getResources().getString(R.string.NFC_Notice));

        ok.setText("انصراف");
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
            }
        });

        cancel.setText("باز کردن تنظیمات");
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                Intent intentNFCSettings = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                startActivity(intentNFCSettings);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Builds the PIN dialog. The Done action on the keyboard and the OK button both lead to
     * verifyPinAndSign, and Cancel only closes the dialog.
     */
    public void showPinDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.activity_verify_pin);
        EditText editText = (EditText) dialog.findViewById(IdRes.et_pinToVerify);

        TextView title = (TextView) dialog.findViewById(IdRes.tv_verifyPinMessage);
        title.setText("لطفا رمز کاربری کارت هوشمند پزشک خود را وارد کنید:");

        Button dialogButtonCansel = (Button) dialog.findViewById(IdRes.btn_cancel);
        final Button dialogButtonOk = (Button) dialog.findViewById(IdRes.btn_ok);

        // Looks up the same view id as editText; this typed reference is the one the handlers use.
        final TextInputEditText pinEditText = (TextInputEditText) dialog.findViewById(IdRes.et_pinToVerify);
        dialogButtonCansel.setOnClickListener((v) -> {
            dismissDialog(dialog, v);
        });

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Only IME_ACTION_DONE is consumed; returning false for other actions leaves them
                // to the default handling.
                switch (i) {
                    case EditorInfo.IME_ACTION_DONE:
                        hideKeyboard(textView);
                        dialogButtonOk.callOnClick();
                        return true;
                    default:
                        return false;
                }
            }
        });

        dialogButtonOk.setOnClickListener((v) -> verifyPinAndSign(pinEditText, dialog, v));

        dialog.show();
    }

    private void hideKeyboard(View editText) {
        // Takes the window token from whatever view is passed in, so a button in the same dialog
        // works as well as the text field.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Checks the PIN, reads the card, builds the assertion text, signs it with the card, and moves
     * on to confirmation. An empty PIN keeps the dialog open, while an applet that is not ready or
     * a failed signature closes it.
     */
    private void verifyPinAndSign(TextInputEditText etPin, Dialog dialog, View v) {

        hideKeyboard(v);

        if(etPin.getText().toString().length()==0||etPin.getText().toString()==null||etPin.getText().toString()==""){
            SnackbarHelper.show(getContext(), "رمز کاربری وارد نشده است",
                    ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
            return;
        }
        KeyOneClient keyoneca = new KeyOneClient(getActivity());

        // Card readiness is checked before the PIN is sent, so an unready card is never asked to
        // read data.
        if (!keyoneca.isAppletReady()) {
            SnackbarHelper.show(getContext(), "توکن بازنشانی اولیه نشده است!",
                    ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
            dialog.dismiss();
            return;
        }


        try {

            if(etPin.getText().toString().length()==0||etPin.getText().toString()==null||etPin.getText().toString()==""){
                return;
            }
            // On success the result is the card data as Base64; PIN-blocked is the only error code
            // checked by name, and any other non-Base64 result fails in decoding or parsing and
            // lands in the catch.
            String resultMessage = crypto.readCardData(etPin.getText().toString());
            if (ErrorCode.E_PIN_BLOCKED.toString().equals(resultMessage)) {
                SnackbarHelper.show(getContext(), "رمز کارت مسدود شده است!",
                        ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                return;
            }
            byte[] iDINCertificate;

            // From API 26 on, the platform Base64 decoder is used; older devices use Base64Util on
            // the string's bytes.
            if (Build.VERSION.SDK_INT >= 26) {
                iDINCertificate = Base64.decode(resultMessage, Base64.DEFAULT);
            } else {
                iDINCertificate = Base64Util.decode(
                        resultMessage.getBytes());
            }
            IdCardInfo iDCardArray = new IdCardInfo(iDINCertificate);
            String firstname = iDCardArray.getFirstName();
            // Every character outside A–Z, a–z, 0–9, parentheses and square brackets becomes a
            // space; for example "Ali-Reza" becomes "Ali Reza". The Latin first name is updated
            // only if the result is non-empty.
            firstname = firstname.replaceAll("[^A-Za-z0-9()\\[\\]]", " ");
            if (firstname != null && !firstname.equals("")) {
                userData.setLaFirstName(firstname);
            }

            // The placeholders are replaced in order: "name", then "nid", then "drId".
            // String.replace swaps every occurrence, so inserted text that contains a later
            // placeholder word is replaced as well.
            assertionMessage =
                    getResources().getString(R.string.Doctor_Assertion_For_Isse)
                            .replace("name", (userData.getFaFirstName() + " " + userData.getFaLastName()))
                            .replace("nid", userData.getNationalCode())
                            .replace("drId", userData.getDoctorId());
            assertionMessage = Crypto.prepareMessage(assertionMessage);


            // The PIN is checked again by the card during signing, and a result shorter than four
            // characters is treated as a failed signature.
            String signature = crypto.sign(assertionMessage, etPin.getText().toString(), "SHA1");
            if (signature.length() < 4) {
                SnackbarHelper.show(getContext(), "خطا در فرایند امضا به وسیله کارت هوشمند پزشک",
                        ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                dialog.dismiss();
                return;
            }
            // The fragment is replaced before the dialog is dismissed, so the dialog closes only
            // after the move to confirmation.
            goToConfirmation(signature);
            dialog.dismiss();
        } catch (Exception e) {
            // The inner try keeps a failure while showing the error (such as a host activity of
            // another type failing the cast) from escaping the click handler.
            try {
                e.printStackTrace();
                SnackbarHelper.show(getContext(), "خطا در فرایند امضا به وسیله کارت هوشمند پزشک",
                        ((IssueCertificateWizardActivity) getContext()).drawerLayout, DrawableRes.snackbar_red_bg);
                dialog.dismiss();
            } catch (Exception ex) {

            }

        }
    }



}
