package ir.co.quaberex.dastine.util

/**
 * Settings of the wizard's payment step: the key sent with a payment confirmation. Its value is
 * not part of the sources, so it stays blank.
 */
object PaymentSettings {
    val paymentKey: String = ""
}
