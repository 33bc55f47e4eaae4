/*
 * Decodes a smart card's answer-to-reset bytes into interface bytes, protocol flags, timing
 * factors, T=1 block parameters and historical bytes. The constructor keeps the array and parses
 * it at once. parse reads TS and T0, then walks groups of TAi, TBi, TCi and TDi, where each
 * group's presence bits come from the upper nibble of T0 or of the previous TDi. Historical bytes
 * follow the last group, and TCK is read when some TDi names a protocol other than T=0. Input that
 * is too short, or has more than four groups, raises IllegalArgumentException.
 */
package smartcard.atr;

public final class Atr {
	public InterfaceByte ts = null;
	public InterfaceByte t0 = null;

	public InterfaceByte[] ta = new InterfaceByte[5];
	public InterfaceByte[] tb = new InterfaceByte[5];
	public InterfaceByte[] tc = new InterfaceByte[5];
	public InterfaceByte[] td = new InterfaceByte[5];
	public InterfaceByte[] historical = null;
	public InterfaceByte tck = null;

	/**
	 * Low nibble of the latest TDi, set at the end of its group, so it decides how TA and TB of
	 * the next group are read.
	 */
	private byte lastProtocol = 0;
	public byte protocolType = 0;
	public byte features = 0;
	public boolean hasSpecificMode = false;

	public int fi = 0;
	public int di = 0;
	public byte ifsc = 32;
	public byte bwi = 0;
	public byte cwi = 0;

	public byte checksumType = 1;

	private byte[] raw;

	static String BINARY_NIBBLES[] = {"0000", "0001", "0010", "0011",
			"0100", "0101", "0110", "0111",
			"1000", "1001", "1010", "1011",
			"1100", "1101", "1110", "1111"};

	public Atr(byte[] bytes) {
		raw = bytes;
		parse(bytes);
	}

	private void parse(byte[] bytes)
			throws IllegalArgumentException {
		byte temp=(byte)0x00;

		ts = new InterfaceByte(byteAt(bytes, 0));

		// parse optional parameter
		t0 = new InterfaceByte(byteAt(bytes, 1));
		temp = byteAt(bytes, 1);
		int pos = 1;
		boolean hasTc = false;
		int i = 1;
		while (pos < bytes.length) {
			if (i >= ta.length) {
				throw new IllegalArgumentException("ATR contains too many interface byte groups");
			}
			// use only upper nibble (presence of TAi, TBi, TCi, TDi)
			byte M = (byte) (temp >> 4 & 0xf);

			// parsing and handling interface bytes TAn, TBn, TCn, TDn
			if ((M & 1) > 0) {
				++pos;
				ta[i] = new InterfaceByte(byteAt(bytes, pos));
				// Unlisted indices stay 0, so a reserved nibble in TA1 yields an fi or di of 0.
				int[] fi_table = new int[16];
				fi_table[0] = 372;
				fi_table[1] = 372;
				fi_table[2] = 558;
				fi_table[3] = 744;
				fi_table[4] = 1116;
				fi_table[5] = 1488;
				fi_table[6] = 1860;
				fi_table[9] = 512;
				fi_table[10] = 768;
				fi_table[11] = 1024;
				fi_table[12] = 1536;
				fi_table[13] = 2048;

				int[] di_table = new int[16];
				di_table[1] = 1;
				di_table[2] = 2;
				di_table[3] = 4;
				di_table[4] = 8;
				di_table[5] = 16;
				di_table[6] = 32;
				di_table[7] = 64;
				di_table[8] = 12;
				di_table[9] = 20;

				if (i == 1) {// set clock rate conversion factor and bit rate	adjust factor
					// The masks undo sign extension: TA1 0x96 gives nibble 9, so fi is 512, and
					// nibble 6, so di is 32.
					int fiByte = ta[1].value;
					fi = fi_table[fiByte >> 4 & 0xf];
					di = di_table[fiByte & 0xf];
				} else if (i == 2) {// protocol given by TA2
					int mode = ta[2].value;
					if ((mode & 0xf) == 0) {// T=0
						features = 1;
						protocolType = 1;
					} else if ((mode & 0xf) == 1) {// T=1
						features = 2;
						protocolType = 2;
					}
				} else if (i > 2 && lastProtocol == 1) {// IFSC in case of T=1
					ifsc = ta[i].value;
				}
			}
			if ((M & 2) > 0) {
				pos++;
				tb[i] = new InterfaceByte(byteAt(bytes, pos));

				if (i > 2 && lastProtocol == 1) {// CWI & BWI in case of T=1
					byte cwibwi = tb[i].value;
					bwi = (byte) (cwibwi >> 4 & 0xf);
					cwi = (byte) (cwibwi & 0xf);
				}
			}
			if ((M & 4) > 0) {
				pos++;
				tc[i] = new InterfaceByte(byteAt(bytes, pos));

				if (i != 1) {// TC1 and TC2 are not evaluated here
					if (i > 2 && tc[i].value == 1) {// CRC
						checksumType = 0;
					} else if (i > 2 && tc[i].value == 0) {// LRC (default)
						checksumType = 1;
					}
				}
			}
			if ((M & 8) > 0) {
				++pos;
				temp = byteAt(bytes, pos);
				td[i] = new InterfaceByte(temp);

				// get protocol from TDi
				byte protocol = (byte) (td[i].value & 0xf);
				// Only TD1 sets protocolType, while every TDi adds its protocol to features.
				if (i == 1) //TD1
				{
					if (protocol == (byte) 0x00)// T=0
					{
						protocolType = 1;
					} else if (protocol == (byte) 0x01)// T=1
					{
						protocolType = 2;
					}
				}
				if (protocol == (byte) 0x00)// T=0
				{
					features |= 1;
				} else if (protocol == (byte) 0x01)// T=1
				{
					features |= 2;
				} else if (protocol == (byte) 0x0F)// T=15
				{
					features |= 8;
				}

				// TCK is present unless only T=0 is indicated
				lastProtocol = (byte) (td[i].value & 0xf);
				if (lastProtocol > 0) {
					hasTc = true;
				}
			} else {
				break;
			}
			i++;
		}
		if (protocolType == (byte) 0x00) {
			protocolType = 1;
			features |= 1;
		}

		// historical
		int hn = t0.value & 0xf;
		historical = new InterfaceByte[hn];
		int hc = 0;
		while (hc < hn) {
			historical[hc] = new InterfaceByte(byteAt(bytes, pos + 1 + hc));
			hc++;
		}

		// check only if protocol is not T=0!
		if (hasTc) {
			// TCK is taken from the array's final byte, not from an offset computed from the
			// parsed fields.
			tck = new InterfaceByte(byteAt(bytes, bytes.length - 1));
		}
	}

	private static byte byteAt(byte[] bytes, int index) {
		if (index < 0 || index >= bytes.length) {
			throw new IllegalArgumentException("ATR too short");
		}
		return bytes[index];
	}

	/**
	 * Wraps one ATR byte as a signed value; toString prints two uppercase hex digits, so -1 prints
	 * FF.
	 */
	public final class InterfaceByte {
		public byte value;

		InterfaceByte(byte val) {
			value = val;
		}

		@Override
		public final String toString() {
			return String.format("%02X", value);
		}
	}
}
