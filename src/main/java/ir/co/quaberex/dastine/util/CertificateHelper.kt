/*
 * Parses base64 X.509 certificates and uses their RSA public keys. matchesKeyPair checks that an
 * issued certificate matches a stored key pair. encryptWithCertificate encrypts bytes to a
 * certificate's key. The companion keeps no state.
 */
package ir.co.quaberex.dastine.util

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import prirobex.CryptoUtils
import prirobex.CsrContainer
import prirobex.KeyOneClient

abstract class CertificateHelper {

    companion object {

        fun parseCertificate(base64: String): X509Certificate? {
            val bytes = CryptoUtils.decodeBase64(base64)
            val inputStream = ByteArrayInputStream(bytes)
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // generateCertificate throws CertificateException on bytes that are not a certificate,
            // so bad input raises instead of returning null. Null comes only for a non-X509
            // result.
            val certificate = certificateFactory.generateCertificate(inputStream)
            return if (certificate is X509Certificate) certificate else null
        }

        // True when the issued certificate carries the public key of the CSR's stored key pair
        fun matchesKeyPair(issuedCert: String, csr: CsrContainer, mkeyOne: KeyOneClient): Boolean {
            val keyPair = mkeyOne.loadKeyPair(csr.keyId)?.public
            val cert = parseCertificate(issuedCert)?.publicKey
            return if (keyPair is RSAPublicKey && cert is RSAPublicKey) {
                // Only the RSA moduli are compared; a missing stored key, a null certificate or a
                // non-RSA key on either side gives false.
                keyPair.modulus == cert.modulus
            } else false
        }

        fun encryptWithCertificate(dataToEncrypt: ByteArray, certificate: X509Certificate): ByteArray? {
            var ecryptedWithCert: ByteArray? = null
            try {
                val publicKey: PublicKey = certificate.publicKey
                // PKCS#1 v1.5 padding caps input at key bytes minus 11, e.g. 245 bytes for a
                // 2048-bit key. Longer data or a non-RSA key ends in the catch with a null result.
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)

                ecryptedWithCert = cipher.doFinal(dataToEncrypt)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ecryptedWithCert
        }
    }
}
