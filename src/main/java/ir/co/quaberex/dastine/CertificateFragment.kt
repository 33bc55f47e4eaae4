/*
 * Shows an issued certificate's details and lets the user activate it once they confirm the device
 * lock screen. The certificate comes in the fragment arguments as Base64 text of a serialized
 * X509Certificate2. onCreateView decodes it, fills the labels through FragmentBindingHolder and
 * wires up the buttons. The activate button asks for device credentials, and only a RESULT_OK from
 * that screen reaches activateCertificate. That method installs the certificate, removes its entry
 * from the stored inactive list, signs the encoded certificate and sends an asynchronous
 * confirmation request before leaving the screen. A main-thread handler may tap the hint button
 * two seconds after the view is built, and is cancelled with the view.
 */
package ir.co.quaberex.dastine

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import smartcard.ui.binding.CertificateActivationBinding
import dates.JalaliDate
import app.dialogs.ErrorDialog
import app.dialogs.SuccessOneButtonDialog
import app.dialogs.SuccessTwoButtonDialog
import ir.co.quaberex.dastine.model.webservice.CertificateApi
import ir.co.quaberex.dastine.model.webservice.ConfirmReceivedCertRequest
import ir.co.quaberex.dastine.model.webservice.RetrofitHelper
import ir.co.quaberex.dastine.model.webservice.results.RecievedCertConfirmationResult
import ir.co.quaberex.dastine.util.AppPreferences
import ir.co.quaberex.dastine.util.DeviceUtils
import ir.co.quaberex.dastine.util.SignerProfile
import ir.co.quaberex.dastine.util.StorageHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import snackbar.SnackbarHelper
import prirobex.CryptoUtils
import prirobex.InactiveCertificates
import prirobex.KeyOneClient
import prirobex.X509Certificate2
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException

class CertificateFragment : Fragment() {
    /**
     * Created in onCreate; it stays null if the constructor throws one of the caught exceptions.
     */
    private var keyHelper: KeyOneClient? = null
    /**
     * Set from the arguments in onCreateView and cleared after a successful activation.
     */
    private var certificate: X509Certificate2? = null
    /**
     * Loaded from storage in onCreateView. activateCertificate removes the activated entry from it
     * and writes the list back.
     */
    private var inactiveCertificates: InactiveCertificates? = null

    /**
     * Both are assigned in onCreateView and used in onDestroyView to cancel the delayed auto-play.
     */
    private lateinit var playerHandler: Handler
    private lateinit var playerRunnable: Runnable

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment starts. Only RESULT_OK continues to activation, so backing out of the
     * lock screen leaves the certificate inactive.
     */
    private val keyguardLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            activateCertificate()
        }
    }

    private fun onPlayHintClick(v: View) {
        playOrStopHint(v)
    }

    private fun onDismissAlertClick(alertThree: SuccessTwoButtonDialog, v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        alertThree.dismiss()
    }

    private fun showAttentionDialog() {
        // Cancel-activation prompt: the ok button leaves for the certificate list, and the cancel
        // button only closes the dialog.
        val alertThree = SuccessTwoButtonDialog(
            requireContext(),
            "\u062a\u0648\u062c\u0647",
            "\u0627\u0645\u06a9\u0627\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u06af\u0648\u0627\u0647\u06cc \u062f\u0631 \u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc\u060c \u0645\u0645\u06a9\u0646 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f\u060c \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644 \u0628\u0647 \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0641\u0631\u0627\u06cc\u0646\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0647\u0633\u062a\u06cc\u062f\u061f",
            "\u062e\u06cc\u0631", "\u0628\u0644\u0647"
        )
        alertThree.okButton.setOnClickListener { v: View? ->
            onOpenCertificateClick(alertThree, v)
        }

        alertThree.cancelButton.setOnClickListener { v: View? ->
            onDismissAlertClick(alertThree, v)
        }
        alertThree.show()
    }

    private fun onOpenCertificateClick(alertThree: SuccessTwoButtonDialog, v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        val intent =
            Intent(requireActivity(), CertificateActivity::class.java)
        // The host activity is finished and replaced, so this screen is not returned to once the
        // list opens.
        requireActivity().finish()
        startActivity(intent)
        alertThree.dismiss()
    }

    private fun sendConfirmRequest(
        encodeBase64: String?,
        string: String,
        signature: String?,
        publicId: String
    ) {
        // Only building the call runs inside this try. The request itself runs on Retrofit's
        // background thread, so network errors arrive in onFailure, not in the catch below.
        try {
            val apiInterface =
                RetrofitHelper.getInstance().create(CertificateApi::class.java)

            val request = ConfirmReceivedCertRequest(
                encodeBase64,
                string,
                signature,
                publicId
            )
            val call = apiInterface.confirmReceivedCertificate(request)
            call.enqueue(object : Callback<RecievedCertConfirmationResult> {
                override fun onFailure(call: Call<RecievedCertConfirmationResult>, t: Throwable) {
                    // The callback can arrive after the fragment has been detached, when
                    // requireContext would throw, so in that case the dialog is skipped.
                    if (!isAdded) return
                    val errorDialog = "Exception: $t) "
                    val alertErrorDialog = ErrorDialog(
                        requireContext(),
                        "\u067e\u0627\u06cc\u0627\u0646 \u0641\u0631\u0627\u06cc\u0646\u062f",
                        "\u062a\u0627\u06cc\u06cc\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u06af\u0648\u0627\u0647\u06cc \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f.",
                        "\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645"
                    )
                    alertErrorDialog.continueButton.setOnClickListener { v ->
                        dismissErrorDialog(
                            alertErrorDialog,
                            v
                        )
                    }
                    alertErrorDialog.show()
                }

                override fun onResponse(call: Call<RecievedCertConfirmationResult>, response: Response<RecievedCertConfirmationResult>) {
                }
            })
        } catch (e: java.lang.Exception) {
            // Reached when creating the service, the request or the call throws on the calling
            // thread.
            val alertErrorDialog = ErrorDialog(
                requireContext(),
                "\u067e\u0627\u06cc\u0627\u0646 \u0641\u0631\u0627\u06cc\u0646\u062f",
                " \u0641\u0631\u0627\u06cc\u0646\u062f \u0635\u062f\u0648\u0631 \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f.  \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.",
                "\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645"
            )
            alertErrorDialog.continueButton.setOnClickListener { v ->
                dismissErrorDialog(
                    alertErrorDialog,
                    v
                )
            }
            alertErrorDialog.show()
        }
    }

    private fun dismissErrorDialog(alertErrorDialog: ErrorDialog, v: View) {
        IssueCertificateWizardActivity.preventTwoClick(v)
        alertErrorDialog.dismiss()
    }

    // event views
    private fun onAttentionClick(v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        showAttentionDialog()
    }

    /**
     * Decodes the ISSUED_CERTIFICATE argument from Base64, reads it back with Java object
     * serialization and casts it to X509Certificate2. Every exception from decoding, reading or
     * casting is swallowed here, so callers get null instead of an error.
     */
    private fun readCertificateFromArguments(): X509Certificate2? {
        var result: X509Certificate2? = null
        try {
            val bundle = arguments
            val encoded = if (bundle != null) bundle.getString("ISSUED_CERTIFICATE") else ""
            val decodedBytes = CryptoUtils.convertBase64ToByteArray(encoded)
            val fileInputStream = ByteArrayInputStream(decodedBytes)
            val input = ObjectInputStream(fileInputStream)
            result = input.readObject() as X509Certificate2

        } catch (exceptionObj: Exception) {
        }
        return result
    }

    private fun autoPlayHint(ivPlayHint: AppCompatImageView) {
        // The attachment check stops a late run from clicking a view that has left the window.
        if (FragmentBindingHolder.getBinding().cancelActivationButton.isAttachedToWindow) {
            val isAutoPlayHint = AppPreferences.getAutoPlayHint(requireContext())
            // performClick goes through the ivPlayHint click listener, the same path as a user
            // tap.
            if (isAutoPlayHint) ivPlayHint.performClick()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments

        try {

            // Failures are only logged, so keyHelper can stay null.
            keyHelper = KeyOneClient(requireContext())
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is stored in the shared holder, and every later view access in this fragment
        // reads it from there.
        FragmentBindingHolder.setBinding(
            CertificateActivationBinding.inflate(
                inflater,
                container,
                false
            )
        )
        val view: View = FragmentBindingHolder.getBinding().root
        try {
            certificate = readCertificateFromArguments()
        } catch (exception: IOException) {
            exception.printStackTrace()
        } catch (exception: ClassNotFoundException) {
            exception.printStackTrace()
        }
        // A null certificate makes the first !! throw inside this try. That exception and any
        // parsing error are swallowed, so the labels keep the text they were inflated with.
        try {
            val cn = CryptoUtils.getCommonName(certificate!!.certificate)
            val issuer = CryptoUtils.getIssuerName(certificate!!.certificate)
            // The serial number is converted to bytes and shown as hex.
            val serial =
                CryptoUtils.bytesToHex(CryptoUtils.serialToBytes(certificate!!.certificate.serialNumber))
            val exp = certificate!!.certificate.notAfter
            // The expiry instant is shown as a Jalali calendar date.
            val expirationDate = JalaliDate(exp.time).toString()

            FragmentBindingHolder.getBinding().cnLabel.text = cn
            FragmentBindingHolder.getBinding().issuerLabel.text = issuer
            FragmentBindingHolder.getBinding().serialLabel.text = serial
            FragmentBindingHolder.getBinding().expDateLabel.text = expirationDate
        } catch (e: Exception) {

            val error = e.toString()
        }

        try {
            // A failure here leaves inactiveCertificates null.
            inactiveCertificates = StorageHelper.getInactiveCertificates(context)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }


        FragmentBindingHolder.getBinding().cancelActivationButton.setOnClickListener { v: View? ->
            onAttentionClick(
                v
            )
        }

        // Activation always goes through the device credential check first.
        FragmentBindingHolder.getBinding().activateButton.setOnClickListener { v: View? ->
            onKeyguardClick(
                v
            )
        }
        // The hint icon belongs to the host activity's layout, not to this binding, so it is
        // looked up on the activity. The !! throws if that view is absent.
        val ivPlayHint = requireActivity().findViewById<AppCompatImageView>(R.id.ivPlayHint)!!
        val isAutoPlayHint = AppPreferences.getAutoPlayHint(
            requireContext()
        )
        // When auto-play is off, the icon starts in its muted state.
        if (!isAutoPlayHint) {
            ivPlayHint.setImageResource(R.drawable.volume_off)
        }
        ivPlayHint.setOnClickListener { v: View ->
            onPlayHintClick(
                v
            )
        }

        // Example: a view built at time t auto-clicks the hint at t+2000 ms, unless onDestroyView
        // removes the runnable first.
        playerHandler = Handler(Looper.getMainLooper())

        playerRunnable = Runnable { autoPlayHint(ivPlayHint) }

        playerHandler.postDelayed(playerRunnable, 2000)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the pending auto-play so it cannot run against a destroyed view.
        playerHandler.removeCallbacks(playerRunnable)

        HintPlayer.release()
    }

    override fun onStop() {
        super.onStop()
        // HintPlayer is released on stop as well as when the view is destroyed, so playback ends
        // when the screen goes to the background.
        HintPlayer.release()
    }

    fun saveCertificates(inactiveCertificates: InactiveCertificates?) {
        StorageHelper.saveInactiveCertificates(inactiveCertificates, requireActivity())
    }

    /**
     * Finishes the host before opening the list, the same order as onOpenCertificateClick.
     */
    fun navigateToCertificateList() {
        val intent = Intent(requireActivity(), CertificateActivity::class.java)
        requireActivity().finish()
        startActivity(intent)
    }

    /**
     * Shown after activation only in the SSAA flavor. Ok opens an external login page in the
     * browser and finishes the activity; cancel returns to the certificate list.
     */
    fun showSignConfirmDialog() {
        val alertSign = SuccessTwoButtonDialog(
            requireContext(),
            "\u062a\u0648\u062c\u0647",
            "\u062c\u0647\u062a \u0627\u0645\u0636\u0627\u06cc \u0627\u0633\u0646\u0627\u062f \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9\u06cc \u0645\u062f\u0646\u0638\u0631 \u0645\u06cc \u0628\u0627\u06cc\u0633\u062a \u0628\u0647 \u0633\u0627\u0645\u0627\u0646\u0647 \u062b\u0628\u062a \u0645\u0646 \u0645\u0631\u0627\u062c\u0639\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f. \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u0647\u0645 \u0627\u06a9\u0646\u0648\u0646 \u0648\u0627\u0631\u062f \u0633\u0627\u0645\u0627\u0646\u0647 \u0634\u0648\u06cc\u062f\u061f",
            "\u0627\u0646\u0635\u0631\u0627\u0641",
            "\u062a\u0627\u06cc\u06cc\u062f"
        )
        alertSign.okButton.setOnClickListener { v: View? ->
            onLoginClick(alertSign, v)
        }
        alertSign.cancelButton.setOnClickListener { v: View? ->
            onReturnClick(alertSign, v)
        }
        alertSign.show()
    }

    private fun onLoginClick(alertSign: SuccessTwoButtonDialog, v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse("https://my.zenmevio.ir/usr/login")
        startActivity(browserIntent)
        alertSign.dismiss()
        requireActivity().finish()
    }

    private fun onReturnClick(alertSign: SuccessTwoButtonDialog, v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        navigateToCertificateList()
        alertSign.dismiss()
    }


    /**
     * Runs only after the credential screen returns RESULT_OK. The certificate is installed before
     * the inactive list is searched, so it is installed even when no entry has the same serial. In
     * that case no snackbar, confirmation request or navigation follows.
     */
    private fun activateCertificate() {
        if (certificate == null) return

        keyHelper!!.installCertificate(certificate)

        // Removing from certs inside this loop is only reached for a matching serial; the loop
        // stops at the first match, so only one entry is removed.
        for (cert in inactiveCertificates!!.certs) {
            // Entries are matched by serial number alone.
            if (certificate!!.certificate.serialNumber == cert.certificate.serialNumber) {

                inactiveCertificates!!.certs.remove(cert)
                // The shortened list is saved at once, before the network confirmation is
                // attempted.
                saveCertificates(inactiveCertificates)
                // The cast requires the host to be IssueCertificateWizardActivity, whose drawer
                // layout anchors the snackbar.
                SnackbarHelper.showSnackbar(
                    requireActivity(),
                    "\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f",
                    (requireActivity() as IssueCertificateWizardActivity).drawerLayout,
                    R.drawable.snackbar_green_bg
                )
                // The certificate's encoded bytes are turned into Base64 text, which is used both
                // for signing and as the request body field.
                val encoded = CryptoUtils.convertByteArrayToBase64(certificate!!.certificate.encoded)
                signAndConfirm(encoded)
                // Cleared so that a second credential result returns at the null check instead of
                // installing again.
                certificate = null
                // The build flavor decides the exit: SSAA asks about signing first, and other
                // flavors go straight to the certificate list.
                if (BuildConfig.FLAVOR == "SSAA") {
                    showSignConfirmDialog()
                } else {
                    navigateToCertificateList()
                }
                break
            }
        }
    }

    private fun dismissOneButtonDialog(
        alert: SuccessOneButtonDialog,
        v: View?
    ) {
        DeviceUtils.disableViewFor500ms(v)
        alert.dismiss()
    }

    /**
     * Activation continues only when the device has a secure lock screen. Without one, a dialog
     * explains the requirement and nothing else happens.
     */
    private fun requestDeviceCredential() {
        val km = requireActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardSecure) {
            val authIntent = km.createConfirmDeviceCredentialIntent(
                "\u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a",
                "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647 \u0641\u0631\u0627\u06cc\u0646\u062f \u0642\u0641\u0644 \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u062e\u0648\u062f \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f."
            )
            // createConfirmDeviceCredentialIntent can return null, and in that case the tap does
            // nothing.
            if (authIntent == null) return

            keyguardLauncher.launch(authIntent)
        } else {
            //Show a message that the user hasn't set up a lock screen.
            val alertKeyguardDialog = SuccessOneButtonDialog(
                requireContext(),
                "\u062a\u0648\u062c\u0647!",
                resources.getString(R.string.ActivationMechanismMessage),
                "\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645"
            )
            alertKeyguardDialog.okButton.setOnClickListener { v: View? ->
                dismissOneButtonDialog(
                    alertKeyguardDialog,
                    v
                )
            }
            alertKeyguardDialog.show()
        }
    }

    private fun onKeyguardClick(v: View?) {
        DeviceUtils.disableViewFor500ms(v)
        requestDeviceCredential()
    }

    /**
     * Decodes the Base64 text back to bytes, signs them through signSha1Rsa and sends the result
     * with a public id built from the signer id and the stored license. Example: signer id 1234
     * with tracking code AB9 gives "1234-AB9".
     */
    private fun signAndConfirm(encoded: String) {
        val deviceUtils = DeviceUtils()
        val decoded = CryptoUtils.convertBase64ToByteArray(encoded)
        val signature: String = deviceUtils.signSha1Rsa(decoded)
        val trackingCode: String = StorageHelper.getLicense(requireContext())
        val jsonObj: HashMap<String?, String?> =
            HashMap<String?, String?>()
        sendConfirmRequest(
            encoded,
            "",
            signature,
            "${SignerProfile.getSignerIdNumber()}-$trackingCode"
        )
    }

    fun playOrStopHint(view: View) {}

    companion object
}
