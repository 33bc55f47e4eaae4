package prirobex;

/**
 * Byte range comparison of the applet's files.
 */
public class ByteRanges {

	/**
	 * @return 0 when the ranges are equal, -1 or 1 by the first differing (unsigned) byte
	 */
	public static byte compareBytes(byte[] a, short aOffset, byte[] b, short bOffset, short length) {
		for (short i = 0; i < length; i++) {
			// Masking with 0xff compares bytes as unsigned, so 0x80 sorts above 0x7F rather than
			// below it.
			int x = a[aOffset + i] & 0xff;
			int y = b[bOffset + i] & 0xff;
			if (x != y) {
				return (byte) (x < y ? -1 : 1);
			}
		}
		return 0;
	}
}
