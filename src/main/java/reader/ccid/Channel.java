package reader.ccid;

import smartcard.atr.CardException;

/**
 * The wire under a reader: one message out, one message back. USB CCID readers send and receive
 * whole CCID messages through it; receive returns null when the reader does not answer in time.
 */
public interface Channel {
  void send(byte[] message) throws CardException;

  /**
   * A null return means the reader timed out, not an empty message; check before reading its
   * length.
   */
  byte[] receive() throws CardException;

  void logMessage(String message);
}
