/*
 * Runs the certificate-issuing step of a wizard for the profile and user passed in the fragment
 * arguments, falling back to stored values when arguments are missing. Control runs from the Next
 * button through a network check and a token PIN dialog to verifyPin, then generateKey,
 * submitIssueRequest and the asynchronous sendIssueCertificateRequest. A successful response whose
 * certificate matches the key is stored in the inactive-certificate list and handed, serialized
 * and Base64-encoded, to CertificateFragment. A response with error code 1001 offers a lookup
 * through fetchCertificates, which opens RevokeCertificateFragment with the existing certificate.
 * The steps share state through fields: the profile, user data and codes loaded in onCreateView,
 * the KeyOneClient, a progress dialog opened during key generation and closed by the network
 * callbacks, and a retry counter.
 */
package ir.co.quaberex.dastine

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyInfo
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.textfield.TextInputEditText

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import ir.co.quaberex.dastine.model.webservice.CertificateApi
import ir.co.quaberex.dastine.model.webservice.IssueCertRequest
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.model.webservice.results.IssueCertificateByTrackingCodeResult
import ir.co.quaberex.dastine.util.AppPreferences
import ir.co.quaberex.dastine.util.CertificateHelper
import ir.co.quaberex.dastine.util.DeviceUtils
import ir.co.quaberex.dastine.util.StorageHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.dialogs.SuccessDialog
import app.dialogs.SuccessOneButtonDialog
import app.dialogs.SuccessTwoButtonDialog
import app.dialogs.ErrorCodeDialog
import app.dialogs.ErrorDialog
import app.dialogs.ErrorTwoButtonDialog

import snackbar.SnackbarHelper

import prirobex.CertificateProfile
import prirobex.CryptoUtils
import prirobex.CsrContainer
import prirobex.InactiveCertificates
import prirobex.KeyOneClient
import prirobex.KeyOneException
import prirobex.CertProvider
import smartcard.core.ErrorCode
import prirobex.UserData
import prirobex.X509Certificate2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.InvalidKeySpecException
import java.util.HashMap
import java.util.zip.DataFormatException

import javax.crypto.NoSuchPaddingException

/**
 * Holds wizard state in mutable fields, so the methods below assume onCreateView has already
 * filled certificateProfile, userData, keyManager and the label views.
 */
class IssueCertificateFragment : Fragment() {

    /**
     * Set by installCertificate to the newly issued certificate, then read by
     * activateInactiveCertificates and showActivationDialogs; both dereference it with !!.
     */
    private var certificate: X509Certificate2? = null
    /**
     * Loaded from storage in installCertificate; activateInactiveCertificates expects it to be
     * non-null.
     */
    private var inactiveCertificates: InactiveCertificates? = null
    /**
     * Created once in onCreateView and left null if its constructor throws, in which case every !!
     * use in generateKey throws and that method's catch reports a key-generation error.
     */
    private var keyManager: KeyOneClient? = null
    private lateinit var lblCaName: TextView
    private lateinit var lblProfileName: TextView
    private lateinit var lblName: TextView
    private lateinit var lblNid: TextView
    private lateinit var btnNext: Button
    private lateinit var btnPre: Button
    /**
     * Comes from the PAYMENT_CODE argument, then from storage when null or empty, and is forced to
     * "0" when the profile price is "0".
     */
    private var paymentCode: String? = null
    /**
     * Comes from the tracking-code argument or from storage; submitIssueRequest dereferences it
     * with !!, so it must be non-null by then.
     */
    private var trackingCode: String? = null

    /**
     * Posts playerRunnable on the main looper; onPause removes it so the auto-play does not fire
     * after the fragment is paused.
     */
    private lateinit var playerHandler: Handler
    private lateinit var playerRunnable: Runnable
    /**
     * Replaced by each showProgressDialog call; the network callbacks cancel whichever instance
     * the field holds at that moment.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Supplies the CA name, profile name, price and key length that the labels, key generation and
     * the issue request read.
     */
    private var certificateProfile: CertificateProfile? = null

    private var userData: UserData? = null

    /**
     * Counts retries of the issue request; each HTTP error or transport failure below 3 adds one
     * and resends, so at most four attempts are made unless setRetryCount resets it.
     */
    private var retryCount = 0


    /**
     * Shared helper that blocks repeated taps on a button; every dialog dismiss handler here calls
     * it before acting.
     */
    companion object ButtonDebouncer {
        private const val DELAY_MS = 500L

        /**
         * Disables the view at once and posts re-enabling on the view's own queue, so a second tap
         * within 500 ms reaches a disabled view and is ignored.
         */
        fun debounce(view: View) {
            view.isEnabled = false
            view.postDelayed({ enableAfterDelay(view) }, DELAY_MS)
        }

        private fun enableAfterDelay(view: View) {
            view.isEnabled = true
        }
    }


    /**
     * Next button handler; it leads into the PIN check and key generation.
     */
    private fun onNextClick(view: View) {
        onIssueCertificateClick(view)
    }


    /**
     * Previous button handler; it asks whether to leave the wizard for the certificate list.
     */
    private fun onPreviousClick(view: View) {
        showManageCertificatesPrompt(view)
    }

    /**
     * Each dismiss helper debounces the tapped button before closing its dialog, so a fast double
     * tap cannot act twice.
     */
    private fun dismissSuccessDialog(s1: SuccessDialog, view: View) {
        ButtonDebouncer.debounce(view)

        s1.dismiss()
    }


    private fun dismissSecondAlertDialog(dialog: SuccessOneButtonDialog, view: View) {
        ButtonDebouncer.debounce(view)

        dialog.dismiss()
    }

    private fun dismissErrorAlert(view1: ErrorDialog, view: View) {
        ButtonDebouncer.debounce(view)

        view1.dismiss()
    }

    private fun dismissAlertDialog(s1: SuccessOneButtonDialog, view: View) {
        ButtonDebouncer.debounce(view)

        s1.dismiss()
    }

    private fun dismissAlertDialogOk(v1: ErrorTwoButtonDialog, view: View) {
        ButtonDebouncer.debounce(view)

        v1.dismiss()
    }

    // Queries the already issued certificate for this tracking code (when online) and closes the dialog
    private fun dismissDuplicateDialog(dialogFragment: IssueCertificateFragment, trackingCode: String, v1: ErrorTwoButtonDialog, view: View) {
        ButtonDebouncer.debounce(view)

        // The lookup needs the network, so offline the user only sees a snackbar; when no profile
        // is loaded nothing is queried, and getUserData() must be non-null whenever a profile
        // exists.
        if (!DeviceUtils.isNetworkAvailable(dialogFragment.requireContext())) {
            SnackbarHelper.show(
                dialogFragment.requireActivity(),
                "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        } else if (dialogFragment.getCertificateProfile() != null) {
            dialogFragment.queryCertificateByCodes(
                dialogFragment.getCertificateProfile()!!.caName,
                dialogFragment.getUserData()!!.nationalCode,
                trackingCode
            )
        }
        // The duplicate dialog closes in every branch, including offline and the no-profile case.
        v1.dismiss()
    }

    private fun dismissCodeDialog(dialog: ErrorCodeDialog, view: View) {
        ButtonDebouncer.debounce(view)

        dialog.dismiss()
    }

    private fun dismissErrorDialog(view1: ErrorDialog, view: View) {
        ButtonDebouncer.debounce(view)

        view1.dismiss()
    }

    /**
     * Decodes DER or PEM bytes into a standard X.509 certificate.
     */
    private fun parseCertificate(certificateData: ByteArray): X509Certificate? {
        return try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(certificateData))
                    as X509Certificate
        } catch (e: Exception) {
            // Any parse error or a non-X.509 result from the factory yields null rather than an
            // exception, so callers must accept a null certificate.
            null
        }
    }


    /**
     * Builds the query map for getAllMobileCert from whichever of the three values are non-null.
     */
    private fun queryCertificateByCodes(
        caName: String?,
        nationalCode: String?,
        trackingCode: String?
    ) {
        // The key spellings, including the capitalised NationalCode, are sent exactly as written,
        // so changing them changes the request.
        val fields = HashMap<String, String>()
        caName?.let {
            fields["caName"] = it
        }
        nationalCode?.let { fields["NationalCode"] = it }
        trackingCode?.let { fields["trackingCode"] = it }
        fetchCertificates(fields)
    }

    /**
     * Replaces the wizard placeholder with CertificateFragment and passes the issued certificate
     * under ISSUED_CERTIFICATE.
     */
    private fun showIssuedCertificate(certificate: String) {
        // When this fragment has arguments, that same Bundle is mutated and handed on, so
        // CertificateFragment also receives the profile, user data and codes; otherwise it gets a
        // fresh Bundle holding only the certificate.
        val extras: Bundle? = arguments
        if (extras != null) {
            val ft: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            val fragmentTwo = CertificateFragment()
            extras.putString("ISSUED_CERTIFICATE", certificate)
            fragmentTwo.arguments = extras
            ft.replace(
                R.id.issueCertPlaceholder,
                fragmentTwo
            )
            ft.commit()
        } else {
            val extrasNew = Bundle()
            val ft: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
            val fragmentTwo = CertificateFragment()
            extrasNew.putString("ISSUED_CERTIFICATE", certificate)
            fragmentTwo.arguments = extrasNew
            ft.replace(
                R.id.issueCertPlaceholder,
                fragmentTwo
            )
            ft.commit()
        }
    }  private fun showDuplicateCertificate(certificate: String) {
        // Opens RevokeCertificateFragment in the same placeholder with the existing certificate
        // from the duplicate lookup.
        val ft: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        CertificateFragment()
        // Reuses this fragment's own arguments when present, so the revoke step also sees the
        // wizard's profile and user data.
        val extras: Bundle = arguments ?: Bundle()
        // The key is spelled DUPPLICATE_CERT, and the receiving fragment has to read it with this
        // exact spelling.
        extras.putString("DUPPLICATE_CERT", certificate)
        val fragmentTwo = RevokeCertificateFragment()
        fragmentTwo.arguments = extras
        ft.replace(
            R.id.issueCertPlaceholder,
            fragmentTwo
        )
        ft.commit()
    }



    /**
     * Turns a ready CSR into the issue request's fields and passes them on; the request itself is
     * sent asynchronously by sendIssueCertificateRequest.
     */
    private fun submitIssueRequest(
        csrContainer: CsrContainer,
        certificateProfile: CertificateProfile,
        userData: UserData,
        paymentCode: String
    ) {
        // The stored certificate profile is cleared before sending, so a restart after this point
        // no longer restores it from storage.
        StorageHelper.clearCertificateProfile(requireContext())
        var customerCode = ""
        if ("SSAA" == "AyandeSign") {
            customerCode = "10320894878"
        } else if ("SSAA" == "BrireNex") {
            customerCode = "14007095537"
        } else if("SSAA" == "Ixrifen"){
            customerCode = "14012497266"
        } else if("SSAA" == "SSAA"){
            customerCode = "14002022404"
        } else if("SSAA" == "Tejarat"){
            customerCode = "10100834460"
        } else if("SSAA" == "MiddleEast"){
            customerCode = "10320826196"
        } else if("SSAA" == "Sama"){
            customerCode = "14005082159"
        } else if("SSAA" == "Parsian"){
            customerCode = "10102203401"
        } else if("SSAA" == "Lorsavio"){
            customerCode = "14000188626"
        } else if("SSAA" == "JaldeLio"||"SSAA" == "JaldeLio"){
            customerCode = "10320162713"
        } else if("SSAA" == "Aviation"){
            customerCode = "14000180686"
        }
         else {
            customerCode = "10570017867"
        }

        // The stored email is appended to the customer code, joined with a hyphen, in the value
        // sent as the customer code.
        val email = StorageHelper.getEmail(requireContext())

        // Signs the raw CSR bytes decoded from Base64, not the Base64 text, with SHA1-RSA through
        // DeviceUtils.
        val signature: String = DeviceUtils().signSha1Rsa(
            CryptoUtils.convertB64ToByteArray(
                csrContainer.csr
            )
        )


        val fields = HashMap<String, String>()
        fields["caName"] = certificateProfile.caName
        fields["profileName"] = certificateProfile.profileName
        "profileName: ${certificateProfile.profileName!!}"
        fields["trackingCode"] = trackingCode!!
        fields["csr"] = csrContainer.csr
        // paymentId joins the payment code and the profile price with a hyphen; for example a code
        // of "0" and a price of "0" give "0-0", and "8842" with "150000" give "8842-150000".
        fields["paymentId"] = "$paymentCode-${certificateProfile.price}"
        fields["signature"] = signature
        fields["customercode"] = "$customerCode-$email"

        // Every retry of the request reuses these exact values, so the same CSR, signature and
        // paymentId are resent.
        sendIssueCertificateRequest(
            certificateProfile.caName,
            certificateProfile.profileName,
            trackingCode!!,
            csrContainer,
            "$paymentCode-${certificateProfile.price}",

            signature,
            "$customerCode-$email"
        )

    }




    /**
     * Two-button prompt behind the Previous button: the second button leaves the wizard, the first
     * only closes the prompt.
     */
    private fun showManageCertificatesPrompt(view: View) {
        DeviceUtils.disableViewFor500ms(view)

        val mdDialog = SuccessTwoButtonDialog(
            requireContext(), "توجه", getString(R.string.to_managecertificates_activity), "خیر","بله"
        )
        mdDialog.getSecondButton().setOnClickListener { view7 ->
            openCertificateList(view7)
        }

        mdDialog.getFirstButton().setOnClickListener { view6 ->
            dismissManagePrompt(mdDialog, view6)
        }
        mdDialog.show()

    }

    /**
     * Starts CertificateActivity and finishes the wizard activity, so Back does not return to this
     * step.
     */
    private fun openCertificateList(view: View) {
        DeviceUtils.disableViewFor500ms(view)

        startActivity(
            Intent(
                requireContext(),
                CertificateActivity::class.java
            )
        )
        requireActivity().finish()
    }

    private fun dismissManagePrompt(mdDialog: SuccessTwoButtonDialog, view: View) {
        DeviceUtils.disableViewFor500ms(view)

        mdDialog.dismiss()
    }

    /**
     * Requires network access before asking for the PIN; offline it shows a snackbar and no
     * dialog.
     */
    private fun onIssueCertificateClick(view: View) {
        ButtonDebouncer.debounce(view)

        if (DeviceUtils.isNetworkAvailable(requireContext())) {
            showVerifyPinDialog()
        } else {
            SnackbarHelper.show(
                requireActivity(),
                "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        }
    }

    /**
     * Handler for the hint icon; each click toggles playback and the stored auto-play preference.
     */
    private fun onPlayHintClick(view: View) {
        playOrStopHint(view)

    }

    /**
     * Runs two seconds after view creation; the btnNext attachment check skips it when the view is
     * gone, and it clicks only when the auto-play preference is on.
     */
    private fun autoPlayHint(playHintIcon: AppCompatImageView) {
        if (btnNext.isAttachedToWindow && AppPreferences.getAutoPlayHint(requireContext())) {
            // Goes through the icon's click handler, so it toggles: if a hint is already playing,
            // it stops it and turns the preference off.
            playHintIcon.performClick()
        }

    }

    /**
     * Clears the stored certificate profile for the host activity.
     */
    private fun clearSavedState() {
        StorageHelper.clearCertificateProfile(activity)
    }

    /**
     * Removes the stored CSR for the profile's key length, so the next issue creates a fresh key
     * instead of reusing the one just certified; a length of 1024 clears the 1024 slot and any
     * other length clears the 2048 slot.
     */
    private fun prepareKeyStorage() {
        if (certificateProfile!!.keyLength == 1024) {
            StorageHelper.clearCsr(requireContext())
        } else {
            StorageHelper.clearCsr2048(requireContext())
        }
    }

    /**
     * Fallback used by onCreateView when the arguments carry no profile.
     */
    private fun restoreCertificateProfile(): CertificateProfile {
        return StorageHelper.getCertificateProfile(activity)

    }  private fun restoreInactiveCertificates(): InactiveCertificates {
        return StorageHelper.getInactiveCertificates(activity)

    }

    /**
     * Reads only the CSR stored for 1024-bit keys; the 2048-bit CSR is read directly from
     * StorageHelper in generateKey.
     */
    private fun createCsrContainer(): CsrContainer? {
        return StorageHelper.getCsr(requireContext())
    }

    private fun restoreUserData(): UserData {
        return StorageHelper.getUserData(activity)
    }
    /**
     * Persists the 1024-bit CSR used when no reusable one was stored.
     */
    private fun saveCsrContainer(csrContainer: CsrContainer?) {
        StorageHelper.saveCsr(csrContainer, activity)
        createCsrContainer()
    }  private fun dismissDialog(dialog: Dialog, view: View) {
        // Closes the PIN dialog without debouncing the Cancel button.
        dialog.dismiss() }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    private fun hideKeyboard(view: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shown when the issue request keeps failing or its callback throws, asking the user to try
     * again.
     */
    private fun showGenericError() {
       val d = ErrorDialog(this.requireContext(),"پایان فرایند"," فرایند صدور با خطا مواجه شد.  لطفا مجددا تلاش کنید.","متوجه شدم")
        d.getOkButton().setOnClickListener { view -> dismissErrorAlertPopup(d,view) }

        d.show()
    }

    /**
     * Opens a new indeterminate progress dialog and stores it in the field; the network callbacks
     * and error paths cancel it later.
     */
    private fun showProgressDialog(loadingMessage : String) {
        progressDialog = ProgressDialog(requireActivity())
        // The dialog cannot be cancelled by the user, so only code paths that call cancel() close
        // it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage(loadingMessage)
        progressDialog!!.isIndeterminate = true
        if (progressDialog!!.window != null) {
            progressDialog!!.window!!.setDimAmount(0.3f)
        }
        progressDialog!!.show()
    }

    /**
     * Debounces and closes the error dialogs from installCertificate and showGenericError.
     */
    private fun dismissErrorAlertPopup(d: ErrorDialog, view: View) {
        ButtonDebouncer.debounce(view)

        d.dismiss()
    }

    /**
     * Checks the PIN typed in the dialog against the token and, when it is correct, starts key
     * generation.
     */
    private fun verifyPin(
        textviewfield: TextInputEditText,
        dialogFragment: IssueCertificateFragment,
        dialog: Dialog,
        etPin: EditText,
        view: View?
    ) {
        view?.let {
            hideKeyboard(it)
        }
        // Persian digits are converted and written back into the field, so the PIN read later from
        // etPin, which is the same view, contains the converted digits.
        textviewfield.setText(
            DeviceUtils.convertPersianDigits(
                textviewfield.text.toString()
            )
        )
        // An empty PIN only shows a snackbar and leaves the dialog open.
        if (textviewfield.text.toString().isEmpty() && textviewfield.text.toString() == "") {
            SnackbarHelper.show(
                dialogFragment.requireActivity(),
                "رمزکاربری وارد نشده است",
                (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        } else {
            var result: Int? = null
            var ot2: KeyOneClient? = null
            try {
                // A fresh client is built for each attempt, separate from keyManager; if
                // construction throws, ot2 stays null and the ot2!! call below throws inside its
                // try.
                ot2 = KeyOneClient(
                    dialogFragment.activity
                )

                // A token whose applet is not ready closes the dialog and stops, because no PIN
                // can be checked.
                if (!ot2.isAppletReady()) {
                    SnackbarHelper.show(
                        dialogFragment.requireActivity(),
                        "توکن بازنشانی اولیه نشده است!",
                        (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                        R.drawable.snackbar_red_bg
                    )
                    dialog.dismiss()
                    return
                }
            } catch (e: NoSuchAlgorithmException) {
                // The constructor exceptions are only logged; control falls through to the PIN
                // call, which then fails and leaves result null.
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                // verifyPin is called with the PIN and returns a result code; a thrown
                // exception leaves result null, which is reported as a general failure.
                result =
                    ot2!!.verifyPin(etPin.text.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A null result shows a general failure snackbar and keeps the dialog open for another
            // try.
            if (result == null) {
                SnackbarHelper.show(
                    dialogFragment.requireActivity(),
                    "عملیات با خطا مواجه شد",
                    (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            } else if (result == ErrorCode.SUCCESSFUL.getCode()) {
                SnackbarHelper.show(
                    dialogFragment.requireActivity(),
                    "احراز صحت رمز کاربری با موفقیت انجام شد",
                    (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_green_bg
                )

                // The dialog closes before key generation starts, and any exception from
                // generateKey, including its own failure exception, is only logged here.
                dialog.dismiss()
                try {
                    dialogFragment.generateKey()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (result == ErrorCode.E_PIN_BLOCKED.getCode()) {
                // The explicit blocked code shows the blocked message and leaves the dialog open.
                SnackbarHelper.show(
                    dialogFragment.requireActivity(),
                    "رمز کاربری مسدود گردید",
                    (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            } else {
                // Any other code is split into its last digit (rc) and the rest; for example 93
                // gives rc 3 and 93 / 10 = 9, so the wrong-PIN message shows 3.
                val rc = result % 10
                // A last digit of 0 is reported as blocked, so 90 or 10 both show the blocked
                // message before the tens check.
                if (rc == 0) {
                    SnackbarHelper.show(
                        dialogFragment.requireActivity(),
                        "رمز کاربری مسدود گردید",
                        (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                        R.drawable.snackbar_red_bg
                    )
                } else if (result / 10 == 9) {
                    // Reached for codes 91 through 99; rc is appended to the message as the count
                    // of attempts left.
                    SnackbarHelper.show(
                        dialogFragment.requireActivity(),
                        "رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : " + rc,
                        (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                        R.drawable.snackbar_red_bg
                    )
                } else {
                    // Codes that fit neither pattern, such as 57, show the general failure
                    // message.
                    SnackbarHelper.show(
                        dialogFragment.requireActivity(),
                        "عملیات با خطا مواجه شد",
                        (dialogFragment.requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                        R.drawable.snackbar_red_bg
                    )
                }
            }
        }
    }

    /**
     * Editor action listener for the PIN field; Done on the keyboard behaves like pressing OK.
     */
    private fun onPinEditorAction(
        dialogFragment: IssueCertificateFragment,
        btnOk: Button,
        view: TextView,
        i2: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        // Done hides the keyboard and runs the OK click listener, so keyboard and button share
        // verifyPin; returning true consumes the action.
        if (i2 == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(view)
            btnOk.callOnClick()

            return true
        }
        // Other actions return false, so the default editor handling still runs.
        return false
    }
    /**
     * Stores a newly issued certificate as inactive, linked to the CSR's key, and shows it in
     * CertificateFragment.
     */
    private fun installCertificate(csrContainer: CsrContainer, issuedCertificate: String?) {
        try {

            restoreInactiveCertificates()

            // The stored profile is cleared before checking the certificate, so an empty response
            // also leaves no stored profile.
            clearSavedState()

            // A null or empty certificate string only shows a snackbar; anything thrown below ends
            // in the error dialog.
            if (issuedCertificate != null&&issuedCertificate!="") {
                inactiveCertificates = restoreInactiveCertificates()
                // The key id is stored as hex in the certificate wrapper so the certificate can
                // later be tied back to its key.
                val keyIdString = CryptoUtils.toHexString(csrContainer.keyId)
                val provider = CertProvider.MKEYONE

                val certificateData: ByteArray = CryptoUtils.convertB64ToByteArray(issuedCertificate)
                val cert2 = parseCertificate(certificateData)
                // cert2 can be null when parsing fails, and the wrapper is built regardless.
                certificate = X509Certificate2(provider,keyIdString,cert2, false)

                // The certificate is added to the inactive list first; the list is saved only
                // after prepareKeyStorage has cleared the CSR slot.
                inactiveCertificates!!.add(certificate)
                prepareKeyStorage()

                saveInactiveCertificates(inactiveCertificates)

                // Java serialization of the wrapper, Base64-encoded, is the form
                // CertificateFragment receives.
                val cert: String = CryptoUtils.convertByteArrayToB64(serializeCertificate(certificate!!))
                showIssuedCertificate(cert)



                "*******Certificate************: $issuedCertificate"
            } else {
                SnackbarHelper.show(
                    requireActivity(),
                    "فرایند صدور با خطا مواجه شد",
                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            }
        } catch (e: Exception) {
            // Any exception during storing, parsing or serializing ends here with a completion
            // error dialog.
            val d = ErrorDialog(requireContext(),"پایان فرایند","فرایند صدور با خطا مواجه شد.","متوجه شدم")
            d.getOkButton().setOnClickListener { view -> dismissErrorAlertPopup(d,view) }

            d.show()
        }
    }

    /**
     * Installs the current certificate through keyManager and removes every inactive entry with
     * the same serial number.
     */
    @Throws(IOException::class, CertificateEncodingException::class, DataFormatException::class, KeyOneException::class)
    private fun activateInactiveCertificates() {
        keyManager!!.installCertificate(certificate)

        // The loop walks a copy made by toList(), so removing from certs inside it does not break
        // the iteration.
        for (item in inactiveCertificates!!.certs.toList()) {
            // Entries match on serial number alone; each match is removed, the list is saved, and
            // a success dialog is shown.
            if (certificate!!.certificate.serialNumber == item.certificate.serialNumber) {
                inactiveCertificates!!.certs.remove(item)
                saveInactiveCertificates(inactiveCertificates)

                val mdDialog = SuccessDialog(
                    requireContext(), "پایان فرایند", "فعال سازی با موفقیت انجام شد.", "ادامه"
                )
                mdDialog.getOkButton().setOnClickListener { view12 ->
                    dismissSuccessDialog(mdDialog, view12)
                }
                mdDialog.show()


            }
        }

    }

    /**
     * Writes the wrapper with Java serialization into memory and returns the bytes.
     */
    private fun serializeCertificate(certificate: X509Certificate2): ByteArray? {
        val byteOut = ByteArrayOutputStream()
        var objOut: ObjectOutputStream? = null
        var serial: ByteArray? = null
        // An IOException is logged and the method returns null instead of throwing.
        try {
            objOut = ObjectOutputStream(byteOut)
            objOut.writeObject(certificate)
            objOut.flush()
            serial = byteOut.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                byteOut.close()
            } catch (e: IOException) {
            }
        }
        return serial
    }


    /**
     * Starts the duplicate-certificate lookup; progressDialog must already exist, which in this
     * flow holds because generateKey opened it.
     */
    private fun fetchCertificates(fields: HashMap<String, String>) {
        progressDialog!!.show()


        val retrofit = RetrofitHelper.getInstance().create(
            CertificateApi::class.java
        )
        // Launched on the main dispatcher, so the result handling below can show dialogs and
        // replace fragments directly.
        GlobalScope.launch(Dispatchers.Main) {
            runCoroutine(retrofit, fields)
        }

    }

    /**
     * Runs the suspending lookup, closes the progress dialog, then shows either the server error
     * or the first returned certificate.
     */
    private suspend fun runCoroutine(
        retrofit: CertificateApi,
        fields: HashMap<String, String>
    ) {
        try {
            // Suspends until the server answers; any error, including a null body or an empty
            // certList, is handled by the catch below.
            val response = retrofit.getAllMobileCert(fields)
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.cancel()
            }
            if (response != null) {
                // The body is assumed non-null; a failed lookup shows the server's error code and
                // message in an ErrorCodeDialog.
                if (!response.body()!!.isSuccess) {
                    val d = ErrorCodeDialog(this.requireContext(),"خطا در فرایند",response.body()!!.errorCode.toString()+ " کد خطا: ",response.body()!!.errorMessage,"متوجه شدم")
                    d.getOkButton().setOnClickListener { view -> dismissCodeDialog(d,view) }

                    d.show()
                } else {
                    "Cert result: ${response.body()!!.certList[0]}"

                    // Only the first certificate in the list is used, and a null entry opens
                    // nothing.
                    response.body()!!.certList[0]?.let {
                        showDuplicateCertificate(it)
                    }


                }

                response.body().toString()
            }


        } catch (e: Exception) {
            // Any exception closes the progress dialog and shows a completion error dialog on the
            // UI thread.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.cancel()
            }

            requireActivity().runOnUiThread {
                val d = ErrorDialog(requireContext(),"پایان فرایند","فرایند ابطال با خطا مواجه شد.","متوجه شدم")
                d.getOkButton().setOnClickListener { view -> dismissFailureDialog(d,view) }


                d.show()
            }
        }
    }

    private fun dismissFailureDialog(d: ErrorDialog, view: View) {
        ButtonDebouncer.debounce(view)

        d.dismiss()
    }


    /**
     * Binds the labels and buttons, loads the wizard state, fills the labels and schedules the
     * hint auto-play.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_issue_cert, container, false)
        // ViewPump.init replaces the process-wide interceptor configuration, so it affects views
        // inflated anywhere after this call.
        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/desired_font.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build())).build())
        lblCaName = view.findViewById(R.id.lblIssueCerCaName)!!
        lblName = view.findViewById(R.id.lblIssueCertName)!!
        lblProfileName = view.findViewById(R.id.lblIssueCertProfile)!!
        lblNid = view.findViewById(R.id.lblIssueCertNid)!!

        btnNext = view.findViewById(R.id.btn_issueCert)!!
        btnNext.setOnClickListener { view11 ->
            onNextClick(view11)

        }
        btnPre = view.findViewById(R.id.btn_issueCertPrevious)!!
        btnPre.setOnClickListener { view10 ->
            onPreviousClick(view10)
        }

        try {
            // Construction exceptions are only logged, leaving keyManager null for later !! uses.
            keyManager = KeyOneClient(activity)
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val args: Bundle? = getArguments()
        if (args != null) {
            // Arguments are read with getSerializable, so the payment and tracking codes must have
            // been stored as Serializable Strings under these keys.
            certificateProfile = args.getSerializable("CERTIFICATE_PROFILE") as CertificateProfile?

            userData = args.getSerializable("USER_DATA") as UserData?

            paymentCode = args.getSerializable("PAYMENT_CODE") as String?
            trackingCode = args.getSerializable(ConfirmationFragment.TRACKING_CODE_KEY) as String?
        }

        // Missing profile and user data fall back to storage; the labels below dereference both
        // with !!.
        if (certificateProfile == null) {
            certificateProfile = restoreCertificateProfile()
        }

        if (userData == null) {
            userData = restoreUserData()
        }

        // An empty payment or tracking code is treated like a missing one and replaced from
        // storage.
        if (paymentCode == null || paymentCode!!.isEmpty()) {
            paymentCode = StorageHelper.getPaymentCode(requireContext())
        }

        if (trackingCode == null || trackingCode!!.isEmpty()) {
            trackingCode = StorageHelper.getTrackingCode(requireContext())
        }

        // A price of exactly "0" forces the payment code to "0", whatever came from arguments or
        // storage.
        certificateProfile!!.price?.let {
            if (it.equals("0")) {
                paymentCode = "0"
            }
        }

        lblCaName.setText(certificateProfile!!.caName)
        lblProfileName.setText(certificateProfile!!.profileName)
        lblName.setText(userData!!.faFirstName + " " + userData!!.faLastName)
        lblNid.setText(userData!!.nationalCode)
        // The hint icon belongs to the host activity's layout, not to this fragment's view.
        val playHintIcon = requireActivity().findViewById<AppCompatImageView>(
            R.id.ivPlayHint
        )!!

        // With auto-play off, the icon starts in its muted form.
        val autoPlayStatus = AppPreferences.getAutoPlayHint(requireContext())
        if (!autoPlayStatus) {
            playHintIcon.setImageResource(
                R.drawable.volume_off
            )
        }
        playHintIcon.setOnClickListener { view1 ->
            onPlayHintClick(
                view1
            )
        }
        playerHandler = Handler(Looper.getMainLooper())
        playerRunnable = Runnable {
            autoPlayHint(playHintIcon)
        }
        // Auto-play is delayed by 2000 ms; onPause removes the pending runnable.
        playerHandler.postDelayed(playerRunnable, 2000)

        return view
    }

    override fun onPause() {
        super.onPause()
        // Both onPause and onStop release HintPlayer; onPause also cancels the pending auto-play.
        playerHandler.removeCallbacks(playerRunnable)
        HintPlayer.release()
    }

    override fun onStop() {
        super.onStop()
        HintPlayer.release()
    }

    /**
     * Builds an activation summary from the current certificate, shows two notice dialogs,
     * activates the certificate, then leaves for the certificate list.
     */
    @Throws(CertificateEncodingException::class)
    fun showActivationDialogs() {


        // Subject, issuer and hex serial are read from the certificate set by installCertificate,
        // which must be non-null here.
        val caName = CryptoUtils.getSubjectName(certificate!!.certificate)
        val caIssuer = CryptoUtils.getIssuerName(certificate!!.certificate)
        val serial = CryptoUtils.toHexString(CryptoUtils.bigIntegerToByteArray(certificate!!.certificate.serialNumber))
        val html = "گواهی با مشخصات زیر برای شما فعال خواهد شد:" +
                "<br />عنوان گواهی: <br /><b>$caName</b>" +
                "<br />صادر کننده: <br /><b>$caIssuer</b>" +
                "<br />مشخصه یکتای گواهی: <br /><b>$serial</b>"
        val linkTextView = TextView(activity)
        linkTextView.text = html

        val dialogFirstAlert = SuccessOneButtonDialog(
            requireContext(),
            "توجه!",
            resources.getString(R.string.ActivationMechanismMessage),
            "متوجه شدم"
        )
        dialogFirstAlert.getOkButton().setOnClickListener { view6 ->
            dismissAlertDialog(dialogFirstAlert, view6)
        }

        dialogFirstAlert.show()

        val dialogSecondAlert = SuccessOneButtonDialog(
            requireContext(),
            "توجه!",
            "جهت فعال سازی گواهی، لطفاً بر روی ادامه کلیک کنید.",
            "ادامه"
        )
        dialogSecondAlert.getOkButton().setOnClickListener { view9 ->
            dismissSecondAlertDialog(
                dialogSecondAlert,
                view9
            )
        }

        dialogSecondAlert.show()


        // Activation failures are logged and reported in an error dialog;
        // openCertificateListAndFinish still runs afterwards.
        try {
            activateInactiveCertificates()
        } catch (e: Exception) {
            e.printStackTrace()
            val mdDialog = ErrorDialog(requireContext(),"پایان فرایند","فرایند صدور با خطا مواجه شد.","متوجه شدم")
            mdDialog.getOkButton().setOnClickListener { view -> dismissErrorAlert(mdDialog,view) }

            mdDialog.show()
        }

        openCertificateListAndFinish()


    }



    /**
     * Starts CertificateActivity and finishes the host activity.
     */
    fun openCertificateListAndFinish() {

        startActivity(
            Intent(
                activity,
                CertificateActivity::class.java
            )
        )
        requireActivity().finish()
    }

    /**
     * Loads or creates a key pair and CSR matching the profile's key length, stores the CSR, then
     * submits the issue request.
     */
    @Throws(Exception::class)
    fun generateKey() {
        // Stays null when the key length is unsupported or any step throws, which ends in the
        // exception at the bottom.
        var csrContainer: CsrContainer? = null
        try {
            // The progress dialog opened here stays up across the network call until a callback or
            // an error path cancels it.
            showProgressDialog(resources.getString(R.string.loading_message))

            if (certificateProfile!!.keyLength == 1024) {
                // A stored 1024-bit CSR with a non-empty csr string means its key pair can be
                // reused.
                csrContainer = createCsrContainer()
                if (csrContainer != null && csrContainer.csr != "") {
                    val keyPair = keyManager!!.loadKeyPair(csrContainer.keyId)
                    // The private key is queried through the AndroidKeyStore KeyFactory to read
                    // its real size from KeyInfo.
                    val factory = KeyFactory.getInstance(
                        keyPair.private.algorithm,
                        "AndroidKeyStore"
                    )
                    // If KeyInfo cannot be read, keyInfo stays null and the stored key is reused
                    // without a size check.
                    var keyInfo: KeyInfo? = null
                    try {
                        keyInfo = factory.getKeySpec(
                            keyPair.private,
                            KeyInfo::class.java
                        )
                    } catch (e: InvalidKeySpecException) {
                        e.printStackTrace()
                    }

                    // An existing key of another size cannot be reused, so a new key pair is created
                    if (keyInfo != null && keyInfo.keySize != 1024) {
                        csrContainer =
                            keyManager!!.createCsr(certificateProfile, userData)
                    } else csrContainer =
                        keyManager!!.createCsrWithKey(
                            keyPair, csrContainer.keyId, certificateProfile,
                            userData
                        )

                    StorageHelper.saveCsr(csrContainer, requireContext())
                } else {
                    // With no stored CSR, a new key pair and CSR are created and saved to the
                    // 1024-bit slot.
                    csrContainer = keyManager!!.createCsr(certificateProfile, userData)
                    saveCsrContainer(csrContainer)
                }
            } else if (certificateProfile!!.keyLength == 2048) {
                // The 2048-bit path mirrors the 1024-bit one but uses its own storage slot.
                csrContainer = StorageHelper.getCsr2048(requireContext())
                if (csrContainer != null && csrContainer.csr != "") {
                    val keyPair = keyManager!!.loadKeyPair(csrContainer.keyId)
                    val factory = KeyFactory.getInstance(
                        keyPair.private.algorithm,
                        "AndroidKeyStore"
                    )
                    var keyInfo: KeyInfo? = null
                    try {
                        keyInfo = factory.getKeySpec(
                            keyPair.private,
                            KeyInfo::class.java
                        )
                    } catch (e: InvalidKeySpecException) {
                        e.printStackTrace()
                    }

                    // The same size check, against 2048; for example a stored key reporting 1024
                    // bits causes a new key pair and CSR to be created.
                    if (keyInfo != null && keyInfo.keySize != 2048) {
                        csrContainer =
                            keyManager!!.createCsr(certificateProfile, userData)
                    } else csrContainer =
                        keyManager!!.createCsrWithKey(
                            keyPair, csrContainer.keyId, certificateProfile,
                            userData
                        )
                } else {
                    csrContainer = keyManager!!.createCsr(certificateProfile, userData)
                }

                // The 2048-bit CSR is saved after both branches, whether it was reused or newly
                // created.
                StorageHelper.saveCsr2048(csrContainer, requireContext())
            } else {
                // Key lengths other than 1024 and 2048 only show this snackbar; csrContainer stays
                // null.
                SnackbarHelper.show(
                    requireActivity(),
                    "طول کلید مورد نظر پشتیبانی نمی شود!",
                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            }


        } catch (e: Exception) {
            // A failure closes the progress dialog and shows a key-generation error; control
            // continues to the null check below.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.cancel()
            }
            SnackbarHelper.show(
                requireActivity(),
                "خطا در فرایند تولید کلید!",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_red_bg
            )
        }

        // A still-null payment code becomes "0" before the request is built.
        if (paymentCode == null) {
            paymentCode = "0"
        }

        if (csrContainer != null) {
            SnackbarHelper.show(
                requireActivity(),
                "کلید با موفقیت تولید شد.",
                (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                R.drawable.snackbar_green_bg
            )

            // Both profile and user data must be non-null here; the request is sent with the CSR
            // just saved.
            submitIssueRequest(csrContainer, certificateProfile!!, userData!!, paymentCode!!)
        } else {
            // Reaching here means no CSR was produced; verifyPin catches and logs this exception.
            throw Exception("Key generation failed")
        }
    }

    /**
     * Persists the inactive-certificate list for the host activity.
     */
    fun saveInactiveCertificates(inactiveCertificates: InactiveCertificates?) {
        StorageHelper.saveInactiveCertificates(inactiveCertificates, activity)
    }

    /**
     * Sends the issue request asynchronously and handles the result in a Retrofit callback,
     * retrying on HTTP errors and transport failures.
     */
    private fun sendIssueCertificateRequest(
        caName: String,
        profileName: String,
        trackingCode: String,
        csrContainer: CsrContainer,
        paymentId: String,
        signature: String,
        customerCode: String
    ) {
        try {


            val retrofit = RetrofitHelper.getInstance().create(
                CertificateApi::class.java
            )


            // A new Call is built on each invocation, so retries start a fresh request rather than
            // re-enqueuing a used Call.
            val call: Call<IssueCertificateByTrackingCodeResult> = retrofit.issueCertificateByTrackingCode(
                IssueCertRequest(
                    caName,
                    profileName,
                    paymentId,
                    signature,
                    customerCode,
                    trackingCode,
                    csrContainer.csr
                )
            )



            // Retrofit on Android delivers these callbacks on the main thread, so dialogs can be
            // shown directly.
            call.enqueue(object : Callback<IssueCertificateByTrackingCodeResult> {
                override fun onResponse(
                    call: Call<IssueCertificateByTrackingCodeResult>,
                    response: Response<IssueCertificateByTrackingCodeResult>
                ) {
                    // A response arriving after the fragment is detached is ignored, because the
                    // handlers below need its context and activity.
                    if (!isAdded) return
                    try {
                        if (progressDialog != null && progressDialog!!.isShowing) {
                            progressDialog!!.cancel()
                        }
                        // HTTP success with a success flag and a certificate goes on to the key
                        // check; any other body falls to the error handling below.
                        if (response.isSuccessful) {

                            if (response.body() != null && response.body()!!.isSuccess) {
                                val issuedCertificate = response.body()!!.certificate
                                // The returned certificate is installed only if CertificateHelper
                                // matches it to the CSR's key pair; otherwise a mismatch snackbar
                                // is shown.
                                if (issuedCertificate != null && CertificateHelper.Companion.matchesKeyPair(
                                        issuedCertificate,
                                        csrContainer,
                                        keyManager!!
                                    )
                                ) {
                                    installCertificate(
                                        csrContainer,
                                        response.body()!!.certificate
                                    )
                                    return
                                }
                                SnackbarHelper.show(
                                    requireActivity(),
                                    "گواهی صادر شده با کلید عمومی انطباق ندارد!",
                                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                                    R.drawable.snackbar_red_bg
                                )
                                return
                            }
                            if (response.body() != null) {
                                val errorCode = response.body()!!.errorCode
                                // Error code 1001 gets a two-button dialog: the first button only
                                // closes it, the second looks up the existing certificate for this
                                // tracking code.
                                if (errorCode != null && errorCode == 1001) {
                                    val d = ErrorTwoButtonDialog(requireContext(),"خطا در صدور گواهی",resources.getString(R.string.duplicate_cert_error),"بله","خیر")
                                    d.getFirstButton().setOnClickListener { view -> dismissAlertDialogOk(d,view) }
                                    d.show()

                                    d.getSecondButton().setOnClickListener { view -> dismissDuplicateDialog(this@IssueCertificateFragment,trackingCode,d,view) }
                                    d.show()
                                    SnackbarHelper.show(
                                        requireActivity(),
                                        response.body()!!.description,
                                        (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                                        R.drawable.snackbar_red_bg
                                    )
                                    return
                                }
                            }
                            // Any other error body shows its code and message; a null body throws
                            // here and is reported by showGenericError.
                            val d = ErrorCodeDialog(requireContext(),"خطا در فرایند",response.body()!!.errorCode.toString()+ " کد خطا: ",response.body()!!.errorMessage,"متوجه شدم")
                            d.getOkButton().setOnClickListener { view -> dismissCodeDialog(d,view) }

                            d.show()
                        } else if (retryCount < 3) {
                            // A non-2xx response reopens the progress dialog and resends the same
                            // request while retryCount is below 3; for example retryCount 2
                            // becomes 3 and triggers one last attempt.
                            retryCount++
                            showProgressDialog(resources.getString(R.string.loading_message))
                            sendIssueCertificateRequest(
                                caName, profileName, trackingCode,
                                csrContainer, paymentId, signature, customerCode
                            )
                        } else {
                            // After three retries, a fourth HTTP error shows the generic error
                            // dialog.
                            showGenericError()
                        }
                    } catch (e: Exception) {
                        showGenericError()
                    }
                }

                // Transport failures use the same three-retry budget; unlike HTTP errors, they
                // resend without reopening the progress dialog.
                override fun onFailure(call: Call<IssueCertificateByTrackingCodeResult>, t: Throwable) {
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog!!.cancel()
                    }
                    if (retryCount < 3) {
                        retryCount++
                        sendIssueCertificateRequest(
                            caName, profileName, trackingCode,
                            csrContainer, paymentId, signature, customerCode
                        )
                    } else {
                        showGenericError()
                    }
                }
            })
        } catch (e: Exception) {
            // An exception while building or enqueuing the call shows an error dialog and skips
            // the retry logic.
            val mdDialog = ErrorDialog(requireContext(),"پایان فرایند"," فرایند صدور با خطا مواجه شد.  لطفا مجددا تلاش کنید.","متوجه شدم")
            mdDialog.getOkButton().setOnClickListener { view -> dismissErrorDialog(mdDialog,view) }

            mdDialog.show()

        }
    }

    /**
     * Only a RESULT_OK result for request code 1234 starts activation; a certificate encoding
     * failure is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            try {
                showActivationDialogs()
            } catch (e: CertificateEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the custom PIN dialog, wires Cancel, OK and the keyboard Done action, and shows it.
     */
    fun showVerifyPinDialog() {
        val pinDialog = Dialog(requireContext())
        pinDialog.setContentView(R.layout.activity_verify_pin)
        if (pinDialog.window != null) {
            pinDialog.window!!.setDimAmount(0.3f)
        }

        // etPin and textviewfield are the same view looked up twice by one id, which lets
        // verifyPin normalise the text through one reference and read it through the other.
        val etPin: EditText = pinDialog.findViewById(R.id.et_pinToVerify)!!
        val btnCancel: Button = pinDialog.findViewById(R.id.btn_cancel)!!
        val btnOk: Button = pinDialog.findViewById(R.id.btn_ok)!!
        val textviewfield: TextInputEditText =
            pinDialog.findViewById(R.id.et_pinToVerify)!!
        btnCancel.setOnClickListener { view -> dismissDialog(pinDialog,view) }
        textviewfield.setOnEditorActionListener { view1, i2, keyEvent ->
            onPinEditorAction(
                this@IssueCertificateFragment,
                btnOk,
                view1,
                i2,
                keyEvent
            )
        }
        btnOk.setOnClickListener { view ->
            verifyPin(
                textviewfield,
                this@IssueCertificateFragment,
                pinDialog,
                etPin,
                view
            )
        }
        val imageView: ImageView = pinDialog.findViewById(R.id.icon)!!
        // The drawable named "logo" is looked up by name at runtime; getIdentifier returns 0 when
        // no such resource exists.
        imageView.setImageResource(resources.getIdentifier("logo", "drawable", requireActivity().packageName))
        pinDialog.show()
    }

    /**
     * Read by dismissDuplicateDialog to get the national code for the lookup.
     */
    fun getUserData(): UserData? {
        return userData
    }

    fun getCertificateProfile(): CertificateProfile? {
        return certificateProfile
    }

    fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    fun getRetryCount(): Int {
        return retryCount
    }

    /**
     * Setting this lower allows more retries of the issue request in later callbacks.
     */
    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    /**
     * Toggles the voice hint: it starts playback and turns auto-play on when nothing is playing,
     * and otherwise stops playback and turns auto-play off.
     */
    fun playOrStopHint(view: View) {
        val playHintIcon = view as AppCompatImageView
        if (!HintPlayer.getMediaPlayer().isPlaying) {
            // Playback starts in the callback passed to playHint, which startHintPlayback
            // implements.
            HintPlayer.playHint(requireContext(), "m47.mpeg") {
                startHintPlayback(
                    it
                )
            }
            playHintIcon.setImageResource(R.drawable.volume_high)
            // The stored preference follows the last toggle, so it decides whether the next visit
            // auto-plays.
            AppPreferences.setAutoPlayHint(requireContext(), true)
        } else {
            HintPlayer.stopPlayback()
            playHintIcon.setImageResource(R.drawable.volume_off)
            AppPreferences.setAutoPlayHint(requireContext(), false)
        }
    }

    /**
     * Callback for HintPlayer.playHint; it starts HintPlayer's shared player through
     * getMediaPlayer().
     */
    private fun startHintPlayback(player: MediaPlayer) {
        HintPlayer.getMediaPlayer().start()
    }


}
