package smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import smartcard.atr.Atr;
import smartcard.t1.Block;
import smartcard.t1.EdcException;
import smartcard.t1.T1Exception;
import smartcard.t1.T1Protocol;

/** ATR and T=1 rules that the CCID reader path rests on. */
public class ReaderRulesTest {

    /** A reader whose card answers with the given blocks in turn. */
    static class Scripted extends T1Protocol {
        final List<Block> sent = new ArrayList<>();
        final Block[] answers;

        Scripted(Block... answers) {
            this.answers = answers;
        }

        @Override
        protected Block exchangeBlock(Block block) {
            sent.add(block);
            return answers[sent.size() - 1];
        }

        byte[] send(byte[] apdu) throws T1Exception {
            return transceive(apdu);
        }
    }

    @Test
    public void atrGivesT1WithItsIfscAndWaitingTimes() {
        // TD1, TD2: T=1; TA3 = IFSC 254; TB3: BWI 4, CWI 5; then TCK
        Atr atr = new Atr(new byte[]{0x3B, (byte) 0x80, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x8B});
        assertEquals(2, atr.protocolType);
        assertEquals((byte) 0xFE, atr.ifsc);
        assertEquals(4, atr.bwi);
        assertEquals(5, atr.cwi);
        assertThrows(IllegalArgumentException.class, () -> new Atr(new byte[]{0x3B, (byte) 0x80}));
    }

    @Test
    public void blockWithWrongLrcIsRefused() {
        byte[] bytes = new Block(0, 0, 0x00, new byte[]{0x00, (byte) 0xA4}).toBytes();
        bytes[bytes.length - 1] ^= 1;
        assertThrows(EdcException.class, () -> new Block(bytes));
    }

    @Test
    public void chainedAnswerIsAcknowledgedAndJoined() throws Exception {
        Scripted reader = new Scripted(new Block(0, 0, 0x20, new byte[]{1, 2}), new Block(0, 0, 0x40, new byte[]{(byte) 0x90, 0}));
        assertArrayEquals(new byte[]{1, 2, (byte) 0x90, 0}, reader.send(new byte[]{0, (byte) 0xB0, 0, 0, 0}));
        assertEquals(Block.RBLOCK, reader.sent.get(1).getBlockType());
        assertEquals(1, reader.sent.get(1).getBlockNumber() & 1);
    }
}
