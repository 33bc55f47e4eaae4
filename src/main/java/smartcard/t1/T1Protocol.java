/*
 * Runs the T=1 block exchange on top of exchangeBlock, which a subclass supplies to send one block
 * and return the card's reply. transceive passes the payload through transmit to transmitChained,
 * which sends it as a single I-block through transceiveWithRetry. That method resends on R-blocks,
 * answers S-block requests, asks for a resend on checksum errors and joins chained I-block
 * replies. sendSeq, recvSeq and sentBlocks carry sequence state across calls, and negotiateIfs
 * sets maxBlockLength.
 */
package smartcard.t1;

import java.io.PrintStream;

public abstract class T1Protocol {

	private int sendSeq = 0;
	private int recvSeq = 0;

	// length of block
	private int maxBlockLength = 254;

	/**
	 * Indexed by send-sequence parity, so an R-block reply can pick the block to resend.
	 */
	private Block[] sentBlocks = new Block[2];

	private int nad = 0x00;

	private int cid = 0x00;

	private int ifs = 0x00;

	protected T1Protocol() {
	}

	private static void log(String methodname, String message) {
		PrintStream out = System.out;
		out.print(methodname + " " + message);
		out.println();
	}

	/**
	 * Recurses once for each extra exchange with one retry fewer and throws at 0, so a budget of 8
	 * allows eight exchanges.
	 */
	private Block transceiveWithRetry(int allowedRetries, Block block)
			throws T1Exception {
		Block resultBlock = null;

		if (allowedRetries == 0) {
			throw (new T1Exception("to many retries - transfer aborted"));
		}
		try {
			resultBlock = exchangeBlock(block);
			int type = resultBlock.getBlockType();
			switch (type) {
				case Block.IBLOCK:
					// Incremented first, so the acknowledging R-block asks for the next block.
					this.recvSeq++;
					if (resultBlock.isChaining()) {//chaining required
						// acknowledge with R-block and append the following info
						Block rBlock;
						rBlock = BlockFactory.createRBlock(this.nad, this.cid, this.recvSeq, 0);
						// Nested calls append their own successors first, so the whole chain ends
						// up in this block's info.
						resultBlock.appendInfo(transceiveWithRetry(allowedRetries - 1, rBlock).getInfo());

					}
					return resultBlock;


				case Block.RBLOCK://retransmit

					// For example, PCB 0x90 gives block number 1 and resends sentBlocks[1].
					resultBlock = transceiveWithRetry(allowedRetries - 1, sentBlocks[resultBlock.getBlockNumber() % 2]);
					break;
				case Block.SBLOCK:
					if (resultBlock.getSequenceNumber() == 0x03)//WTX request
					{
						this.ifs = (int) resultBlock.getInfo()[0];
						// The reply echoes the request's info with FUNC 35, which makes PCB 0xE3,
						// and is addressed like the sent block.
						resultBlock = transceiveWithRetry(allowedRetries - 1,
								BlockFactory.createSBlock(block.getDestination(),
										block.getSource(), 35, resultBlock.getInfo()));
						break;
					}

					// response to a sent S(RESYNCH request)
					else if ((block.getBlockType() == Block.SBLOCK)
							&& block.getSequenceNumber() == 0
							&& resultBlock.getSequenceNumber() == 0x20) {
						return resultBlock;
					}
					break;
			}
		} catch (smartcard.t1.InvalidBlockException e) {
			// protocol error
		} catch (smartcard.t1.EdcException ex) {
			Block rBlock;
			rBlock = BlockFactory.createRBlock(this.nad, this.cid, this.recvSeq, 1);
			// An R-block carries no send sequence number, so the I-blocks' numbering and stored
			// blocks stay as they are.

			resultBlock = transceiveWithRetry(allowedRetries - 1, rBlock);
		}
		return resultBlock;
	}

	private void advanceSendSeq() {
		this.sendSeq++;
	}

	private synchronized byte[] transmitChained(int NAD, int CID, byte[] a)
			throws T1Exception {
		Block blockSend = null;
		Block blockRecv = null;
		int rest = 0;
		rest = a.length;//calculate total block length
		byte[] pcdData = null;
		byte xByte = 0;
		while (rest > 0) {
			if (rest > maxBlockLength) {
				// if block is too long throw exception (no packet chaining is defined)
				throw new BlockTooLongException("block too long - chaining is not supported!");
			}
			pcdData = new byte[rest];
			System.arraycopy(a, a.length - rest, pcdData, 0, pcdData.length);
			// I-block PCB with the send sequence number
			xByte = (byte) ((sendSeq % 2 << 6) & 0xFF);

			blockSend = new Block(NAD, CID, xByte, pcdData);
			// Stored before the exchange, so a resend request during the exchange finds this
			// block.
			sentBlocks[sendSeq % 2] = blockSend;
			blockRecv = this.transceiveWithRetry(8, blockSend);

			// xByte is 0x00 or 0x40, so this always holds and sendSeq advances after each payload.
			if (blockSend.getBlockType() == Block.IBLOCK) {
				this.advanceSendSeq();
			}
			rest = 0;
		}
		return blockRecv.getInfo();
	}

	private synchronized byte[] transmit(int CID, byte[] a)
			throws T1Exception {
		return transmitChained(this.nad, CID, a);
	}

	protected final void negotiateIfs(byte ifs) throws T1Exception {
		Block ifsSBlock = BlockFactory.createSBlock(this.nad, this.cid, 0, null);
		// Requests IFS with PCB 0xC1; only a reply with sequence 0x21 and exactly one info byte is
		// accepted.
		ifsSBlock = BlockFactory.createSBlock(this.nad, this.cid, 1, new byte[]{ifs});
		Block blockRecv = null;
		int i = 0;
		boolean rightRecv = false;
		while (!rightRecv) {
			try {
				blockRecv = transceiveWithRetry(5, ifsSBlock);
				if (blockRecv.getBlockType() == Block.SBLOCK && blockRecv.getSequenceNumber() == 0x21) {
					if (blockRecv.getLength() == 1) {
						ifs = blockRecv.getInfo()[0];
						// Bit 7 adds 128, so 0xFE gives 126 plus 128, which is 254.
						this.maxBlockLength = ifs & 0x7F;
						if ((ifs & 0x080) == 0x080) {
							this.maxBlockLength += 128;
						}
						log("initProtocol", "IFS set to " + this.maxBlockLength + " + bytes length");
						rightRecv = true;
					} else {
						log("initProtocol", "IFS response error");
					}
				}
			} catch (Exception e) {
				log("initProtocol", "Reader initialization failed.");
			}
			i++;
			// A third failed round ends with T1Exception; failures inside a round are only logged.
			if (i == 3 && !rightRecv) {
				throw new T1Exception("no correct answer on resync request - protocol init failed!");
			}
		}
	}

	protected final void setIfs(int ifs) {
		this.ifs = ifs;
	}

	protected final synchronized byte[] transceive(byte[] a)
			throws T1Exception {
		return transmit(cid, a);
	}

	protected final int getIfs() {
		return ifs;
	}

	/**
	 * Subclasses send the block to the card and return the card's reply as a Block.
	 */
	protected abstract Block exchangeBlock(Block a)
			throws smartcard.t1.BlockTooLongException;
}
