/*
 * Tests the T=1 block layer: a block built from header values and an information field is turned
 * into line bytes with an EDC and parsed back, malformed bytes are refused, and a protocol
 * subclass that records each outgoing block and replays queued replies shows how transceive
 * acknowledges a chained reply and resends after an R-block.
 */
package smartcard.t1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class T1ProtocolTest {

    /** A card on the other end of the line: each block sent is kept, each reply is taken in turn. */
    private static final class Card extends T1Protocol {
        final List<Block> sent = new ArrayList<>();
        final Deque<Block> replies = new ArrayDeque<>();

        @Override
        protected Block exchangeBlock(Block block) {
            sent.add(block);
            // With the queue empty, every further block is answered by an R-block, so a card with
            // no queued replies keeps asking for a resend; the last test relies on this to get a
            // T1Exception.
            return replies.isEmpty() ? BlockFactory.createRBlock(0, 0, 0, 0) : replies.poll();
        }

        byte[] send(byte[] apdu) throws T1Exception {
            return transceive(apdu);
        }
    }

    @Test
    public void blockSurvivesTheLineAndACorruptEdcIsRefused() throws Exception {
        byte[] line = new Block(0, 0, 0x40, new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}).toBytes();
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, new Block(line).getInfo());
        // Flips one bit of the final byte, the EDC, so parsing the same bytes must now fail.
        line[line.length - 1] ^= 1;
        assertThrows(EdcException.class, () -> new Block(line));
        // The header is NAD 0, PCB 0, LEN 5, but only 2 information bytes follow.
        assertThrows(LengthException.class, () -> new Block(new byte[]{0, 0, 5, 1, 2}));
        // 255 information bytes are one more than a T=1 LEN can carry, since 254 is its largest
        // value.
        assertThrows(InfoTooLongException.class, () -> new Block(0, 0, 0, new byte[255]));
    }

    @Test
    public void chainedReplyIsAcknowledgedAndJoined() throws Exception {
        Card card = new Card();
        // PCB 0x20 sets the M bit, so more blocks follow and the protocol must fetch the next one
        // with an R-block.
        card.replies.add(new Block(0, 0, 0x20, new byte[]{1, 2}));
        // PCB 0x40 is an I-block with send sequence 1 and no M bit, the end of the chain.
        card.replies.add(new Block(0, 0, 0x40, new byte[]{(byte) 0x90, 0x00}));

        assertArrayEquals(new byte[]{1, 2, (byte) 0x90, 0x00}, card.send(new byte[]{0x00, (byte) 0xCA, 0x00, 0x00}));
        assertEquals(Block.RBLOCK, card.sent.get(1).getBlockType());
        // The R-block asks for number 1, the block after the card's first block, numbered 0.
        assertEquals(1, card.sent.get(1).getBlockNumber());
    }

    @Test
    public void rBlockResendsTheStoredBlockUntilRetriesRunOut() throws Exception {
        Card card = new Card();
        // This R-block makes the protocol send its stored I-block again, so the second block sent
        // must carry the same APDU.
        card.replies.add(BlockFactory.createRBlock(0, 0, 0, 0));
        card.replies.add(new Block(0, 0, 0x00, new byte[]{(byte) 0x90, 0x00}));
        byte[] apdu = {0x00, 0x20, 0x00, (byte) 0x80};

        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, card.send(apdu));
        assertArrayEquals(apdu, card.sent.get(1).getInfo());

        assertThrows(T1Exception.class, () -> new Card().send(apdu));
    }
}
