package prirobex;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import connection.TCPClient;
import smartcard.core.ErrorCode;

/**
 * The user PIN (reference 80) with its try counter, and the administrator's authentication by
 * the key chosen with MANAGE SECURITY ENVIRONMENT (GENERAL AUTHENTICATE: the card gives an 8-byte
 * challenge, the administrator returns it 3DES-encrypted under the administrator key).
 * The authentication states last until the applet is selected again; they are not stored.
 */
public class GidsPINManager implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final byte PIN_MAX_TRIES = 5;

	private static final byte PIN_REFERENCE = (byte) 0x80;

	private byte[] pin;
	/**
	 * The counter is serialized with the PIN, so a block is kept.
	 */
	private byte triesRemaining = PIN_MAX_TRIES;

	/**
	 * AES key the PIN is kept under once encryptPin has run
	 */
	private byte[] storageKey;

	/**
	 * These are transient: a deserialized manager starts with no authentication, no key reference
	 * and no challenge.
	 */
	private transient boolean userAuthenticated;
	private transient boolean externalAuthenticated;
	private transient CRTKeyFile keyReference;
	private transient byte[] challenge;

	public boolean CheckUserAuthentication() {
		return userAuthenticated;
	}

	public boolean CheckExternalOrMutualAuthentication() {
		return externalAuthenticated;
	}

	/**
	 * Clears both authentication states (on SELECT of the applet).
	 */
	public void resetPIN() {
		userAuthenticated = false;
		externalAuthenticated = false;
		challenge = null;
	}

	/**
	 * The key GENERAL AUTHENTICATE checks against; null for none.
	 */
	public void SetKeyReference(final CRTKeyFile keyFile) {
		this.keyReference = keyFile;
	}

	private byte[] storedPin() {
		// Before encryptPin runs, pin holds the plain PIN.
		if (pin == null || storageKey == null) {
			return pin;
		}
		try {
			return crypt(Cipher.DECRYPT_MODE, pin);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] crypt(final int mode, final byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// ECB with PKCS5 padding: a 4-byte PIN becomes one 16-byte block, and a 16-byte PIN
		// becomes 32 bytes.
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(storageKey, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * Sets a new PIN and gives back all tries.
	 */
	public void setPIN(final byte[] newPin) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The PIN is cloned or encrypted, so later changes to newPin do not change it.
		this.pin = storageKey == null ? newPin.clone() : crypt(Cipher.ENCRYPT_MODE, newPin);
		this.triesRemaining = PIN_MAX_TRIES;
	}

	/**
	 * From now on the PIN is kept encrypted.
	 */
	public void encryptPin() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Only the first call makes a key; a later call keeps it so the stored PIN stays readable.
		if (storageKey != null) {
			return;
		}
		// storageKey must be set before crypt, which reads it.
		final byte[] plain = pin;
		storageKey = new byte[16];
		new SecureRandom().nextBytes(storageKey);
		// With no PIN yet, setPIN encrypts the first one when it arrives.
		if (plain != null) {
			pin = crypt(Cipher.ENCRYPT_MODE, plain);
		}
	}

	/**
	 * Checks a PIN, counting a wrong one.
	 *
	 * @return ErrorCode SUCCESSFUL, E_NOT_AUTHENTICATED_RETRY_n (n tries left), E_PIN_BLOCKED, or
	 * E_WRONG_PIN when no PIN is set
	 */
	public int processVerifyPin(final byte[] candidate) {
		final byte[] current = storedPin();
		// With no PIN set, the check fails without spending a try.
		if (current == null) {
			return ErrorCode.E_WRONG_PIN.getCode();
		}
		// A blocked PIN is rejected before comparing, even when the candidate is right.
		if (triesRemaining == 0) {
			return ErrorCode.E_PIN_BLOCKED.getCode();
		}
		if (Arrays.equals(current, candidate)) {
			triesRemaining = PIN_MAX_TRIES;
			userAuthenticated = true;
			return ErrorCode.SUCCESSFUL.getCode();
		}
		userAuthenticated = false;
		triesRemaining--;
		if (triesRemaining == 0) {
			return ErrorCode.E_PIN_BLOCKED.getCode();
		}
		// statusOf answers this as 63Cx from triesRemaining. Example: two wrong PINs leave 3 tries
		// and give 63C3.
		return ErrorCode.E_CARD_BLOCKED.getCode() + triesRemaining;
	}

	/**
	 * Changes the PIN after checking the old one (a wrong one counts).
	 */
	public int processChangePin(final byte[] oldPin, final byte[] newPin) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final int result = processVerifyPin(oldPin);
		if (result == ErrorCode.SUCCESSFUL.getCode()) {
			setPIN(newPin);
		}
		return result;
	}

	/**
	 * The status word of a PIN check: 9000, 63Cx (x tries left), 6983 blocked, 6984 no PIN set.
	 */
	private short statusOf(final int result) {
		if (result == ErrorCode.SUCCESSFUL.getCode()) {
			return (short) 0x9000;
		} else if (result == ErrorCode.E_PIN_BLOCKED.getCode()) {
			return (short) 0x6983;
		} else if (result == ErrorCode.E_WRONG_PIN.getCode()) {
			return (short) 0x6984;
		}
		// triesRemaining stays between 0 and 5, so it fits the low nibble: 3 tries left gives
		// 0x63C3.
		return (short) (0x63C0 | triesRemaining);
	}

	/**
	 * VERIFY 00 20 00 80 Lc PIN; with no data it tells the state (9000 or 63Cx).
	 */
	public void processVerify(final ApduCommand command, final TCPClient client) {
		final byte[] buf = command.getData();
		// Only P1 00 with P2 80, the user PIN, is handled.
		if (buf[2] != 0 || buf[3] != PIN_REFERENCE) {
			ApduResponder.sendStatusWord((short) 0x6A88, client);
			return;
		}
		final short lc = command.getStatusCode();
		// Lc 0 only asks for the state and spends no try.
		if (lc == 0) {
			if (triesRemaining == 0) {
				ApduResponder.sendStatusWord((short) 0x6983, client);
			} else {
				ApduResponder.sendStatusWord(userAuthenticated ? (short) 0x9000 : (short) (0x63C0 | triesRemaining), client);
			}
			return;
		}
		// The PIN is the Lc bytes after the 5-byte header.
		ApduResponder.sendStatusWord(statusOf(processVerifyPin(Arrays.copyOfRange(buf, 5, 5 + lc))), client);
	}

	/**
	 * CHANGE REFERENCE DATA 00 24 00 80 Lc old-PIN new-PIN (the old PIN has the stored PIN's
	 * length); P1 01 with the new PIN only sets the first PIN.
	 */
	public void processChangeReferenceData(final ApduCommand command, final TCPClient client) {
		final byte[] buf = command.getData();
		final short lc = command.getStatusCode();
		if (buf[3] != PIN_REFERENCE || (buf[2] != 0 && buf[2] != 1)) {
			ApduResponder.sendStatusWord((short) 0x6A86, client);
			return;
		}
		try {
			final byte[] current = storedPin();
			if (buf[2] == 1) {
				// P1 01 only sets a first PIN; once a PIN is set it answers 6985.
				if (current != null) {
					ApduResponder.sendStatusWord((short) 0x6985, client);
					return;
				}
				setPIN(Arrays.copyOfRange(buf, 5, 5 + lc));
				ApduResponder.sendStatusWord((short) 0x9000, client);
				return;
			}
			// The old PIN's length is the stored one's, so Lc must exceed it. Example: a stored
			// 4-byte PIN with Lc 10 leaves a 6-byte new PIN.
			if (current == null || lc <= current.length) {
				ApduResponder.sendStatusWord(current == null ? (short) 0x6984 : (short) 0x6700, client);
				return;
			}
			final int result = processChangePin(Arrays.copyOfRange(buf, 5, 5 + current.length),
				Arrays.copyOfRange(buf, 5 + current.length, 5 + lc));
			ApduResponder.sendStatusWord(statusOf(result), client);
		} catch (GeneralSecurityException e) {
			ApduResponder.sendStatusWord((short) 0x6F00, client);
		}
	}

	/**
	 * RESET RETRY COUNTER 00 2C 02 80 Lc new-PIN, once the administrator is authenticated.
	 */
	public void processResetRetryCounter(final ApduCommand command, final TCPClient client) {
		final byte[] buf = command.getData();
		if (buf[2] != 2 || buf[3] != PIN_REFERENCE) {
			ApduResponder.sendStatusWord((short) 0x6A86, client);
			return;
		}
		// Only the administrator may set a new PIN here, and setPIN also restores all tries.
		if (!externalAuthenticated) {
			ApduResponder.sendStatusWord((short) 0x6982, client);
			return;
		}
		try {
			setPIN(Arrays.copyOfRange(buf, 5, 5 + command.getStatusCode()));
			ApduResponder.sendStatusWord((short) 0x9000, client);
		} catch (GeneralSecurityException e) {
			ApduResponder.sendStatusWord((short) 0x6F00, client);
		}
	}

	/**
	 * GENERAL AUTHENTICATE 00 87 00 00 Lc 7C L (81 00: give a challenge | 82 08 challenge
	 * encrypted with DESede/ECB under the key of MANAGE SECURITY ENVIRONMENT).
	 */
	public void processGeneralAuthenticate(final ApduCommand command, final TCPClient client) {
		final byte[] buf = command.getData();
		// Any GENERAL AUTHENTICATE drops an earlier administrator authentication first, so a
		// failed one leaves none.
		externalAuthenticated = false;
		if (keyReference == null) {
			ApduResponder.sendStatusWord((short) 0x6985, client);
			return;
		}
		// The data is buf[5] 7C, buf[6] its length, buf[7] the inner tag and buf[8] that tag's
		// length.
		if (buf[5] != 0x7C || command.getStatusCode() < 4) {
			ApduResponder.sendStatusWord((short) 0x6A80, client);
			return;
		}
		final byte tag = buf[7];
		final short len = (short) (buf[8] & 0xff);
		if (tag == (byte) 0x81 && len == 0) {
			challenge = new byte[8];
			new SecureRandom().nextBytes(challenge);
			// The answer is 7C 0A 81 08 plus the 8 challenge bytes, 12 bytes in all.
			final byte[] out = new byte[]{0x7C, 0x0A, (byte) 0x81, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
			System.arraycopy(challenge, 0, out, 4, 8);
			command.sendPrefix(out, (short) 0, (short) out.length, client);
			return;
		}
		// A response needs a challenge given earlier; 82 without one answers 6985.
		if (tag != (byte) 0x82 || len != 8 || challenge == null) {
			ApduResponder.sendStatusWord((short) 0x6985, client);
			return;
		}
		try {
			final Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyReference.GetSymmectricKey(), "DESede"));
			final byte[] expected = des.doFinal(challenge);
			// Each challenge is used once, so another try must ask for a new one.
			challenge = null;
			// The response is buf[9] to buf[16], after 82 08.
			externalAuthenticated = Arrays.equals(expected, Arrays.copyOfRange(buf, 9, 17));
		} catch (GeneralSecurityException | RuntimeException e) {
			externalAuthenticated = false;
		}
		ApduResponder.sendStatusWord(externalAuthenticated ? (short) 0x9000 : (short) 0x6982, client);
	}

	/**
	 * PIN status object (GET DATA 5C 02 7F71): 7F71 06 97 01 tries-left 93 01 max-tries.
	 */
	public void returnPINStatus(final ApduCommand command, final short id, final TCPClient client) {
		// Only the PIN status object 7F71 is answered.
		if (id != 0x7F71) {
			ApduResponder.sendStatusWord((short) 0x6A88, client);
			return;
		}
		// 7F71 06, then 97 01 with the tries left and 93 01 with the maximum: 9 bytes.
		final byte[] out = {0x7F, 0x71, 0x06, (byte) 0x97, 0x01, triesRemaining, (byte) 0x93, 0x01, PIN_MAX_TRIES};
		command.sendPrefix(out, (short) 0, (short) out.length, client);
	}
}
