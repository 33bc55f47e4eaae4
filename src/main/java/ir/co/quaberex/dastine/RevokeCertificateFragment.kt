/*
 * Shows the details of an already issued certificate passed in the fragment arguments and lets the
 * user revoke it through a web service. A revoke click checks the network and then asks for the
 * device lock screen credential. Only a RESULT_OK from that screen starts revokeCertificate2,
 * which signs the certificate and sends the request with a fixed reason code. The Retrofit
 * callback closes the progress dialog and shows a success, retry or error dialog; success moves on
 * to ConfirmationFragment with the same arguments. The revoking flag, progressDialog and binding
 * are shared across these steps, and a delayed main-looper runnable may press the host's hint
 * button after two seconds.
 */
package ir.co.quaberex.dastine

import android.app.Activity
import android.app.KeyguardManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import smartcard.ui.binding.RevokeCertificateBinding
import dates.JalaliDate
import app.dialogs.ErrorCodeDialog
import app.dialogs.ErrorDialog
import app.dialogs.SuccessDialog
import app.dialogs.SuccessOneButtonDialog
import app.dialogs.SuccessTwoButtonDialog
import ir.co.quaberex.dastine.model.webservice.CertificateApi
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.model.webservice.RevokeCertificateRequest
import ir.co.quaberex.dastine.model.webservice.results.RevokeCertificateResult
import ir.co.quaberex.dastine.util.AppPreferences
import ir.co.quaberex.dastine.util.CertificateHelper
import ir.co.quaberex.dastine.util.DeviceUtils
import ir.co.quaberex.dastine.util.StorageHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import snackbar.SnackbarHelper
import prirobex.CertificateProfile
import prirobex.CryptoUtils
import prirobex.UserData
import java.security.cert.X509Certificate

class RevokeCertificateFragment : Fragment() {

    private var userData: UserData? = null
    /**
     * Encoded certificate read from the "DUPPLICATE_CERT" argument. It is parsed into certificate
     * for display, and its bytes are both signed and sent as the certificate to revoke, so
     * revokeCertificate2 requires it to be non-null.
     */
    private var duplicateCertificate: String? = null
    /**
     * Stays null when the argument is missing; in that case the labels are never filled and
     * neither button gets a click listener.
     */
    private var certificate: X509Certificate? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Set to true before the first request from the credential result, so a second RESULT_OK while
     * a request is pending does not send another one. Both Retrofit callbacks reset it.
     */
    private var revoking = false
    private var param1Value: String? = null
    private var param2Value: String? = null


    /**
     * Both are assigned near the end of onViewCreated; onDestroyView removes the pending runnable
     * so it cannot run after the view is gone.
     */
    private lateinit var playerRunnable: Runnable
    private lateinit var playerHandler: Handler
    private val param1Key = "param1"
    private val param2Key = "param2"
    private var certificateProfile: CertificateProfile? = null
    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that window.
     */
    private var binding: RevokeCertificateBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, both parameter values stay null.
        arguments?.let {
            param1Value = it.getString(param1Key)
            param2Value = it.getString(param2Key)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = RevokeCertificateBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        playerHandler.removeCallbacks(playerRunnable)
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        binding = null
    }


    /**
     * Throws a NullPointerException if called before onCreateView or after onDestroyView, for
     * example from a late callback.
     */
    private fun getBinding(): RevokeCertificateBinding {
        return binding!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same bundle is later handed unchanged to ConfirmationFragment, so these keys travel
        // on with it.
        arguments?.let { bundle ->
            certificateProfile = bundle.getSerializable("CERTIFICATE_PROFILE_TAG") as CertificateProfile?
            userData = bundle.getSerializable("USER_DATA") as UserData?
            duplicateCertificate = bundle.getString("DUPPLICATE_CERT")
            duplicateCertificate?.let { certificate = CertificateHelper.parseCertificate(it) }
        }

        // If any CryptoUtils call or the date conversion throws, the catch skips the rest of the
        // block. The labels stay empty and the buttons have no listeners.
        certificate?.let { cert ->
            try {
                val cn = CryptoUtils.getCommonName(cert)
                val issuerName = CryptoUtils.getIssuerName(cert)
                val serialNumber =
                    CryptoUtils.formatSerialNumber(CryptoUtils.bytesToHex(cert.serialNumber))
                // The expiry date is shown in the Jalali calendar.
                val date = JalaliDate(cert.notAfter).toString()

                getBinding().cnLabel.text = cn
                getBinding().issuerLabel.text = issuerName
                getBinding().serialLabel.text = serialNumber
                // The generated binding declares this view as nullable, so the safe call skips it
                // when the inflated layout has no such view.
                getBinding().expDateLabel?.text = date

                getBinding().revokeButton.setOnClickListener { view -> onConfirmClick(view) }

                getBinding().cancelRevokeButton.setOnClickListener { view -> onExitClick(view) }

            } catch (e: Exception) {
                // The certificate details stay empty if they cannot be read
            }
        }

        // The hint button lives in the host activity's layout, not in this fragment's view; the !!
        // throws if the activity has no such view.
        val ivPlayHint = requireActivity().findViewById<AppCompatImageView>(R.id.ivPlayHint)!!
        // When auto-play is turned off, the icon shows the muted state from the start.
        if (!AppPreferences.getAutoPlayHint(requireContext())) {
            ivPlayHint.setImageResource(R.drawable.volume_off)
        }

        ivPlayHint.setOnClickListener { view ->
            onPlayHintClick(view)
        }

        playerHandler = Handler(Looper.getMainLooper())


        // Both conditions are checked when the runnable runs, not when it is posted, so detaching
        // the view or turning auto-play off within the two seconds cancels the click.
        playerRunnable = Runnable {
            if (!getBinding().cnLabel.isAttachedToWindow) return@Runnable
            if (!AppPreferences.getAutoPlayHint(requireContext())) return@Runnable
            ivPlayHint.performClick()
        }

        playerHandler.postDelayed(playerRunnable, 2000L)
    }

    private fun onPlayHintClick(view: View) {

    }

    private fun onExitClick(view: View) {
        showExitDialog(view)
    }

    private fun onConfirmClick(view: View) {
        onNetworkCheckedClick(view)
    }


    /**
     * Each click disables the view for a short time, so a quick double tap cannot open two
     * credential screens. The snackbar needs the host to be IssueCertificateWizardActivity; any
     * other host fails the cast.
     */
    private fun onNetworkCheckedClick(view: View) {
        DeviceUtils.disableViewFor500ms(view)
            if (!DeviceUtils.isNetworkAvailable(requireContext())) {
                SnackbarHelper.show(
                    requireActivity(),
                    "لطفا از اتصال خود به اینترنت اطمینان حاصل نمایید.!",
                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            } else {
                confirmDeviceCredential()
            }

    }

    /**
     * Registered as a property initializer so it exists before the fragment is created, which the
     * Activity Result API requires.
     */
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result)
    }

    private fun confirmDeviceCredential() {
        val keyguardManager =
            requireActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Without a secure lock (PIN, pattern or password) there is nothing to confirm, so a
        // notice dialog is shown and no request is sent.
        if (keyguardManager.isKeyguardSecure) {
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                "احراز هویت",
                "برای ادامه فرایند قفل تلفن همراه خود را باز کنید."
            )
            // createConfirmDeviceCredentialIntent may return null, and that case is reported with
            // a snackbar instead of launching.
            if (intent != null) {
                activityLauncher.launch(intent)
            } else {
                SnackbarHelper.show(
                    requireActivity(),
                    "خطا در فرایند احراز هویت",
                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_red_bg
                )
            }
        } else {
            val customAlertDialog = SuccessOneButtonDialog(requireContext(),
                "توجه!",
                resources.getString(R.string.ActivationMechanismMessage), "متوجه شدم")
            customAlertDialog.okButton.setOnClickListener { view ->
                dismissOneButtonDialog(customAlertDialog, view)
            }
            customAlertDialog.show()
        }
    }

    private fun handleActivityResult(result: ActivityResult) {
        // Cancelling the lock screen or any other result code leaves revoking untouched, so the
        // user can try again.
        if (result.resultCode == Activity.RESULT_OK && !revoking) {
            revoking = true
            revokeCertificate2()
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
        }
    }

    /**
     * The dialog's ok button leaves the wizard for CertificateActivity; the cancel button only
     * closes the dialog.
     */
    private fun showExitDialog(view: View) {
        DeviceUtils.disableViewFor500ms(view)
        val customAlertDialog = SuccessTwoButtonDialog(requireContext(),
            "توجه",
            "آیا مایل هستید که از فرایند صدور خارج شوید؟", "خیر", "بله")

        customAlertDialog.okButton.setOnClickListener { view ->
            openCertificateActivity(view)
        }
        customAlertDialog.cancelButton.setOnClickListener { view ->
            dismissAlertDialog(customAlertDialog, view)
        }
        customAlertDialog.show()
    }

    private fun openCertificateActivity(view: View) {
        DeviceUtils.disableViewFor500ms(view)
        val intent = Intent(requireContext(), CertificateActivity::class.java)
        startActivity(intent)
        // Finishing the wizard activity means Back does not return to this fragment.
        requireActivity().finish()
    }

    /**
     * Activity.runOnUiThread runs the block at once on the main thread, or posts it there from any
     * other thread.
     */
    private fun showRevokeErrorDialog() {
        requireActivity().runOnUiThread {
            buildRevokeErrorDialog()
        }
    }

    private fun showRevokeSuccessDialog() {
        requireActivity().runOnUiThread {
            buildRevokeSuccessDialog()
        }
    }

    private fun buildRevokeErrorDialog() {
        val customAlertDialog = SuccessTwoButtonDialog(requireContext(),
            "خطا در فرایند",
            getString(R.string.revocation_cert_error), "انصراف", "تلاش مجدد")

        customAlertDialog.okButton.setOnClickListener { v ->
            onRetryRevokeClick(customAlertDialog, v)
        }

        customAlertDialog.cancelButton.setOnClickListener { v ->
            dismissAlertDialogClick(customAlertDialog, v)
        }
        customAlertDialog.show()
    }

    /**
     * A retry sends the request again straight away, without asking for the device credential a
     * second time.
     */
    private fun onRetryRevokeClick(customAlertDialog: SuccessTwoButtonDialog, v: View) {
        DeviceUtils.disableViewFor500ms(v)
        customAlertDialog.dismiss()
        revokeCertificate2()
    }

    private fun buildRevokeSuccessDialog() {
        val customSuccessDialog = SuccessDialog(requireContext(),
                "پایان فرایند",
                " ابطال گواهی با موفقیت انجام شد. اکنون می بایست با بازگشت به مرحله تایید و ثبت مشخصات، مجددا برای دریافت گواهی جدید اقدام نمایید.", "ادامه")
            customSuccessDialog.continueButton.setOnClickListener { v ->
                onSuccessDialogOkClick(customSuccessDialog, v)
            }
            customSuccessDialog.show()

    }

    private fun dismissAlertDialogClick(
        customAlertDialog: SuccessTwoButtonDialog,
        v: View
    ) {
        DeviceUtils.disableViewFor500ms(v)
        customAlertDialog.dismiss()
    }

    private fun onSuccessDialogOkClick(customSuccessDialog: SuccessDialog, v: View) {
        DeviceUtils.disableViewFor500ms(v)
        customSuccessDialog.dismiss()
        openConfirmationFragment()
    }

    /**
     * Forwards this fragment's arguments, or an empty bundle when there are none, and replaces the
     * content of issueCertPlaceholder. The commit is carried out asynchronously by the fragment
     * manager.
     */
    fun openConfirmationFragment() {
        val args = arguments ?: Bundle()
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val confirmationFragment = ConfirmationFragment()
        confirmationFragment.arguments = args
        fragmentTransaction.replace(R.id.issueCertPlaceholder, confirmationFragment)
        fragmentTransaction.commit()
    }

    private fun revokeCertificate2() {
        // The signature covers the bytes of the encoded certificate string that is also sent in
        // the request.
        val signature = DeviceUtils().signSha1Rsa(CryptoUtils.toByteArray(duplicateCertificate))
        // Customer code of the build's organization, followed by the license
        val customerCode = when ("SSAA") {
            "AyandeSign" -> "CUSTOMER_CODE_1"
            "BrireNex" -> "CUSTOMER_CODE_2"
            "Ixrifen" -> "CUSTOMER_CODE_3"
            "SSAA" -> "CUSTOMER_CODE_4"
            "Tejarat" -> "CUSTOMER_CODE_5"
            "MiddleEast" -> "CUSTOMER_CODE_6"
            "Sama" -> "CUSTOMER_CODE_7"
            "Parsian" -> "CUSTOMER_CODE_8"
            "Lorsavio" -> "CUSTOMER_CODE_9"
            "JaldeLio" -> "CUSTOMER_CODE_10"
            "Aviation" -> "CUSTOMER_CODE_11"
            else -> "CUSTOMER_CODE_12"
        } + "-" + StorageHelper.getLicense(requireContext())
        // With the literal subject above, the code is "CUSTOMER_CODE_4-" followed by the stored
        // license. The !! throws if no certificate argument was given.
        sendRevokeRequest(duplicateCertificate!!, signature, customerCode, REVOCATION_REASON)
    }

    private fun sendRevokeRequest(
        issuedCertificate: String,
        signature: String,
        customerCode: String,
        reasonCode: Int,
    ) {
        val message = getString(R.string.loading_message)
        // The dialog cannot be cancelled by the user, so the screen stays blocked until a callback
        // cancels it.
        showProgressDialog(message)

        try {
            //  Get the Retrofit instance and create the API service
            val retrofit = RetrofitHelper.getInstance()
            val apiService = retrofit.create(CertificateApi::class.java)

            // Create the request object
            val request = RevokeCertificateRequest(issuedCertificate, reasonCode, signature, customerCode)
            val call = apiService.revokeCertificate(request)

            // enqueue returns at once; exactly one of onResponse or onFailure is called later.
            call.enqueue(object : Callback<RevokeCertificateResult> {
                override fun onResponse(
                    call: Call<RevokeCertificateResult>, response: Response<RevokeCertificateResult>
                ) {
                    // After detach, requireContext and requireActivity would throw, so the result
                    // is dropped.
                    if (!isAdded) return
                    try {
                        revoking = false
                        revoking = false
                        // The !! relies on showProgressDialog having run before enqueue, which
                        // sendRevokeRequest always does.
                        progressDialog!!.cancel()

                        if (response.body() != null) {
                            if (response.body()!!.isSuccess) {
                                showRevokeSuccessDialog()
                            } else {
                                // Error code 1114 gets the same success dialog as isSuccess. A
                                // null errorCode makes the !! throw, and the catch below handles
                                // that.
                                if (response.body()!!.errorCode!! == 1114) {
                                    showRevokeSuccessDialog()
                                } else
                                    showRevokeErrorDialog()
                            }

                        } else {
                            requireActivity().runOnUiThread {
                                showErrorCodeDialog(response)
                            }
                        }
                    } catch (ex: Exception) {
                        // Failures inside the handler show a dialog only while the fragment is
                        // resumed; otherwise they are silently dropped.
                        if (isResumed) {
                            requireActivity().runOnUiThread {
                                showRevokeFailureDialog()
                            }
                        }
                    }
                }

                // Called for network errors or when the call cannot be carried out. The dialog is
                // built directly on the callback's thread.
                override fun onFailure(call: Call<RevokeCertificateResult>, t: Throwable) {
                    if (!isAdded) return
                    revoking = false
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.cancel()
                    }
                    val customErrorDialog = ErrorDialog(requireContext(),
                        "پایان فرایند",
                        " ابطال گواهی با خطا مواجه شد.", "متوجه شدم")

                    customErrorDialog.continueButton.setOnClickListener { view ->
                        dismissErrorDialog(customErrorDialog, view)
                    }
                    customErrorDialog.show()
                }

                // The error code is placed in front of the label text in the message line, and the
                // server's errorMessage is shown beside it.
                private fun showErrorCodeDialog(response: Response<RevokeCertificateResult>) {
                    val customErrorCodeDialog = ErrorCodeDialog(requireContext(), "خطا در فرایند",
                        (response.body()!!.errorCode.toString() + " کد خطا: "),
                        response.body()!!.errorMessage, "متوجه شدم")

                    customErrorCodeDialog.continueButton.setOnClickListener { view ->
                        dismissErrorCodeDialog(customErrorCodeDialog, view)
                    }
                    customErrorCodeDialog.show()
                }


            })

        } catch (ex: Exception) {
            // Covers exceptions thrown while building the service, request or call, before enqueue
            // returns.
            val customErrorDialog = ErrorDialog(requireContext(),
                "پایان فرایند",
                " فرایند صدور با خطا مواجه شد.  لطفا مجددا تلاش کنید.", "متوجه شدم")

            customErrorDialog.continueButton.setOnClickListener { view ->
                dismissErrorDialog(customErrorDialog, view)
            }
            customErrorDialog.show()
        }
    }

    private fun showRevokeFailureDialog() {
        // Unlike the callbacks, this checks for null, so it also works when no progress dialog was
        // ever created.
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog?.cancel()
        }
        val customErrorDialog = ErrorDialog(requireContext(),
            "پایان فرایند",
            "فرایند ابطال با خطا مواجه شد.  لطفا مجددا تلاش کنید.", "متوجه شدم")

        customErrorDialog.continueButton.setOnClickListener { view -> dismissErrorDialog(customErrorDialog, view) }
        customErrorDialog.show()
    }

    private fun dismissErrorDialog(customErrorDialog: ErrorDialog, view: View) {
        IssueCertificateWizardActivity.preventTwoClick(view)
        customErrorDialog.dismiss()
    }

    private fun dismissErrorCodeDialog(customErrorCodeDialog: ErrorCodeDialog, view: View) {
        IssueCertificateWizardActivity.preventTwoClick(view)
        customErrorCodeDialog.dismiss()
    }

    private fun showProgressDialog(message: String) {
        // Each call creates a new dialog and overwrites the stored reference that the callbacks
        // cancel later.
        progressDialog = ProgressDialog(requireActivity()).apply {
            setMessage(message)
            setCancelable(false)
            isIndeterminate = true
            if (window != null) {
                window!!.setDimAmount(0.3F) // Adjust this value to set the background dim (0.0 - 1.0)
            }
            show()
        }
    }

    private fun dismissOneButtonDialog(
        customAlertDialogWithOneButton: SuccessOneButtonDialog,
        view: View
    ) {
        DeviceUtils.disableViewFor500ms(view)
        customAlertDialogWithOneButton.dismiss()
    }

    private fun dismissAlertDialog(customAlertDialog: SuccessTwoButtonDialog, view: View) {
        DeviceUtils.disableViewFor500ms(view)
        customAlertDialog.dismiss()
    }


    /**
     * Returns null until the first revoke request has been sent.
     */
    fun getProgressDialog(): ProgressDialog? {
        return progressDialog
    }

    companion object {
        /**
         * Sent as reasonCode with every revoke request, including retries.
         */
        private const val REVOCATION_REASON = 2
    }

}
