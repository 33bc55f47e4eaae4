package prirobex;

import java.math.BigInteger;

/**
 * Byte helpers of the applet: hex text, big-endian shorts and range comparison.
 */
public class ByteStr {

	public static String toHexString(byte[] data) {
		return CryptoUtils.toHex(data);
	}

	public static byte[] fromHexString(String text) {
		return CryptoUtils.fromHex(text);
	}

	/**
	 * @return 1 when the ranges hold the same bytes, else 0
	 */
	public static int arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		return CryptoUtils.compareArrays(a, aOffset, b, bOffset, length);
	}

	public static short makeShort(byte high, byte low) {
		return CryptoUtils.toShort(high, low);
	}

	public static void setShort(byte[] buffer, short offset, short value) {
		buffer[offset] = (byte) (value >> 8);
		buffer[offset + 1] = (byte) value;
	}

	public static byte[] shortToBytes(short value) {
		return CryptoUtils.shortToBytes(value);
	}

	/**
	 * Magnitude bytes without a leading sign byte.
	 */
	public static byte[] bigIntegerToBytes(BigInteger value) {
		return CryptoUtils.serialToBytes(value);
	}
}
