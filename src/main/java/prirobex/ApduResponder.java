package prirobex;

import connection.TCPClient;

/**
 * Sends response APDUs (data, then the status word) to the PC as hex. A status word other than
 * 9000 ends the command, as an ISO exception ends it on a card.
 */
public class ApduResponder {

	/**
	 * Ends a command after its status word has been sent.
	 */
	public static class StatusWordException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public StatusWordException(final short sw) {
			super(String.format("%04X", sw & 0xffff));
		}
	}

	public static void sendResponse(final byte[] data, final short offset, final short length, final short sw, final TCPClient client) {
		if (client != null) {
			client.sendMessage(CryptoUtils.toHex(CryptoUtils.subArray(data, offset, length)) + CryptoUtils.toHex(CryptoUtils.shortToBytes(sw)), true);
		}
	}

	public static void sendStatusWord(final short sw, final TCPClient client) {
		sendResponse(new byte[0], (short) 0, (short) 0, sw, client);
		if (sw != (short) 0x9000) {
			throw new StatusWordException(sw);
		}
	}

	public static short getStatusWord(final short sw) {
		return sw;
	}
}
