/*
 * Contract for a card session: transmitting data, reader index and card state.
 */
package smartcard.core;

public interface TokenSession {
    ir.co.quaberex.dastinelib.SessionKeys transmit(int bufferLen, byte[] err, byte[]... data) throws ApduException;
    int getReaderIndex();
    int getCardState();
}
