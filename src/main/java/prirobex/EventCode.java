package prirobex;

/**
 * What the link to the PC tells the screen (Message.what).
 */
public enum EventCode {
	/**
	 * Each code is the value sent as Message.what, so keep the codes distinct.
	 */
	SUCCESS(1),
	FAILD(2),
	CARD_REMOVED(3),
	FILE_DOWNLOADED(4),
	APDU_SENT(5),
	APDU_RECIEVED(6);

	private final int code;

	EventCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
