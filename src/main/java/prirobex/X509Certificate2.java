package prirobex;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * A certificate with the provider that holds its key, the key's handle (hex), whether it is
 * active in the token and whether it has been revoked. Serializable, so the app can store it.
 */
public class X509Certificate2 implements Serializable {
	/**
	 * Kept fixed so certificates stored in the preferences still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final CertProvider provider;
	private final String keyHandler;
	private final X509Certificate certificate;
	/**
	 * The active flag is fixed at construction; only the revoked flag can change later.
	 */
	private final boolean status;
	private boolean revoked;

	/**
	 * Defaults to active and not revoked.
	 */
	public X509Certificate2(CertProvider provider, String keyHandler, X509Certificate certificate) {
		this(provider, keyHandler, certificate, true, false);
	}

	/**
	 * Defaults to not revoked.
	 */
	public X509Certificate2(CertProvider provider, String keyHandler, X509Certificate certificate, boolean status) {
		this(provider, keyHandler, certificate, status, false);
	}

	public X509Certificate2(CertProvider provider, String keyHandler, X509Certificate certificate, boolean status, boolean revoked) {
		this.provider = provider;
		this.keyHandler = keyHandler;
		this.certificate = certificate;
		this.status = status;
		this.revoked = revoked;
	}

	public CertProvider getProvider() {
		return provider;
	}

	public String getKeyHandler() {
		return keyHandler;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** True when the certificate is active in the token. */
	public boolean getStatus() {
		return status;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}
}
