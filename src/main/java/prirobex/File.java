package prirobex;

import java.io.Serializable;

import connection.TCPClient;

/**
 * A node of the applet's file system: its identifier, its header (FCP) and its life cycle state.
 * Access rules come from the compact security attributes (tag 8C) of the header.
 */
public abstract class File implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Life cycle: created (no access rule applies yet) and operational (activated).
	 */
	public static final byte STATE_CREATED = 0x01;
	public static final byte STATE_ACTIVATED = 0x05;

	private final short fileID;

	/**
	 * File control parameters: 62 L followed by the TLVs of the header
	 */
	protected byte[] fcp;

	private byte state = STATE_CREATED;

	public File(final short pFileId, final byte[] pFcp) {
		this.fileID = pFileId;
		this.fcp = pFcp;
	}

	public short getFileID() {
		return fileID;
	}

	public byte getState() {
		return state;
	}

	public void setState(final byte pState) {
		this.state = pState;
	}

	/**
	 * Whether the operation (a bit of the access mode byte: 0x01 read, 0x02 update, 0x04 write,
	 * 0x08 deactivate/generate, 0x20 terminate, 0x40 delete) is allowed now. Before activation no
	 * rule applies; a header without security attributes allows all; a bit absent from the access
	 * mode byte denies. Security condition 00 always, FF never, x2 the administrator, others the PIN.
	 */
	public boolean hasPermission(final GidsPINManager pinManager, final byte mode) {
		// A file still in STATE_CREATED passes every check, so rules given at CREATE FILE bind
		// only after ACTIVATE FILE.
		if (state != STATE_ACTIVATED) {
			return true;
		}
		short pos;
		try {
			// The template length is read as one byte from fcp[1], and the TLVs are searched from
			// offset 2, after 62 L.
			pos = FileHeaderParser.findTag(fcp, (short) 2, (short) (fcp[1] & 0xff), (byte) 0x8C);
		} catch (Exception e) {
			return true;
		}
		// pos is the 8C tag, pos + 1 its length and pos + 2 the access mode byte.
		final byte am = fcp[pos + 2];
		if ((am & mode) == 0) {
			return false;
		}
		// One condition byte follows the mode byte for each set bit from 0x40 down to 0x01
		short sc = (short) (pos + 3);
		// mode must be exactly one bit from 0x01 to 0x40, otherwise bit reaches 0 and the loop
		// never ends. Example: with am 0x43 and mode 0x01, the conditions sit at pos+3 (0x40),
		// pos+4 (0x02) and pos+5 (0x01), so sc ends at pos+5.
		for (byte bit = 0x40; bit != mode; bit >>= 1) {
			if ((am & bit) != 0) {
				sc++;
			}
		}
		final byte condition = fcp[sc];
		if (condition == 0x00) {
			return true;
		}
		if (condition == (byte) 0xFF) {
			return false;
		}
		// A low nibble of 2 in any condition byte means administrator authentication.
		if ((condition & 0x0F) == 0x02) {
			return pinManager.CheckExternalOrMutualAuthentication();
		}
		return pinManager.CheckUserAuthentication();
	}

	/**
	 * Answers 6982 and stops the command when the operation is not allowed.
	 */
	public void CheckPermission(final GidsPINManager pinManager, final byte mode, final TCPClient client) {
		// 6982 is already sent when the exception leaves; the exception only stops the caller's
		// command.
		if (!hasPermission(pinManager, mode)) {
			ApduResponder.sendStatusWord((short) 0x6982, client);
			throw new SecurityException("access denied");
		}
	}

	/**
	 * Clear all content of file
	 */
	abstract void clearContents();

	public abstract FutureVariable getVariable(final String variableName);

	public abstract void setVariables(final String variableName, final String variableType, final String variableValue);

	public abstract String getFutureVariables();

	public abstract void setFutureVariables(String variables);
}
