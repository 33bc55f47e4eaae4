/*
 * Models one T=1 block: NAD, PCB, LEN, an optional info field and an error-detection code. One
 * constructor builds an outgoing block and computes its LRC. The other parses received bytes,
 * checks their size against LEN and verifies the LRC. Accessors decode PCB into block type,
 * sequence bits and the chaining flag, and toBytes serializes the block with a one-byte check. An
 * edcType of 2 makes checks throw UnsupportedCrcException, but both constructors set 1.
 */
package smartcard.t1;

public final class Block {
	private byte nad;
	private byte pcb;
	private int length = 0;
	private byte[] info = null;
	private int edc = 0;
	private int edcType = 0; //EDC-types: 2 (crc) 1 (lrc)

	public Block(int destination, int source, int pcb, byte[] t) {
		// Source goes to bits 4-6 and destination to bits 0-2: destination 2 with source 1 gives
		// 0x12.
		this.nad = (byte) ((((source & 0x07) << 4)
				+ (destination & 0x07)));
		this.pcb = (byte) (pcb);

		if (t != null) {
			if (t.length > 0xFE) {
				throw new InfoTooLongException(
						"info-field of I-BLOCK must not be greater than 254 bytes");
			}

			this.length = t.length;
		} else {
			this.length = 0;
		}
		this.info = t;
		edcType = (byte) 1;

		edc = computeEdc();

	}

	/**
	 * Index 0 of the input holds NAD, 1 holds PCB and 2 holds LEN; the info bytes follow, then the
	 * check bytes.
	 */
	public Block(byte[] dataAfterNad)
			throws EdcException, LengthException {
		if (dataAfterNad.length < 4) {
			throw (new LengthException("block length mismatch detected"));
		}
		nad = dataAfterNad[0];
		pcb = dataAfterNad[1];

		int lengthByte = (dataAfterNad[2] & 0xFF);
		length = lengthByte;
		edcType = 1;// lrc check

		byte[] pil = null;
		info = null;
		edc = 0;

		// The total size selects the check width: with LEN 3, 7 bytes take the one-byte branch, 8
		// bytes take the two-byte branch, and any other size fails.
		if (dataAfterNad.length == (0x04 + length)) {
			pil = new byte[length];
			System.arraycopy(dataAfterNad, 3, pil, 0, pil.length);
			info = pil;
			// Kept sign-extended; computeEdc XORs sign-extended bytes too, so both sides agree for
			// bytes above 0x7F.
			edc = (int) dataAfterNad[dataAfterNad.length - 1];

		} else if (dataAfterNad.length == (0x05 + length)) {
			checkEdcSupported();
			pil = new byte[length];
			System.arraycopy(dataAfterNad, 3, pil, 0, pil.length);
			info = pil;
			edc = (dataAfterNad[dataAfterNad.length - 2] << 8)
					+ dataAfterNad[dataAfterNad.length - 1];

		} else {
			throw (new LengthException("block length mismatch detected"));
		}

		if (edc != computeEdc()) {
			throw (new EdcException("EDC error detected"));
		}

	}

	/**
	 * The LRC is the XOR of NAD, PCB, LEN and each info byte: 0x00, 0x00, 0x01 and 0x05 give 0x04.
	 * Any edcType other than 1 or 2 returns 0.
	 */
	private int computeEdc() {
		checkEdcSupported();
		int edc = 0;
		int i = 0;
		if (edcType == 1) {//longitudinal redundancy check
			edc = (int) nad ^ (int) pcb ^ (int) (byte) length;
			if (info != null) {
				for (i = 0; i < info.length; i++) {
					edc = (int) edc ^ (int) info[i];
				}
			}
		}
		return edc;
	}

	private void checkEdcSupported() {
		//check edcType
		if (edcType == 2) {
			throw (new UnsupportedCrcException("CRC-algorithm is not implemented!"));
		}
	}

	public final int getSource() {
		return ((nad) >> 4 & 0x0f);
	}

	public final int getDestination() {
		return (nad & 0x0f);
	}

	/**
	 * Strips the type bits: R-block PCB 0x90 yields 0x10, and getBlockNumber turns that into 1.
	 */
	public final int getSequenceNumber()
			throws smartcard.t1.InvalidBlockException {
		int type = getBlockType();
		switch (type) {
			case Block.IBLOCK:
				return (pcb & 0x7F);

			case RBLOCK:
			case SBLOCK:
				return (pcb & 0x3F);

			default:
				return 0;
		}
	}

	public final int getBlockNumber()
			throws smartcard.t1.InvalidBlockException {
		return getSequenceNumber() >> 4;
	}

	public final boolean isChaining() {
		return ((pcb & 0x20) == 0x20);
	}

	/**
	 * @return an identifier specifying I-, R- or S-block
	 */

	public static final int IBLOCK = 0x00, RBLOCK = 0x80, SBLOCK = 0xc0;

	public final int getBlockType() throws InvalidBlockException {
		if ((pcb & 0x80) == 0) // 0xxxxxxx -> I-block
		{
			return Block.IBLOCK;
		}

		if ((pcb & 0xC0) == 0x80) { // 10xxxxxx -> R-block
			return Block.RBLOCK;
		}

		if ((pcb & 0xC0) == 0xC0) { // 11xxxxxx -> S-block
			return Block.SBLOCK;
		}

		throw new InvalidBlockException();
	}

	/**
	 * @return the info-field of this block (may be null for r-/s-block)
	 */

	public final byte[] getInfo() {
		return info;
	}

	/**
	 * @return length of info-field
	 */

	public final int getLength() {
		return length;
	}

	/**
	 * Writes NAD, PCB, LEN, the info bytes and the low byte of edc, which is 4 bytes plus the info
	 * length in all.
	 */
	public final byte[] toBytes() {
		checkEdcSupported();
		byte[] dataAfterNad;

		if (info != null) {
			dataAfterNad = new byte[4 + info.length];
			System.arraycopy(info, 0, dataAfterNad, 3, info.length);
		} else {
			dataAfterNad = new byte[4];
		}

		dataAfterNad[0] = (byte) nad;

		dataAfterNad[1] = (byte) pcb;

		dataAfterNad[2] = (byte) length;

		dataAfterNad[dataAfterNad.length - 1] = (byte) (edc & 0xFF);

		return dataAfterNad;
	}

	public final byte[] appendInfo(byte[] chunk) {
		byte[] resultArray = new byte[length + chunk.length];

		System.arraycopy(info, 0, resultArray, 0, length);
		System.arraycopy(chunk, 0, resultArray, length, chunk.length);

		length += chunk.length;
		info = resultArray;
		return info;
	}
}
