/*
 * Lists the certificates found in local storage and on the token, and carries out activation,
 * deletion or revocation of a chosen certificate. Each action follows one chain. A confirm dialog
 * stores the certificate in selectedCertificate and calls requestDeviceCredential with 1235
 * (activate), 1236 (delete) or 1234 (revoke). When the system credential screen returns RESULT_OK,
 * onActivityResult opens showPinDialog with the same code, and verifyPin checks the token PIN and
 * dispatches to activateCertificate, deleteInactiveCertificate or revokeCertificate. Those actions
 * update the stored inactive and revoked lists and call reloadCertificates, which rebuilds the
 * adapter; onResume reloads it too, and a spoken hint may play two seconds after creation.
 */
package ir.co.quaberex.dastine;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import app.dialogs.ErrorDialog;
import app.dialogs.RevocationAlertDialog;
import app.dialogs.SuccessOneButtonDialog;
import app.dialogs.SuccessTwoButtonDialog;

import app.transport.FontHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.GenericRecyclerAdapter;
import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastine.model.Section;
import ir.co.quaberex.dastine.model.webservice.ActivationApi;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.views.CertItem;
import ir.co.quaberex.dastinelib.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.crypto.NoSuchPaddingException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import snackbar.SnackbarHelper;

import retrofit2.Call;
import retrofit2.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import prirobex.CertProvider;
import prirobex.CryptoUtils;
import prirobex.FileFullException;
import prirobex.FileNotFoundException;
import prirobex.GidsApplet;
import prirobex.InactiveCertificates;
import prirobex.KeyOneClient;
import prirobex.Record;
import smartcard.core.ErrorCode;
import prirobex.UserData;
import prirobex.X509Certificate2;

public class CertificateActivity extends DrawerActivity {
    public static String hasNfcKey = "HAS_NFC";


    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    ExtendedFloatingActionButton certFab;
    Button activationButton;
    Button revokeButton;
    ProgressDialog loadingDialog;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    DrawerLayout drawerLayout2;
    AppCompatImageView hintImageView;
    NavigationView navigationView2;
    AppCompatButton moreButton;
    /**
     * Created in onCreate and used to install, remove and find keys for certificates on the token;
     * verifyPin builds its own separate instance instead.
     */
    private KeyOneClient tokenHelper;
    /**
     * Assigned only by reloadCertificates, so issueCertificate relies on onResume having run at
     * least once before the user taps.
     */
    private GidsApplet gidsApplet;
    /**
     * Backs recyclerView; playOrStopHint reads its item count to choose which hint file to play.
     */
    GenericRecyclerAdapter adapter = new GenericRecyclerAdapter();
    /**
     * Record type read from the token in reloadCertificates, parsed as hex and narrowed to short
     * there.
     */
    String certificateTypeCode = "A010";
    /**
     * Reloaded from storage on each reloadCertificates; if loading throws, the earlier value stays
     * in place.
     */
    InactiveCertificates inactiveCertificates = null;
    /**
     * Holds Base64Encoder strings of revoked certificates; isRevoked matches exact strings, so
     * entries must come from the same encoder, as revokeCertificate adds them.
     */
    RevokedCerts revokedCertificates = null;
    /**
     * Target of the pending action: set by a confirm dialog or a list tap, then read only after
     * the credential and PIN steps finish, so anything that changes it in between changes which
     * certificate is acted on.
     */
    X509Certificate2 selectedCertificate;

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the player held by HintPlayer rather than the one passed in; used as the ready
     * callback in playOrStopHint.
     */
    private static void startHintPlayback(MediaPlayer player) {
        HintPlayer.getMediaPlayer().start();
    }

    /**
     * Writes the selected certificate to the token; on the success status it finds the inactive
     * entry with the same serial number, removes and saves it, reloads the view, sends the
     * activation confirmation and offers the registration dialog. If no inactive entry has that
     * serial, nothing further happens.
     */
    private void activateCertificate() throws IOException, CertificateEncodingException, DataFormatException, FileFullException {
        int ret = tokenHelper.installCertificate(this.selectedCertificate);
        // -28672 is the status word 0x9000 read as a short
        if (ret == -28672)
        {
            for (X509Certificate2 n : inactiveCertificates.getCerts()) {
                if (selectedCertificate.getCertificate().getSerialNumber().equals(n.getCertificate().getSerialNumber())) {
                    inactiveCertificates.getCerts().remove(n);
                    saveInactiveCertificates(inactiveCertificates);
                    reloadCertificates();
                    sendActivationConfirmation();
                    showRegistrationDialog();
                    // Returning right after the removal keeps the for-each from advancing over a
                    // list it has just changed.
                    return;
                }
            }
        }else{
            // Any other status shows this error dialog; its button only closes it.
            final ErrorDialog dialog = new ErrorDialog(this, "پایان فرایند", "فعال سازی با خطا مواجه شد.", "متوجه شدم");
            dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtils.disableViewFor500ms(v);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Encodes the certificate with Base64Encoder and looks for an exact string match, so
     * revokedCertificates must already be loaded by reloadCertificates.
     */
    private boolean isRevoked(X509Certificate toCheck)
    {
        String base64Cert = Base64Encoder.encode(toCheck);
        if(revokedCertificates.getCerts().contains(base64Cert))
        {
            return true;
        }
        return false;
    }

    /**
     * pin and pinToVerify refer to the same view in showPinDialog; the first is checked for
     * emptiness and the second supplies the PIN. requestCode picks the action after success: 1235
     * activates, 1236 deletes, 1234 revokes.
     */
    private void verifyPin(TextInputEditText pin, Dialog dialog, EditText pinToVerify, int requestCode, View v) {
        hideKeyboard(v);
        // An empty PIN shows a message and leaves the dialog open for another try.
        if (pin.getText().toString().length() == 0 || pin.getText().toString() == null || pin.getText().toString() == "") {
            SnackbarHelper.show(CertificateActivity.this, "رمزکاربری وارد نشده است", drawerLayout2, DrawableRes.snackbar_red_bg);
            return;
        }
        KeyOneClient tokenHelper_init = null;
        tokenHelper_init = new KeyOneClient(getApplicationContext());
        boolean isTokenInitialized = tokenHelper_init.isAppletReady();
        // An uninitialized token closes the dialog, since no PIN can be checked against it.
        if (!isTokenInitialized) {
            SnackbarHelper.show(CertificateActivity.this, "توکن بازنشانی اولیه نشده است!", drawerLayout2, DrawableRes.snackbar_red_bg);
            dialog.dismiss();
            return;
        }
        int res = ErrorCode.SUCCESSFUL.getCode();
        // If verification throws, the dialog stays open and res is never tested.
        try {
            res = tokenHelper_init.verifyPin(pinToVerify.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.show(CertificateActivity.this, "عملیات با خطا مواجه شد", drawerLayout2, DrawableRes.snackbar_red_bg);
            return;
        }
        if (res == ErrorCode.SUCCESSFUL.getCode()) {
            SnackbarHelper.show(CertificateActivity.this, "احراز صحت رمز کاربری با موفقیت انجام شد", drawerLayout2, DrawableRes.snackbar_green_bg);
            dialog.dismiss();
            // The dialog is closed before the action runs; exceptions thrown by the action are
            // only printed, so the user sees no message for them.
            try {
                if(requestCode == 1235)
                {
                    activateCertificate();
                }
                else if(requestCode == 1236)
                {
                    deleteInactiveCertificate();
                }
                else if(requestCode == 1234)
                {
                    revokeCertificate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (res == ErrorCode.E_PIN_BLOCKED.getCode()) {
            SnackbarHelper.show(CertificateActivity.this, "رمز کاربری مسدود گردید", drawerLayout2, DrawableRes.snackbar_red_bg);
        } else {
            // Other results carry a tries count in the last digit. res % 10 == 0 means none left;
            // a tens digit of 9 reports the remainder, so 93 gives 93 / 10 = 9 and 3 tries left.
            // 90 takes the first branch because 90 % 10 == 0. Anything else gets the generic
            // failure message.
            if (res % 10 == 0) {
                SnackbarHelper.show(CertificateActivity.this, "رمز کاربری مسدود گردید", drawerLayout2, DrawableRes.snackbar_red_bg);
            } else if (res / 10 == 9) {
                SnackbarHelper.show(CertificateActivity.this, "رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : " + res % 10, drawerLayout2, DrawableRes.snackbar_red_bg);
            } else {
                SnackbarHelper.show(CertificateActivity.this, "عملیات با خطا مواجه شد", drawerLayout2, DrawableRes.snackbar_red_bg);
            }
        }
    }

    /**
     * Tap callback from a CertItem: records the chosen certificate, then rebuilds the adapter
     * sections from the same list l.
     */
    private void selectCertificate(List l, X509Certificate2 x)
    {
        this.selectedCertificate = x;
        showCertificates(l);
    }

    private InactiveCertificates loadInactiveCertificates() throws IOException, ClassNotFoundException {
        return StorageHelper.getInactiveCertificates(this);
    }

    private RevokedCerts loadRevokedCertificates() throws IOException, ClassNotFoundException {
        return StorageHelper.getRevokedCerts(this);
    }

    /**
     * Data must be Base64. It is decoded back to bytes, signed with SHA1withRSA under key, and the
     * signature is returned as Base64. Callers encode their raw bytes first, so the signed content
     * is those bytes, not the Base64 text.
     */
    private String signWithKey(PrivateKey key, String Data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature m = Signature.getInstance("SHA1withRSA");
        m.initSign(key);
        m.update(CryptoUtils.fromBase64(Data));
        String strSignature = CryptoUtils.toBase64(m.sign());
        return strSignature;
    }

    /**
     * Builds a new non-cancelable spinner on each call and stores it in loadingDialog, which the
     * revocation callbacks cancel; a second call replaces the reference to the first.
     */
    private void showProgress(String message) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(true);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setDimAmount(0.3f);
        }
        loadingDialog.show();

    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Every item made here shares the certs list, so a tap rebuilds the whole list with the new
     * selection.
     */
    private CertItem createCertItem(List certs, Context context) {
        return new CertItem(context, ct -> selectCertificate(certs, (X509Certificate2) ct));
    }

    /**
     * Needs the token file system ready and a network connection before opening the issuing
     * wizard, and this activity finishes once the wizard starts.
     */
    public void issueCertificate(View view)
    {
        if (!this.gidsApplet.isFileSystemReady()) {
            SnackbarHelper.show(CertificateActivity.this, "ابتدا توکن را بازنشانی کنید!", drawerLayout2, DrawableRes.snackbar_red_bg);
            return;
        }
        if(!isNetworkAvailable())
        {
            SnackbarHelper.show(CertificateActivity.this, "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!", drawerLayout2, DrawableRes.snackbar_red_bg);
            return;
        }
        startActivity(new Intent(CertificateActivity.this, IssueCertificateWizardActivity.class));
        CertificateActivity.this.finish();
    }

    /**
     * Shows the lock-screen confirmation with a prompt chosen by requestCode, and the result comes
     * back in onActivityResult under the same code. 1234 and 1236 share the revoke prompt text.
     * Without a secure lock screen, only a notice appears and the action stops here.
     */
    public void requestDeviceCredential(int requestCode)
    {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            Intent i = null;
            if (requestCode == 1234) {
                i = km.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            }
            else if (requestCode == 1235) {
                i = km.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_activation_auth));
            }
            else if (requestCode == 1236) {
                i = km.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_revoke_auth));
            }
            startActivityForResult(i, requestCode);
        } else {
            final SuccessOneButtonDialog dialog = new SuccessOneButtonDialog(this, "توجه!", getResources().getString(R.string.ActivationMechanismMessage), "متوجه شدم");
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtils.disableViewFor500ms(v);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds the details text with <br /> and <b> markers, then strips them into body for the
     * dialog. Agreeing asks for the device credential with 1235, which leads on to activation.
     */
    public void showActivationConfirm(X509Certificate2 cert) throws CertificateEncodingException {
        this.selectedCertificate = cert;
        String message = "گواهی با مشخصات زیر برای شما فعال خواهد شد:\r\n<br />" +
                "عنوان گواهی: <br /><b>" + CryptoUtils.getSubjectName(cert.getCertificate()) +"</b>\r\n" +
                "<br />" +
                "صادر کننده: <br /><b>" + CryptoUtils.getIssuerName(selectedCertificate.getCertificate()) + "</b>\r\n" +
                "<br />" +
                "مشخصه یکتای گواهی: <br /><b>" + CryptoUtils.toHex(CryptoUtils.serialToBytes(selectedCertificate.getCertificate().getSerialNumber())) + "</b>";
        final TextView messageBox = new TextView(this);
        messageBox.setText(message);

        // Each tag becomes a space and doubled spaces collapse in one pass, so an adjacent '<br
        // /><b>' pair ends up as a single space.
        String body = message.replaceAll("<br />", " ").replaceAll("</b>", " ").replaceAll("<b>", " ").replaceAll("<br />", " ").replaceAll("  ", " ");


        final SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(this, "فعال سازی", body, "خیر", "بله");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                try{
                    DeviceUtils.disableViewFor500ms(v);
                    requestDeviceCredential(1235);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The reversed document of the selected certificate is decoded from Base64, signed by
     * DeviceUtils, and sent with the signer id and license joined by '-'. The call is
     * asynchronous, and its result is neither checked nor shown.
     */
    public void sendActivationConfirmation()
    {
        String reversed_document = CryptoUtils.reversedDocument(selectedCertificate.getCertificate());
        byte[] byte_reversed_document = CryptoUtils.fromBase64(reversed_document);
        String signature = new DeviceUtils().signSha1Rsa(byte_reversed_document);
        String username  = SignerProfile.Companion.getSignerIdNumber();
        String license = StorageHelper.getLicense(this);
        ActivationApi bazgasht = ((ActivationApi) RetrofitHelper.INSTANCE.getInstance().create(ActivationApi.class));
        Call req = bazgasht.confirmReceivedCertificate(reversed_document, "", signature, username + "-" + license);
        req.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                if(response != null) {
                    response.code();
                }
            }
            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    /**
     * Removes the selected certificate from the token, then drops the inactive entry with the same
     * serial, saves the list and reloads the view. The success message appears even when no
     * inactive entry matched.
     */
    public void deleteInactiveCertificate() throws FileNotFoundException {
        tokenHelper.revokeCertificate(this.selectedCertificate);
        for (X509Certificate2 n : this.inactiveCertificates.getCerts()) {
            if (this.selectedCertificate.getCertificate().getSerialNumber().equals(n.getCertificate().getSerialNumber())) {
                inactiveCertificates.getCerts().remove(n);
                saveInactiveCertificates(inactiveCertificates);
                // break stops the for-each right after the list is changed.
                break;
            }
        }
        SnackbarHelper.show(CertificateActivity.this, "گواهی با موفقیت حذف شد.", drawerLayout2, DrawableRes.snackbar_green_bg);
        reloadCertificates();
    }

    /**
     * Agreeing asks for the device credential with 1236, which leads on to
     * deleteInactiveCertificate.
     */
    public void showDeleteConfirm(X509Certificate2 cert)
    {
        this.selectedCertificate = cert;
        String body = "در صورت حذف گواهی دیگر به آن دسترسی نخواهید داشت و دیگر قادر به رمزگشایی فایل های خود نخواهید بود.";
        final SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(this, "توجه", body, "خیر", "بله");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                requestDeviceCredential(1236);
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only when an active network exists and reports itself both available and connected; any
     * exception counts as no network.
     */
    public boolean isNetworkAvailable() {
        try
        {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        }catch(Exception e)
        {
            e.getMessage();
            return false;
        }
    }

    public void showRenewalUnavailable(X509Certificate2 cert)
    {
        SnackbarHelper.show(CertificateActivity.this, "تمدید گواهی پشتیبانی نمیشود", drawerLayout2, DrawableRes.snackbar_red_bg);
    }

    public void saveRevokedCertificates(RevokedCerts l) {
        StorageHelper.saveRevokedCerts(l, this);
    }

    /**
     * Clears and notifies before setting new sections from certs; called when the selection
     * changes.
     */
    public void showCertificates(List certs) {
        this.adapter.clearData();
        this.adapter.notifyDataSetChanged();
        this.adapter.setSections(Section.CertItem(certs));
    }

    /**
     * Builds and posts the revocation request for selectedCertificate. In the assertion template
     * from resources, '*' becomes the stored first and last name, or the certificate subject
     * without '[Mobile Sign]' when no user data exists, and '@' becomes the hex serial. The
     * assertion is signed with the certificate's own token key, and the DER certificate with the
     * RSA_MASTER key from the Android keystore.
     */
    public void revokeCertificate() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, JSONException
    {
        String revocation_assertion = getString(R.string.revocation_assertion);
        String name = null;
        UserData u = StorageHelper.getUserData(this);
        if(u != null)
        {
            name = u.getFaFirstName() + " " + u.getFaLastName();
        }
        else
        {
            name = CryptoUtils.getSubjectName(selectedCertificate.getCertificate());
            name = name.replace("[Mobile Sign]", "");
        }

        // An empty or null name leaves '*' in the assertion.
        if(name != null && !name.equals(""))
            revocation_assertion = revocation_assertion.replace("*", name);

        String serial = CryptoUtils.toHex(CryptoUtils.serialToBytes(selectedCertificate.getCertificate().getSerialNumber()));

        revocation_assertion = revocation_assertion.replace("@", serial);

        String revokerequestsign = signRequest(revocation_assertion, selectedCertificate.getCertificate());

        String base64_cert = CryptoUtils.toBase64(selectedCertificate.getCertificate().getEncoded());

        PrivateKey pk = findRsaPrivateKey();
        String signature = signWithKey(pk, CryptoUtils.toBase64(selectedCertificate.getCertificate().getEncoded()));

        String customerCode = null;
        String license = null;
        // Without stored license data both parts stay null, and customercode is sent as
        // 'null-null'.
        Body b = StorageHelper.getLicenseBody(this);
        if(b != null)
        {
            customerCode = b.getCustomercode();
            license = b.getLicense();
        }

        JSONObject requestBody = new JSONObject();
        // certificate and signature are sent with a leading space before the Base64 text.
        requestBody.put("certificate", " " + base64_cert);
        requestBody.put("signature", " " + signature);
        requestBody.put("customercode", customerCode + "-" + license);
        requestBody.put("revokeCertReason", 2);
        requestBody.put("revokerequest", revocation_assertion);
        requestBody.put("revokerequestsign", revokerequestsign);
        // The progress dialog opened here is cancelled in each response and error branch below.
        showProgress(getResources().getString(R.string.loading_message));
        String url = "https://api.certificate-service.example/api/RevokeCertificate";
        // Method 1 is POST in Volley's Request.Method numbering.
        JsonObjectRequest jObjRequest = new JsonObjectRequest(1, url,
                requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                new StringBuilder().append("onResponse: ").append(response.toString());
                try {
                    // A missing IsSuccess field throws JSONException and ends in the error message
                    // below.
                    boolean result = response.getBoolean("IsSuccess");
                    loadingDialog.cancel();
                    if(result)
                    {
                        revokedCertificates.add(Base64Encoder.encode(selectedCertificate.getCertificate()));
                        saveRevokedCertificates(revokedCertificates);
                        reloadCertificates();
                        SnackbarHelper.show(CertificateActivity.this, "گواهی با موفقیت باطل شد." , drawerLayout2, DrawableRes.snackbar_green_bg);
                    }
                    else
                    {
                        // ErrorCode "1114" updates local state the same way as success: the
                        // certificate joins the revoked list and the view reloads, while the
                        // server's Description is still shown.
                        if(response.getString("ErrorCode").equals("1114"))
                        {
                            revokedCertificates.add(Base64Encoder.encode(selectedCertificate.getCertificate()));
                            saveRevokedCertificates(revokedCertificates);
                            reloadCertificates();
                        }
                        SnackbarHelper.show(CertificateActivity.this, response.getString("Description"), drawerLayout2, DrawableRes.snackbar_green_bg);
                    }
                } catch (JSONException e) {
                    SnackbarHelper.show(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!" + "عدم پاسخ صحیح از سمت سرور", drawerLayout2, DrawableRes.snackbar_red_bg);
                    loadingDialog.cancel();
                    e.printStackTrace();
                } catch (Exception e) {
                    SnackbarHelper.show(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!" + "عدم پاسخ صحیح از سمت سرور", drawerLayout2, DrawableRes.snackbar_red_bg);
                    loadingDialog.cancel();
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SnackbarHelper.show(CertificateActivity.this, "ابطال گواهی با خطا مواجه شد!" + "از سمت سرور پاسخی دریافت نشد", drawerLayout2, DrawableRes.snackbar_red_bg);
                        loadingDialog.cancel();
                    }
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                return headers;
            }
        };


        // A new request queue is created for each revocation.
        RequestQueue queue = Volley.newRequestQueue(this);

        // Timeout of 90000 ms, one retry and backoff multiplier 1; Volley adds timeout ×
        // multiplier before retrying, so the retry waits 180000 ms.
        jObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                1,
                1));
        queue.add(jObjRequest);
    }

    /**
     * Rebuilds the list from two sources: the stored inactive certificates, each marked revoked or
     * not, followed by certificates read from token records of type certificateTypeCode. Load
     * failures are only printed and keep the earlier field values. A FileNotFoundException from
     * the token skips populateList, so the view keeps its previous content.
     */
    public void reloadCertificates() {
        try {
            inactiveCertificates = this.loadInactiveCertificates();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            revokedCertificates = this.loadRevokedCertificates();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        List certs = new ArrayList<X509Certificate2>();
        certs.addAll(inactiveCertificates.getCerts());

        for (X509Certificate2 n :  (List<X509Certificate2>) certs) {
            n.setRevoked(isRevoked(n.getCertificate()));
        }

        Record[] certificates=null;
        try {
            gidsApplet = GidsApplet.getInstance(this);
            gidsApplet.getAllFiles();
            certificates = gidsApplet.getRecords((short)CryptoUtils.parseHex(certificateTypeCode));
            // Records are parsed only when more than three exist; with three or fewer, only the
            // stored inactive certificates are listed.
            if(certificates.length > 3)
            {
                for(Record n : certificates)
                {
                    try {
                        // Each record is handled on its own: null records, records whose byte 9 is
                        // not 120, and any record that fails to parse are skipped without a
                        // message.
                        if (n == null) continue;
                        byte[] bt = n.GetData();
                        if (bt[9] != (byte) 120 /* x */)
                            continue;
                        // Decompresses from offset 9 to the end of the record data.
                        byte[] coded_cert = CryptoUtils.decompress(bt, 9, bt.length - 9);
                        int pos = 2;
                        int inc = 4; // tag and length bytes before the content
                        // Reads a 16-bit length at offset 2 and adds the 4 bytes in front of the
                        // content; a read length of 1000 copies 1004 bytes and leaves out any
                        // trailing data.
                        int len = (int) CryptoUtils.readShort(coded_cert, (short) pos) + inc;
                        byte[] desiredBytes = new byte[len];
                        System.arraycopy(coded_cert, 0, desiredBytes, 0, len);
                        InputStream targetStream = new ByteArrayInputStream(desiredBytes);
                        X509Certificate x509Cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(targetStream);
                        boolean revoked = isRevoked(x509Cert);
                        // Token certificates are added with the MKEYONE provider, an empty string,
                        // true, and their revoked state.
                        certs.add(new X509Certificate2(CertProvider.MKEYONE, "", x509Cert, true, revoked));
                    } catch (Exception e) {
                        continue;
                    }
                }
            }

            populateList(certs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the same assertion text that revokeCertificate will sign, with the name filled in but
     * the '@' serial placeholder and a fixed phrase removed. Agreeing asks for the device
     * credential with 1234, which leads on to revokeCertificate.
     */
    public void showRevokeConfirm(X509Certificate2 cert) throws CertificateEncodingException {
        this.selectedCertificate = cert;
        String revocation_assertion = getString(R.string.revocation_assertion);
        String name = null;
        UserData u = StorageHelper.getUserData(this);
        if(u != null)
        {
            name = u.getFaFirstName() + " " + u.getFaLastName();
        }
        else
        {
            name = CryptoUtils.getSubjectName(selectedCertificate.getCertificate());
            name = name.replace("[Mobile Sign]", "");
        }

        if(name != null && !name.equals(""))
            revocation_assertion = revocation_assertion.replace("*", name);

        CryptoUtils.toHex(CryptoUtils.serialToBytes(selectedCertificate.getCertificate().getSerialNumber()));

        revocation_assertion = revocation_assertion.replace("@", "");
        revocation_assertion = revocation_assertion.replace("به شماره سریال ", "");
        final RevocationAlertDialog dialog = new RevocationAlertDialog(this, "توجه", "در صورت ابطال گواهی امکان استفاده از گواهی از دست خواهد رفت. آیا مایل به ابطال گواهی هستید؟", revocation_assertion, "خیر", "بله");
        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                requestDeviceCredential(1234);
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Makes recyclerView visible, installs certs as sections, and sets an item provider whose
     * CertItem taps call selectCertificate; any exception is swallowed.
     */
    public void populateList(List certs) {
        try {
            adapter.clearData();
            this.recyclerView.setVisibility(View.VISIBLE);
            adapter.setSections(Section.CertItem(certs));
            adapter.setCertItemProvider(ct -> CertificateActivity.this.createCertItem(certs, (Context) ct));
        } catch (Exception e) {
        }
    }

    /**
     * Looks for the alias RSA_MASTER in the Android keystore and returns its private key. Returns
     * null when the alias is missing, when the entry holds no private key, or when any step
     * throws.
     */
    public PrivateKey findRsaPrivateKey() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String n = aliases.nextElement();
                if(n.equals("RSA_MASTER"))
                {
                    KeyStore.Entry entry = ks.getEntry("RSA_MASTER", null);
                    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                        continue;
                    }
                    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Offers to open a fixed web page through ACTION_VIEW; activateCertificate shows it after a
     * successful install.
     */
    public void showRegistrationDialog()
    {
        String body = " جهت امضای اسناد الکترونیکی مدنظر می بایست به سامانه ثبت من مراجعه نمایید. آیا مایلید هم اکنون وارد سامانه شوید؟";
        final SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(this, "توجه", body, "انصراف", "تایید");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse("https://my.zenmevio.ir/usr/login"));
                startActivity(viewIntent);
                dialog.dismiss();
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Signs the UTF-16LE bytes of reqStr with the token private key paired with cert; the Base64
     * round trip through signWithKey leaves those bytes unchanged.
     */
    public String signRequest(String reqStr, X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        PrivateKey pk = tokenHelper.getPrivateKeyForCert(cert);
        String signature = signWithKey(pk, CryptoUtils.toBase64(reqStr.getBytes(StandardCharsets.UTF_16LE)));
        return signature;
    }

    /**
     * Builds the PIN dialog, and code passes through to verifyPin to choose the action. The
     * keyboard's Done action triggers the same handler as the OK button.
     */
    public void showPinDialog(int code) {
        final Dialog dialog = new Dialog(CertificateActivity.this);
        dialog.setContentView(R.layout.activity_verify_pin);
        final EditText pinToVerify = (EditText) dialog.findViewById(IdRes.et_pinToVerify);
        ImageView icon = (ImageView) dialog.findViewById(IdRes.icon);
        // The icon is looked up at runtime by the drawable name logo.
        int imgID = getResources().getIdentifier("logo" , "drawable", getPackageName());
        icon.setImageResource(imgID);
        View Cancel = (Button) dialog.findViewById(IdRes.btn_cancel);
        Button Ok = (Button) dialog.findViewById(IdRes.btn_ok);
        TextInputEditText editTextToVerify = (TextInputEditText) dialog.findViewById(IdRes.et_pinToVerify);
        Cancel.setOnClickListener(v -> CertificateActivity.dismissDialog(dialog, v));
        editTextToVerify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Ok.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });
        Ok.setOnClickListener(v -> CertificateActivity.this.verifyPin(editTextToVerify, dialog, pinToVerify, code, v));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.3f);
        }
        dialog.show();
    }

    public void saveInactiveCertificates(InactiveCertificates l) {
        StorageHelper.saveInactiveCertificates(l, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, for example backing out of the credential screen, ends
        // the action with nothing shown.
        super.onActivityResult(requestCode, resultCode, data);
        // the device credential was confirmed
        if (resultCode == RESULT_OK && requestCode == 1234) {
            showPinDialog(1234);
        }
        else if (resultCode == RESULT_OK && requestCode == 1235) {
            try {
                showPinDialog(1235);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (resultCode == RESULT_OK && requestCode == 1236) {
            try {
                showPinDialog(1236);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens MKeyoneActivity and finishes this one instead of returning through the
        // stack.
        startActivity(new Intent(getApplicationContext(), MKeyoneActivity.class));
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views, fonts, click handlers and the token client; the list itself is first
        // filled in onResume.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_certificate);

        this.bindViews();

        CalligraphyConfig calligraphy = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(calligraphy)).build());

        recyclerView = (RecyclerView) this.findViewById(IdRes.recycleView);
        certFab = (ExtendedFloatingActionButton) this.findViewById(IdRes.certFab);
        certFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = CertificateActivity.this.getSupportFragmentManager();
                ClearDataDialog modalBottomSheet = ClearDataDialog.newInstance();
                modalBottomSheet.show(fm, "");
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        recyclerView.setAdapter(adapter);
        progressDialog = new ProgressDialog(this);

        activationButton = (Button) CertificateActivity.this.findViewById(IdRes.btnActivation);
        revokeButton = (Button) CertificateActivity.this.findViewById(IdRes.btnRevoke);
        // Preferences are opened under UserDataFragment.userDataKey in private mode.
        preferences = this.getSharedPreferences(UserDataFragment.userDataKey, MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        drawerLayout2 = (DrawerLayout) CertificateActivity.this.findViewById(IdRes.drawer_layout);
        navigationView2 = (NavigationView) findViewById(IdRes.navigationView);
        moreButton = findViewById(IdRes.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout2.openDrawer(navigationView2, true);
            }
        });

        hintImageView = findViewById(IdRes.ivPlayHint);
        hintImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint view is disabled for 4000 ms after each tap before toggling playback.
                DeviceUtils.disableViewFor4000ms(v);
                playOrStopHint(v);
            }
        });

        tokenHelper = new KeyOneClient(this);

        if(!AppPreferences.getAutoPlayHint(getApplicationContext()))
        {
            hintImageView.setImageResource(DrawableRes.volume_off);
        }

        // After 2000 ms the hint starts by a simulated tap, but only if the view is still
        // attached, the activity is at least RESUMED and auto-play is still enabled; otherwise
        // nothing plays.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(moreButton.isAttachedToWindow() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && AppPreferences.getAutoPlayHint(getApplicationContext())) {
                    hintImageView.performClick();
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HintPlayer is released on both pause and destroy, so leaving the screen stops any hint.
        HintPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        HintPlayer.release();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume makes the list reflect storage and token each time the screen
        // returns to the foreground.
        reloadCertificates();

    }

    public void playOrStopHint(View v)
    {
        // Stopping also turns auto-play off and starting turns it on, so the saved preference
        // follows the last tap. An empty list plays m40.mpeg, and a non-empty one plays m3.mpeg.
        AppCompatImageView hi = (AppCompatImageView) v;
        if(HintPlayer.getMediaPlayer().isPlaying()) {
            HintPlayer.stopPlayback();
            hi.setImageResource(DrawableRes.volume_off);
            AppPreferences.setAutoPlayHint(getApplicationContext(), false);

        }
        else
        {
            String fileName = "m40.mpeg";
            if(adapter.getItemCount() > 0)
            {
                fileName = "m3.mpeg";
            }
            HintPlayer.playHint(getApplicationContext(), fileName, player -> CertificateActivity.startHintPlayback(player));
            hi.setImageResource(DrawableRes.volume_high);
            AppPreferences.setAutoPlayHint(getApplicationContext(), true);

        }
    }
}
