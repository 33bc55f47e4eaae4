package prirobex;

import java.io.Serializable;
import java.util.Arrays;

import connection.TCPClient;

/**
 * Command chaining (CLA bit 10) into the RAM or flash buffer, and long answers sent in pieces of
 * 256 bytes with 61xx and GET RESPONSE.
 */
public class TransmitManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each buffer holds 2048 bytes, so one chain collects at most 2048 bytes of data.
	 */
	private static final short BUFFER_SIZE = 2048;

	private byte[] ramBuffer = new byte[BUFFER_SIZE];
	private byte[] flashBuffer = new byte[BUFFER_SIZE];

	/**
	 * Bytes collected so far by a chain, and the INS of that chain (0 for none)
	 */
	private short chainLength;
	private byte chainIns;

	/**
	 * The part of the RAM buffer still to be fetched with GET RESPONSE
	 */
	private short responseOffset;
	private short responseRemaining;

	public static boolean isCommandChainingCLA(final ApduCommand command) {
		// Byte 0 is CLA; bit 0x10 set means more links follow. An empty command throws
		// ArrayIndexOutOfBoundsException.
		return (command.getData()[0] & 0x10) != 0;
	}

	public byte[] GetRamBuffer() {
		return ramBuffer;
	}

	/**
	 * Replaces the buffer itself; its length then bounds the chains collected into it.
	 */
	public void setRamBuffer(final byte[] buffer) {
		this.ramBuffer = buffer;
	}

	public void ClearRamBuffer() {
		Arrays.fill(ramBuffer, (byte) 0);
	}

	public byte[] GetFlashBuffer() {
		return flashBuffer;
	}

	public void ClearFlashBuffer() {
		Arrays.fill(flashBuffer, (byte) 0);
	}

	/**
	 * Called before each command: a command other than the next link of a chain drops the chain,
	 * and any command other than GET RESPONSE drops the answer still waiting.
	 */
	public void processChainInitialization(final ApduCommand command, final TCPClient client) {
		final byte ins = command.getData()[1];
		// Dropping the chain also resets chainLength, so the next chained command starts writing
		// at offset 0.
		if (chainIns != 0 && ins != chainIns) {
			chainLength = 0;
			chainIns = 0;
		}
		// 0xC0 is GET RESPONSE; after any other command the pending answer can no longer be
		// fetched.
		if (ins != (byte) 0xC0) {
			responseRemaining = 0;
		}
	}

	private short chain(final byte[] target, final ApduCommand command, final TCPClient client) {
		// The value used as Lc: the number of data bytes after the 5-byte header.
		final short lc = command.getStatusCode();
		if (chainLength + lc > target.length) {
			chainLength = 0;
			chainIns = 0;
			ApduResponder.sendStatusWord((short) 0x6A80, client);
		}
		// Data follows CLA INS P1 P2 Lc; each link is appended at chainLength.
		System.arraycopy(command.getData(), 5, target, chainLength, lc);
		chainLength += lc;
		if (isCommandChainingCLA(command)) {
			// More is coming: this link is answered and the command ends here
			chainIns = command.getData()[1];
			ApduResponder.sendStatusWord((short) 0x9000, client);
			throw new ApduResponder.StatusWordException((short) 0x9000);
		}
		// The last link returns the total and clears the chain. Example: links of 255, 255 and 90
		// bytes return 600.
		final short total = chainLength;
		chainLength = 0;
		chainIns = 0;
		return total;
	}

	/**
	 * Collects the command data (all links of a chain) in the RAM buffer.
	 *
	 * @return the length collected, once the last link has come
	 */
	public short doChainingOrExtAPDU(final ApduCommand command, final TCPClient client) {
		return chain(ramBuffer, command, client);
	}

	public short doChainingOrExtAPDUFlash(final ApduCommand command, final TCPClient client) {
		return chain(flashBuffer, command, client);
	}

	/**
	 * Answers length bytes of the RAM buffer from offset; beyond 256 bytes the rest waits for
	 * GET RESPONSE (61xx).
	 */
	public void sendDataFromRamBuffer(final ApduCommand command, final short offset, final short length, final TCPClient client) {
		// Offset plus length must stay within the RAM buffer.
		responseOffset = offset;
		responseRemaining = length;
		sendNext(client);
	}

	private void sendNext(final TCPClient client) {
		// Pieces of at most 256 bytes, with the 61xx byte capped at 255. Example: 600 bytes go as
		// 256 with 61FF, 256 with 6158 (88 left), then 88 with 9000.
		final short part = (short) Math.min(256, responseRemaining);
		final short offset = responseOffset;
		// The offset moves past this piece before sending, so the next GET RESPONSE continues
		// after it.
		responseOffset += part;
		responseRemaining -= part;
		final short sw = responseRemaining == 0 ? (short) 0x9000 : (short) (0x6100 | Math.min(255, responseRemaining));
		ApduResponder.sendResponse(ramBuffer, offset, part, sw, client);
	}

	/**
	 * GET RESPONSE 00 C0 00 00 Le
	 */
	public void processGetResponse(final ApduCommand command, final TCPClient client) {
		if (responseRemaining == 0) {
			ApduResponder.sendStatusWord((short) 0x6985, client);
		}
		sendNext(client);
	}
}
