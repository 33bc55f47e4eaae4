/*
 * Pairs key-identifier bytes with an X509Certificate2 in a serializable holder, storing and
 * returning both by reference without copying.
 */
package prirobex;

import java.io.Serializable;

public class CertificateContainer implements Serializable {
	private static final long serialVersionUID = 7953912279297289766L;

	private final byte[] keyId;
	private final X509Certificate2 certificate;

	public CertificateContainer(byte[] keyId, X509Certificate2 cert) {
		this.keyId = keyId;
		certificate = cert;
	}

	public X509Certificate2 getCertificate() {
		return certificate;
	}

	public byte[] getKeyId() {
		return keyId;
	}
}
