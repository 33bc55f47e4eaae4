package prirobex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Issued certificates not yet written to the token; stored serialized in the preferences.
 */
public class InactiveCertificates implements Serializable {

	/**
	 * Kept fixed so lists already stored in the preferences still deserialize after compatible
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private final List<X509Certificate2> certs = new ArrayList<>();

	public List<X509Certificate2> getCerts() {
		return certs;
	}

	public void add(X509Certificate2 certificate) {
		certs.add(certificate);
	}
}
