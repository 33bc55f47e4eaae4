package prirobex;

/**
 * Walks BER-TLV data: file headers (FCP), command data and stored data objects.
 */
public class FileHeaderParser {

	/**
	 * @return the size of the tag at offset (tags whose low 5 bits are all set go on while bit 8 is set)
	 */
	static short tagSize(byte[] buf, short offset) {
		short size = 1;
		// When the low 5 bits are all set, more tag bytes follow, and each further byte with bit 8
		// set continues the tag. So DF 24 is 2 bytes and 9F 81 01 is 3.
		if ((buf[offset] & 0x1F) == 0x1F) {
			while ((buf[offset + size] & 0x80) != 0) {
				size++;
			}
			size++;
		}
		return size;
	}

	/**
	 * @return the length coded at offset (short form, 0x81 xx or 0x82 xx xx)
	 */
	public static short getLength(byte[] buf, short offset) {
		int first = buf[offset] & 0xff;
		if (first < 0x80) {
			return (short) first;
		} else if (first == 0x81) {
			return (short) (buf[offset + 1] & 0xff);
		} else if (first == 0x82) {
			return CryptoUtils.toShort(buf[offset + 1], buf[offset + 2]);
		}
		// A first byte of 0x80, or of 0x83 and above, is rejected.
		throw CardDataException.create();
	}

	public static short readLength(byte[] buf, short offset) {
		return getLength(buf, offset);
	}

	/**
	 * @return how many bytes the length coded at offset takes
	 */
	public static short getLengthSize(byte[] buf, short offset) {
		int first = buf[offset] & 0xff;
		if (first < 0x80) {
			return 1;
		}
		// The low bits count the bytes after the first, so 0x82 gives 3.
		return (short) (1 + (first & 0x7F));
	}

	/**
	 * @return how many bytes a length field for length takes
	 */
	public static short lengthFieldSize(short length) {
		if (length < 0x80) {
			return 1;
		}
		// 0x7F gives 1, 0xC8 gives 2 and 0x0258 gives 3, matching the three forms getLength reads.
		return (short) (length < 0x100 ? 2 : 3);
	}

	/**
	 * Finds the TLV with the one-byte tag among the TLVs of buf[offset, offset + len).
	 *
	 * @return the offset of its tag
	 */
	public static short findTag(byte[] buf, short offset, short len, byte tag) throws FileNotFoundException, CardDataException {
		short end = (short) (offset + len);
		short pos = offset;
		while (pos < end) {
			// Only the first byte of the tag is compared.
			if (buf[pos] == tag) {
				return pos;
			}
			short lenOffset = (short) (pos + tagSize(buf, pos));
			pos = (short) (lenOffset + getLengthSize(buf, lenOffset) + getLength(buf, lenOffset));
		}
		// Stepping past end means the last TLV ran beyond the range, which is malformed data
		// rather than a missing tag.
		if (pos > end) {
			throw CardDataException.create();
		}
		throw FileNotFoundException.create();
	}

	public static short parseOffset(byte[] buf, short offset, short len, byte tag) throws FileNotFoundException {
		return findTag(buf, offset, len, tag);
	}

	/**
	 * @return true when buf[offset, offset + len) is a sequence of whole TLVs
	 */
	public static boolean isValidTlv(byte[] buf, short offset, short len) {
		try {
			short end = (short) (offset + len);
			short pos = offset;
			while (pos < end) {
				short lenOffset = (short) (pos + tagSize(buf, pos));
				pos = (short) (lenOffset + getLengthSize(buf, lenOffset) + getLength(buf, lenOffset));
			}
			// An empty range counts as valid. A last TLV running past end leaves pos beyond it and
			// gives false. A read beyond the buffer throws and also gives false.
			return pos == end;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * @return true when the data object at data[offset] has the same tag as the stored record
	 */
	public static boolean matches(byte[] data, short offset, short end, byte[] record) {
		short size = tagSize(data, offset);
		// A tag that runs past end, or is longer than the stored record, cannot match.
		if ((short) (offset + size) > end || size > record.length) {
			return false;
		}
		return ByteRanges.compareBytes(data, offset, record, (short) 0, size) == 0;
	}

	/**
	 * @return the length of the value of the data object at data[offset]
	 */
	public static short parseLength(byte[] data, short offset, short end) {
		short lenOffset = (short) (offset + tagSize(data, offset));
		if (lenOffset >= end) {
			throw CardDataException.create();
		}
		return getLength(data, lenOffset);
	}
}
