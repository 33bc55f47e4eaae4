// Stand-in for the USB CCID card reader (android.hardware.usb bulk transfers) or the phone's NFC
// reader, with the national ID card in its slot: CCID messages are answered here, the card's
// T=1 blocks and APDUs by SimulatedIdCard. Crypto opens it from a reader intent.
package reader.ccid;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

import smartcard.t1.Block;

public class UsbCcidReader extends CcidReader {

  /** The card in the reader, put there by insert; null: no reader attached. */
  private static SimulatedIdCard inserted;

  private final SimulatedIdCard card;
  private byte[] reply;

  public static void insert(SimulatedIdCard card) {
    inserted = card;
  }

  public static UsbCcidReader open(Context context, Intent intent) {
    return inserted == null ? null : new UsbCcidReader(inserted);
  }

  private UsbCcidReader(SimulatedIdCard card) {
    this.card = card;
    this.maxMessageLength = 271;
    this.readerFeatures = 0x00010000; // character level: T=1 blocks go through T1Protocol
  }

  @Override
  public void send(byte[] message) {
    byte type = message[0];
    byte[] data = new byte[message.length - 10];
    System.arraycopy(message, 10, data, 0, data.length);
    switch (type) {
      case 0x65: // GetSlotStatus -> SlotStatus
        reply = answer((byte) 0x81, message, new byte[0]);
        break;
      case 0x62: // IccPowerOn -> DataBlock(ATR)
        reply = answer((byte) 0x80, message, card.powerOn());
        break;
      case 0x61: // SetParameters -> Parameters
        reply = answer((byte) 0x82, message, data);
        break;
      case 0x6F: // XfrBlock -> DataBlock(T=1 block)
        try {
          reply = answer((byte) 0x80, message, card.exchange(new Block(data)).toBytes());
        } catch (Exception e) {
          reply = null;
        }
        break;
      default:
        reply = null;
    }
  }

  private static byte[] answer(byte type, byte[] request, byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(type);
    for (int i = 0; i < 4; i++) {
      out.write(data.length >> (8 * i));
    }
    out.write(request[5]); // slot
    out.write(request[6]); // sequence
    // Sent as active even before IccPowerOn; a CCID reader reports 1, card present but inactive,
    // until the card is powered.
    out.write(0); // status: card present and active
    out.write(0); // error
    out.write(0);
    out.write(data, 0, data.length);
    return out.toByteArray();
  }

  @Override
  public byte[] receive() {
    byte[] r = reply;
    reply = null;
    return r;
  }

  @Override
  public void logMessage(String message) {
  }
}
