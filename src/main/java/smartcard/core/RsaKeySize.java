/*
 * RSA key lengths the code supports, each mapped to a one-byte code that getCode returns.
 */
package smartcard.core;

public enum RsaKeySize {
	L_1024("1024", (byte)0x06),
	L_2048("2048", (byte)0x07);
	
	private final String keySize;
	private final byte code;
	
	RsaKeySize(String keySize, byte code) {
		this.keySize = keySize;
		this.code = code;
	}
	
	public byte getCode() {
		return code;
	}
}
