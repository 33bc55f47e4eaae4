package prirobex;

/**
 * A certificate entry read from the token: the certificate's object id and its key's id.
 */
public class KeyEntry {

	private final byte[] keyBytes;
	private final byte[] keyId;

	public KeyEntry(byte[] keyBytes, byte[] keyId) {
		this.keyBytes = keyBytes;
		this.keyId = keyId;
	}

	/**
	 * Returns the array passed to the constructor, not a copy.
	 */
	public byte[] getKeyBytes() {
		return keyBytes;
	}
}
