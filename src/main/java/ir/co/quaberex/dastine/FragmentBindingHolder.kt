/*
 * Holds the certificate activation binding in a process-wide object, so code that cannot reach the
 * view can still get it. getBinding throws if setBinding has not been called.
 */
package ir.co.quaberex.dastine

import smartcard.ui.binding.CertificateActivationBinding

internal object FragmentBindingHolder {
    private var binding: CertificateActivationBinding? = null

    fun getBinding(): CertificateActivationBinding {
        return requireBinding()
    }

    fun setBinding(value: CertificateActivationBinding) {
        binding = value
    }

    private fun requireBinding(): CertificateActivationBinding {
        return binding!!
    }
}
