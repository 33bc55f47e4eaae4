package prirobex;

import connection.TCPClient;

/**
 * The master file (3F00) of the applet and the commands on its tree: SELECT, CREATE FILE
 * (62 template: 82 file descriptor 38 DF / 18 key file / 39 BER-TLV file, 83 file id, 8C access
 * rules, A5 key templates, 84 DF name), DELETE FILE, ACTIVATE FILE, and GET / PUT DATA on the data
 * objects of a BER-TLV file (P1 P2 file id, data 5C L tag for GET DATA, the object for PUT DATA).
 */
public class GidsFileSystem extends DedicatedFile {

	private static final long serialVersionUID = 1L;

	private static final byte FDB_DF = 0x38;
	private static final byte FDB_KEY = 0x18;
	private static final byte FDB_BER_TLV = 0x39;

	private final GidsPINManager pinManager;
	private final TransmitManager transmitManager;

	/**
	 * File control information answered when the applet itself is selected, and management data
	 */
	private final byte[] fci;
	private final byte[] fmd;

	/**
	 * SELECT, CREATE FILE and DELETE FILE move these. Both start at the master file.
	 */
	private DedicatedFile currentDF = this;
	private File currentFile = this;

	public GidsFileSystem(final GidsPINManager pinManager, final TransmitManager transmitManager, final short fileId,
						  final byte[] fcp, final byte[] fci, final byte[] fmd) {
		super(fileId, fcp);
		this.pinManager = pinManager;
		this.transmitManager = transmitManager;
		this.fci = fci;
		this.fmd = fmd;
	}

	public TransmitManager getTransmitManager() {
		return transmitManager;
	}

	/**
	 * The key file whose file id ends in keyId.
	 */
	public CRTKeyFile findKeyCRT(final byte keyId) throws FileNotFoundException {
		final CRTKeyFile found = findKey(this, keyId);
		if (found == null) {
			throw FileNotFoundException.create();
		}
		return found;
	}

	private static CRTKeyFile findKey(final DedicatedFile df, final byte keyId) {
		for (final File f : df.getAllFiles()) {
			// Only the low byte of the file id is compared, so key file B080 answers key id 0x80.
			// The first match in the depth-first walk wins.
			if (f instanceof CRTKeyFile && (byte) f.getFileID() == keyId) {
				return (CRTKeyFile) f;
			}
			if (f instanceof DedicatedFile) {
				final CRTKeyFile inner = findKey((DedicatedFile) f, keyId);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static DedicatedFile findParent(final DedicatedFile df, final short fileId) {
		for (final File f : df.getAllFiles()) {
			if (f != null && f.getFileID() == fileId) {
				// Returns the DF that directly holds the file. The master file is no one's child,
				// so it never has a parent here.
				return df;
			}
			if (f instanceof DedicatedFile) {
				final DedicatedFile inner = findParent((DedicatedFile) f, fileId);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private BerTlvFile findDataFile(final byte[] buf) throws FileNotFoundException {
		// P1 P2 (bytes 2 and 3 of the command) name the file. Only a BER-TLV file serves GET and
		// PUT DATA.
		final File file = findChildrenRec(ByteStr.makeShort(buf[2], buf[3]), SPECIFY_EF);
		if (!(file instanceof BerTlvFile)) {
			throw FileNotFoundException.create();
		}
		return (BerTlvFile) file;
	}

	/**
	 * The records of the BER-TLV file with the given file id.
	 */
	public Record[] getRecord(final short fileId) throws FileNotFoundException {
		final File file = findChildrenRec(fileId, SPECIFY_EF);
		if (!(file instanceof BerTlvFile)) {
			throw FileNotFoundException.create();
		}
		return ((BerTlvFile) file).getAllData();
	}

	/**
	 * GET DATA for a command given as bytes.
	 *
	 * @return the data object (tag, length, value), or the status word 6982 when reading is not allowed
	 */
	public byte[] processGetData(final byte[] buf) throws FileNotFoundException {
		final BerTlvFile file = findDataFile(buf);
		if (!file.hasPermission(pinManager, (byte) 0x01)) {
			// The caller treats any 2-byte result as this status word.
			return ByteStr.shortToBytes((short) 0x6982);
		}
		// Command data starts at offset 5 with 5C, its length is at 6 and the wanted tag starts at
		// 7. For example, 5C 02 DF 24 asks for DF 24.
		if (buf[5] != 0x5C) {
			throw CardDataException.create();
		}
		return file.getData(buf, (short) 7, (short) (7 + (buf[6] & 0xff))).GetData();
	}

	public void processGetData(final ApduCommand command, final TCPClient client) {
		final byte[] data;
		try {
			data = processGetData(command.getData());
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A88, client);
			return;
		}
		if (data.length == 2) {
			ApduResponder.sendStatusWord(ByteStr.makeShort(data[0], data[1]), client);
			return;
		}
		transmitManager.ClearRamBuffer();
		System.arraycopy(data, 0, transmitManager.GetRamBuffer(), 0, data.length);
		transmitManager.sendDataFromRamBuffer(command, (short) 0, (short) data.length, client);
	}

	/**
	 * PUT DATA from the PC (a chain is collected first).
	 */
	public void processPutData(final ApduCommand command, final TCPClient client, final GidsPINManager pins) {
		final BerTlvFile file;
		try {
			file = findDataFile(command.getData());
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A82, client);
			return;
		}
		file.CheckPermission(pins, (byte) 0x02, client);
		// The whole chain is gathered in the flash buffer, and length is its total size.
		final short length = transmitManager.doChainingOrExtAPDUFlash(command, client);
		final byte[] flash = transmitManager.GetFlashBuffer();
		if (!FileHeaderParser.isValidTlv(flash, (short) 0, length)) {
			transmitManager.ClearFlashBuffer();
			ApduResponder.sendStatusWord((short) 0x6A80, client);
		}
		file.addChildren(flash, (short) 0, length, length);
		// Clearing the buffer lets the next chain start empty.
		transmitManager.ClearFlashBuffer();
		ApduResponder.sendStatusWord((short) 0x9000, client);
	}

	/**
	 * PUT DATA of one command, answering its status word.
	 */
	public short processPutData(final ApduCommand command, final GidsPINManager pins) {
		final byte[] buf = command.getData();
		final BerTlvFile file;
		try {
			file = findDataFile(buf);
		} catch (FileNotFoundException e) {
			return (short) 0x6A82;
		}
		if (!file.hasPermission(pins, (byte) 0x02)) {
			return (short) 0x6982;
		}
		// getStatusCode is used as the length of the command data from offset 5.
		final short length = command.getStatusCode();
		if (!FileHeaderParser.isValidTlv(buf, (short) 5, length)) {
			return (short) 0x6A80;
		}
		file.addChildren(buf, (short) 5, length, length);
		return (short) 0x9000;
	}

	/**
	 * SELECT by DF name (P1 04: the applet, or a DF whose header names it) or by file id.
	 */
	public void processSelectFile(final ApduCommand command, final boolean noData, final TCPClient client) {
		final byte[] buf = command.getData();
		final short lc = command.getStatusCode();
		File selected;
		try {
			// P1 04 selects by DF name, read from offset 5 for lc bytes. A name that no DF carries
			// selects the master file.
			if (buf[2] == 0x04) {
				try {
					selected = findDedicatedFileByNameRec(buf, (short) 5, lc);
				} catch (FileNotFoundException e) {
					selected = this;
				}
			} else if (lc == 0 || ByteStr.makeShort(buf[5], buf[6]) == getFileID()) {
				selected = this;
			} else {
				selected = findChildrenRec(ByteStr.makeShort(buf[5], buf[6]), SPECIFY_ANY);
			}
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A82, client);
			return;
		}
		currentFile = selected;
		if (selected instanceof DedicatedFile) {
			currentDF = (DedicatedFile) selected;
		}
		// The master file answers its FCI, and every other file its own header.
		final byte[] info = selected == this ? fci : selected.fcp;
		// P2 0C asks for no response data, so only the status word is sent.
		if (noData || buf[3] == 0x0C) {
			ApduResponder.sendStatusWord((short) 0x9000, client);
		} else {
			command.sendPrefix(info, (short) 0, (short) info.length, client);
		}
	}

	/**
	 * CREATE FILE in the current DF.
	 */
	public void processCreateFile(final ApduCommand command, final TCPClient client) {
		final byte[] buf = command.getData();
		final short lc = command.getStatusCode();
		// The file keeps its own copy of the header, apart from the command buffer.
		final byte[] header = new byte[lc];
		System.arraycopy(buf, 5, header, 0, lc);
		final byte fdb;
		final short fileId;
		try {
			if (header[0] != 0x62 || !FileHeaderParser.isValidTlv(header, (short) 0, lc)) {
				throw CardDataException.create();
			}
			// The 62 template's length is read as one byte, and tags are searched inside it from
			// offset 2. With 62 07 82 01 39 83 02 A0 00, 82 is at 2, so the descriptor is byte 4
			// (39), and 83 is at 5, so the id is bytes 7 and 8 (A000).
			final short len = (short) (header[1] & 0xff);
			fdb = header[FileHeaderParser.findTag(header, (short) 2, len, (byte) 0x82) + 2];
			final short fid = FileHeaderParser.findTag(header, (short) 2, len, (byte) 0x83);
			fileId = ByteStr.makeShort(header[fid + 2], header[fid + 3]);
		} catch (FileNotFoundException | RuntimeException e) {
			ApduResponder.sendStatusWord((short) 0x6A80, client);
			return;
		}
		final File file;
		if (fdb == FDB_DF) {
			file = new DedicatedFile(fileId, header);
		} else if (fdb == FDB_KEY) {
			file = new CRTKeyFile(fileId, header);
		} else if (fdb == FDB_BER_TLV) {
			file = new BerTlvFile(fileId, header);
		} else {
			ApduResponder.sendStatusWord((short) 0x6A80, client);
			return;
		}
		// Creating a DF checks access bit 0x04 of the current DF; any other file checks 0x02.
		currentDF.CheckPermission(pinManager, fdb == FDB_DF ? (byte) 0x04 : (byte) 0x02, client);
		try {
			// The search starts at the master file, so the id must be unused in the tree as the
			// search sees it.
			findChildrenRec(fileId, SPECIFY_ANY);
			ApduResponder.sendStatusWord((short) 0x6A89, client);
		} catch (FileNotFoundException e) {
			// the id is free
		}
		try {
			currentDF.addChildren(file);
		} catch (FileFullException e) {
			ApduResponder.sendStatusWord((short) 0x6A84, client);
		}
		// A new DF becomes the current DF, so further CREATE FILEs go inside it.
		currentFile = file;
		if (file instanceof DedicatedFile) {
			currentDF = (DedicatedFile) file;
		}
		ApduResponder.sendStatusWord((short) 0x9000, client);
	}

	private File target(final ApduCommand command) throws FileNotFoundException {
		final byte[] buf = command.getData();
		// With fewer than 2 data bytes the command acts on the current file.
		if (command.getStatusCode() < 2) {
			return currentFile;
		}
		return findChildrenRec(ByteStr.makeShort(buf[5], buf[6]), SPECIFY_ANY);
	}

	/**
	 * DELETE FILE (the file id in the data, or the current file).
	 */
	public void processDeleteFile(final ApduCommand command, final TCPClient client) {
		final File file;
		try {
			file = target(command);
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A82, client);
			return;
		}
		final DedicatedFile parent = findParent(this, file.getFileID());
		if (parent == null) {
			ApduResponder.sendStatusWord((short) 0x6985, client);
			return;
		}
		file.CheckPermission(pinManager, (byte) 0x40, client);
		try {
			parent.deleteChildren(file.getFileID());
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A82, client);
		}
		file.clearContents();
		// After deletion the parent becomes both the current file and the current DF.
		currentFile = parent;
		currentDF = parent;
		ApduResponder.sendStatusWord((short) 0x9000, client);
	}

	/**
	 * ACTIVATE FILE (the file id in the data, or the current file): its access rules apply from now.
	 */
	public void processActivateFile(final ApduCommand command, final TCPClient client) {
		final File file;
		try {
			file = target(command);
		} catch (FileNotFoundException e) {
			ApduResponder.sendStatusWord((short) 0x6A82, client);
			return;
		}
		file.CheckPermission(pinManager, (byte) 0x10, client);
		// From here on the file's access rules apply to later commands.
		file.setState(STATE_ACTIVATED);
		ApduResponder.sendStatusWord((short) 0x9000, client);
	}
}
