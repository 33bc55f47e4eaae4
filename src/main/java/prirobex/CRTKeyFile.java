package prirobex;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import connection.TCPClient;

/**
 * A key file: its header lists the control reference templates (A5: B6 signature, B8 decipher,
 * A4 authentication, each with 80 algorithm) the key may be used with. An asymmetric key lives in
 * AndroidKeyStore under getKeyName(); a symmetric key (the administrator key) is kept here, AES
 * encrypted once encryptAdminKey has run.
 */
public class CRTKeyFile extends ElementaryFile {

	private static final long serialVersionUID = 1L;

	private String keyName;
	private byte[] symmetricKey;
	private byte[] storageKey;

	public CRTKeyFile(final short pFileId, final byte[] fcp) {
		super(pFileId, fcp);
	}

	/**
	 * No key pair is held in memory: the keys are in AndroidKeyStore.
	 */
	public KeyPair GetKey() {
		return null;
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * Records the AndroidKeyStore alias of the key generated for this file.
	 */
	public void SaveKey(final String alias) {
		this.keyName = alias;
	}

	/**
	 * Throws FileNotFoundException unless a template with tag crt names the algorithm.
	 */
	public void CheckUsage(final byte crt, final byte algo) throws FileNotFoundException {
		final short a5 = FileHeaderParser.findTag(fcp, (short) 2, (short) (fcp[1] & 0xff), (byte) 0xA5);
		final short len = FileHeaderParser.getLength(fcp, (short) (a5 + 1));
		short pos = (short) (a5 + 1 + FileHeaderParser.getLengthSize(fcp, (short) (a5 + 1)));
		final short end = (short) (pos + len);
		while (pos < end) {
			final short tlen = FileHeaderParser.getLength(fcp, (short) (pos + 1));
			final short value = (short) (pos + 1 + FileHeaderParser.getLengthSize(fcp, (short) (pos + 1)));
			if (fcp[pos] == crt) {
				try {
					final short alg = FileHeaderParser.findTag(fcp, value, tlen, (byte) 0x80);
					if (fcp[alg + 2] == algo) {
						return;
					}
				} catch (FileNotFoundException ignored) {
				}
			}
			pos = (short) (value + tlen);
		}
		throw FileNotFoundException.create();
	}

	/**
	 * Imports the key of the template A5 at buffer[offset]: tag 87 carries a symmetric key.
	 */
	public void importKey(final byte[] buffer, final short offset, final short length, final TCPClient client) {
		final short len = FileHeaderParser.getLength(buffer, (short) (offset + 1));
		final short value = (short) (offset + 1 + FileHeaderParser.getLengthSize(buffer, (short) (offset + 1)));
		final short key;
		try {
			key = FileHeaderParser.findTag(buffer, value, len, (byte) 0x87);
		} catch (FileNotFoundException e) {
			throw CardDataException.create();
		}
		final short keyLen = FileHeaderParser.getLength(buffer, (short) (key + 1));
		final byte[] data = new byte[keyLen];
		System.arraycopy(buffer, key + 1 + FileHeaderParser.getLengthSize(buffer, (short) (key + 1)), data, 0, keyLen);
		try {
			setSymetricKey(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] GetSymmectricKey() {
		if (symmetricKey == null || storageKey == null) {
			return symmetricKey;
		}
		try {
			return crypt(Cipher.DECRYPT_MODE, symmetricKey);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setSymetricKey(final byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		this.symmetricKey = storageKey == null ? key : crypt(Cipher.ENCRYPT_MODE, key);
	}

	/**
	 * From now on the key is kept encrypted.
	 */
	public void encryptAdminKey() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (storageKey != null) {
			return;
		}
		final byte[] plain = symmetricKey;
		storageKey = new byte[16];
		new SecureRandom().nextBytes(storageKey);
		if (plain != null) {
			setSymetricKey(plain);
		}
	}

	private byte[] crypt(final int mode, final byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(storageKey, "AES"));
		return cipher.doFinal(data);
	}

	@Override
	void clearContents() {
		symmetricKey = null;
		keyName = null;
	}
}
