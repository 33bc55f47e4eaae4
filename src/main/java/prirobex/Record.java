package prirobex;

import java.io.Serializable;

/**
 * One data object (tag, length, value) kept by a BerTlvFile.
 */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] data;

	public Record(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the record's buffer itself, not a copy
	 */
	public byte[] GetData() {
		return data;
	}

	/**
	 * Zeroes the buffer in place, so the array GetData handed out reads as zeros too.
	 */
	void clearContents() {
		java.util.Arrays.fill(data, (byte) 0);
	}
}
