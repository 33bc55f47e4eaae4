package prirobex;

import connection.TCPClient;

/**
 * One command APDU: CLA INS P1 P2 Lc data, kept as received.
 */
public class ApduCommand {

	private final byte[] buffer;

	public ApduCommand(final byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * @return the whole command, header included
	 */
	public byte[] getData() {
		return buffer;
	}

	/**
	 * @return Lc, the length of the command data (0 without a body)
	 */
	public short getStatusCode() {
		return buffer.length > 4 ? (short) (buffer[4] & 0xff) : 0;
	}

	/**
	 * Start of outgoing data; nothing is pending, the answer goes out with sendPrefix.
	 */
	public short zeroShort() {
		return 0;
	}

	/**
	 * The outgoing length is the one sendPrefix is given; nothing to do here.
	 */
	public void noOp(final short length) {
	}

	/**
	 * Answers with length bytes of data from offset, then 9000.
	 */
	public void sendPrefix(final byte[] data, final short offset, final short length, final TCPClient client) {
		ApduResponder.sendResponse(data, offset, length, (short) 0x9000, client);
	}
}
