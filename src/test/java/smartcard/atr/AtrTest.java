/*
 * Checks the Atr parser on a T=1 answer-to-reset given as hex. Parsed timing and block parameters,
 * protocol, feature bits, historical bytes and the check byte are each compared to expected
 * values. Too-short inputs must throw IllegalArgumentException.
 */
package smartcard.atr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AtrTest {

    private static byte[] hex(String s) {
        // Each pair of hex digits becomes one byte, so "3B" gives the single byte 0x3B.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void t1ParametersComeFromTheInterfaceBytes() {
        Atr atr = new Atr(hex("3BDB960080B1FE451F830031C0641A1801000F900052"));

        assertEquals(512, atr.fi);
        assertEquals(32, atr.di);
        assertEquals((byte) 0xFE, atr.ifsc);
        assertEquals(4, atr.bwi);
        assertEquals(5, atr.cwi);
        assertEquals(1, atr.protocolType);
        // The expected features value is three bits ORed together: 1 | 2 | 8 = 11.
        assertEquals(1 | 2 | 8, atr.features);
        assertEquals(11, atr.historical.length);
        assertEquals("31", atr.historical[1].toString());
        // The check byte is the last byte of the input, 52.
        assertEquals("52", atr.tck.toString());
    }

    @Test
    public void shortAtrIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new Atr(hex("3B")));
        // Both short inputs must be refused by the constructor, not parsed into an Atr.
        assertThrows(IllegalArgumentException.class, () -> new Atr(hex("3B8A80")));
    }
}
