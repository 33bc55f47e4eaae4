/*
 * Builds R- and S-blocks by composing their PCB; for example, an R-block with SEQ 3 and EC 1 gets
 * PCB 0x91.
 */
package smartcard.t1;

public abstract class BlockFactory {

    public static Block createRBlock(int NAD, int CID, int SEQ, int EC) {
        int PCB = ((Block.RBLOCK | (SEQ % 2) << 4) & 0xFF | EC) & 0xFF;

        return new Block(NAD, CID, PCB, null);
    }

    public static Block createSBlock(int NAD, int CID, int FUNC, byte[] dataAfterNad) {
        return new Block(NAD, CID, (Block.SBLOCK | FUNC) & 0xFF, dataAfterNad);
    }
}
