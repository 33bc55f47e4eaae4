/*
 * Pairs a CSR string with a key identifier byte array, both set once. getKeyId returns that same
 * array reference.
 */
package prirobex;

import java.io.Serializable;

public class CsrContainer implements Serializable {

	private static final long serialVersionUID = 7953912279297289766L;

	private final String csr;
	private final byte[] keyId;

	public CsrContainer(final String pCsr, final byte[] pKeyId) {
		this.csr = pCsr;
		this.keyId = pKeyId;
	}

	public String getCsr() {
		return this.csr;
	}

	public byte[] getKeyId() {
		return this.keyId;
	}
}
