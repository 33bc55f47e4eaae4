package prirobex;

/**
 * A key container entry read from the token: the key file id and the key's algorithm byte.
 */
public class KeyFileInfo {

	private final byte[] id;
	private final byte algorithm;

	public KeyFileInfo(byte[] id, byte algorithm) {
		this.id = id;
		this.algorithm = algorithm;
	}

	/**
	 * Returns the array passed to the constructor, not a copy.
	 */
	public byte[] getId() {
		return id;
	}
}
