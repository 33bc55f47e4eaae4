/*
 * Drives a smart-card reader through CCID-style messages. Each request is a 10-byte header
 * (message type, 4-byte little-endian payload length, slot, sequence number and three parameter
 * bytes) followed by the payload and handed to send(). Each reply from receive() is judged by its
 * status byte at offset 7 and error byte at offset 8. selectSlotAndNegotiate has to run first: it
 * checks that a card is present, powers it, parses the ATR, picks T=0 or T=1 (kept as protocol 1
 * or 2) and sends matching parameters. transmitApdu then routes each APDU by the exchange level in
 * readerFeatures, and every request advances the shared seqNumber.
 */
package reader.ccid;

import smartcard.atr.Atr;
import smartcard.atr.CardException;
import smartcard.t1.Block;
import smartcard.t1.BlockTooLongException;
import smartcard.t1.T1Protocol;

public abstract class CcidReader extends T1Protocol implements Channel {
  protected byte slotIndex = 0;
  /**
   * Written into byte 6 of every request and post-incremented there, so it wraps from 127 to -128
   * as a byte.
   */
  private byte seqNumber = 1;
  /**
   * 1 means T=0 and 2 means T=1, as set by selectSlotAndNegotiate and tested by transceiveByLevel;
   * 0 until negotiation has run.
   */
  private byte protocol = 0;
  protected double vccVoltage = 1.1f;
  protected int maxSlotIndex = 0;
  protected int slotCount = 1;
  protected int dividerIndex = 3;
  protected int clockKhz = 3850;
  protected int proposedFreq = 14320;
  protected byte conventionFlag = 0;
  protected int baudRate = 9600;
  protected int maxBaudRate = 115200;
  protected byte ioModeFlag = 0;
  protected int auxFeatures = 0;
  protected int extraFeatures = 0;
  protected int lastStatus = 0;
  protected int readerFeatures = 0;
  /**
   * Both transceiveApdu and exchangeBlock compare against this minus the 10-byte header, so with
   * the default 0 every command is refused until a subclass sets it.
   */
  protected int maxMessageLength = 0;

  /**
   * XORs the first length bytes, for example FF 11 13 gives FD. It reads data[0] unconditionally,
   * so data must hold at least one byte.
   */
  private static byte xorChecksum(byte[] data, int length) {
    byte checksum = data[0];
    for (int i = 1; i < length; ++i) {
      checksum = (byte) (0xFF & (checksum ^ data[i]));
    }
    return checksum;
  }

  /**
   * Emits only when every bit of logCcidFlag is set in debugFlags.
   */
  private void logCcidMessage(String message) {
    if ((debugFlags & logCcidFlag) == logCcidFlag) {
      logMessage("CCID:" + message);
    }
  }

  /**
   * Copies all of bytes1 and only the first length2 bytes of bytes2, which lets callers drop a
   * trailing status word.
   */
  private static byte[] concatBytes(byte[] bytes1, byte[] bytes2, int length2) {
    int length1 = bytes1.length;
    int totalLength = length1 + length2;
    byte[] result = new byte[totalLength];
    System.arraycopy(bytes1, 0, result, 0, length1);
    System.arraycopy(bytes2, 0, result, length1, length2);
    return result;
  }

  /**
   * Loops only for time-extension replies. Any other reply either returns or throws, and a null
   * from receive() is treated as a timeout.
   */
  private byte[] receiveResponse(boolean isRaw) throws CardException {
    while (true) {
      byte[] response = this.receive();
      if (response == null) throw new CardException("command timeout");
      if (response.length < 8)
        throw new CardException("Not enough data received:" + response.length + " bytes");

      /* Check error register in message header */
      byte status = response[7];
      // Bit 0x40 flags an error. Two whole status values are turned into the two-byte status words
      // 64 01 and 64 00 for the caller instead of being thrown.
      if ((status & 0x40) != 0) {
        switch (status) {
          case (byte)0xef:
            return new byte[] {0x64, 0x01};

          case (byte)0xf0:
            return new byte[] {0x64, 0x00};

          case (byte)0xfd: /* Parity Error */
            throw new CardException("Parity error");
          default:
            // The message shows the error byte at offset 8, not the status byte.
            throw new CardException("CCID communication error: 0x" + String.format("%1$02X",  response[8]));
        }
      }

      // Bit 0x80 means the reader needs more time, so the loop waits for the next reply instead of
      // returning.
      if ((status & 0x80) != 0) {
        /* Time Request !*/
        logCcidMessage("Time extension requested: 0x" + String.format("%1$02X", response[8]));
        continue;
      }

      int length = readLengthLe(response);
      // A negative value comes from readLengthLe when the top length byte has bit 7 set; both
      // cases stop the copy from reading past the received bytes.
      if (length < 0 || response.length - 10 < length)
        throw new CardException(
            "Can't read all data ("
                + (response.length - 10)
                + " out of "
                + length
                + " expected)");

      byte[] responseData = null;
      // Raw mode keeps the header so callers can inspect bytes such as the chaining byte at offset
      // 9.
      if (isRaw) {
        responseData = response;
      } else {
        responseData = new byte[length];
        System.arraycopy(response, 10, responseData, 0, length);
      }

      return responseData;
    }
  }

  private void sendCcidCommand(byte[] fullRequest) throws CardException {
    byte[] request = new byte[10];
    // A null payload still sends a bare 10-byte header with length 0.
    if (null != fullRequest) request = new byte[fullRequest.length + 10];
    request[0] = 0x6F;
    if (null != fullRequest) writeLengthLe(request, fullRequest.length);
    else writeLengthLe(request, 0);
    request[5] = slotIndex;
    request[6] = seqNumber++;
    // Byte 7 carries the current IFS value from the T1Protocol side, truncated to a byte.
    request[7] = (byte) getIfs();
    if (fullRequest == null) {
      // Ask for the next part of a chained response
      request[8] = (byte) 0x10;
    } else request[8] = 0x00;
    request[9] = 0x00;
    if (null != fullRequest) System.arraycopy(fullRequest, 0, request, 10, fullRequest.length);
    this.send(request);
  }

  /**
   * Same header as sendCcidCommand, but byte 8 carries the chaining level chosen by
   * transceiveExtended.
   */
  private void sendChainedChunk(byte[] chunk, byte level) throws CardException {
    byte[] request = new byte[chunk.length + 10];
    request[0] = 0x6F;
    writeLengthLe(request, chunk.length);
    request[5] = slotIndex;
    request[6] = seqNumber++;
    request[7] = (byte) getIfs();
    request[8] = level;
    request[9] = 0x00;
    System.arraycopy(chunk, 0, request, 10, chunk.length);
    this.send(request);
  }

  /**
   * Sends the whole command as one message and then handles two status-word cases. For 6C xx it
   * patches the caller's array in place: xx replaces the last byte and the command is sent again.
   * For 61 xx it fetches the remaining bytes with GET RESPONSE.
   */
  private final byte[] transceiveApdu(byte[] command) throws CardException {
    if (command.length > (maxMessageLength - 10)) {
      throw new CardException(
          "Command too long ("
              + command.length
              + " bytes) for max: "
              + (maxMessageLength - 10)
              + " bytes");
    }

    this.sendCcidCommand(command);
    byte[] response = this.receiveResponse(/* isRaw */ false);

    /* Deal with automatic GET_RESPONSE */
    if (response.length >= 2) {
      byte statusWord1 =
          (byte) (response[response.length - 2] & (byte) 0xFF);
      byte statusWord2 = (byte) (response[response.length - 1] & (byte) 0xFF);

      if ((byte) 0x6C == statusWord1) {
        command[command.length - 1] = statusWord2;
        sendCcidCommand(command);
        response = receiveResponse(/* isRaw */ false);
      } else if ((byte) 0x61 == statusWord1) {
        // Builds 00 C0 00 00 xx, for example 00 C0 00 00 10 when the card answered 61 10. The
        // first response loses its 61 10 and the fetched data is appended.
        byte[] getResponseApdu = {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};

        byte[] newResponse = new byte[response.length - 2];
        System.arraycopy(response, 0, newResponse, 0, response.length - 2);
        getResponseApdu[4] = statusWord2;

        // Recursing means nested 61 replies are already chained inside this call before the result
        // comes back.
        byte[] getResponseResponse = this.transceiveApdu(getResponseApdu);

        if (getResponseResponse.length >= 2
            && getResponseResponse[getResponseResponse.length - 2] == (byte) 0x61) {
          response =
              concatBytes(newResponse, getResponseResponse, getResponseResponse.length - 2);
        } else response = concatBytes(newResponse, getResponseResponse, getResponseResponse.length);
      }
    }

    return response;
  }

  /**
   * Example: 300 is written as 2C 01 00 00 in bytes 1 to 4.
   */
  private static void writeLengthLe(byte[] message, int length) {
    message[1] = (byte) (length & 0xFF);
    message[2] = (byte) ((length >> 8) & 0xFF);
    message[3] = (byte) ((length >> 16) & 0xFF);
    message[4] = (byte) ((length >> 24) & 0xFF);
  }

  /**
   * Splits the command into chunks of at most maxMessageLength-10 bytes. Level 0 means a single
   * chunk, 1 the first of several, 3 a middle one and 2 the last. With a 64-byte limit, a 150-byte
   * command goes out as 64 (level 1), 64 (level 3) and 22 (level 2).
   */
  private final byte[] transceiveExtended(byte[] command) throws CardException {
    logCcidMessage("T=0 (extended): " + command.length + " bytes");

    int remainingLength = command.length;
    int offset = 0;
    byte[] request;
    byte[] response;
    int maxChunkLength = maxMessageLength - 10;
    while (remainingLength > 0) {
      int chunkLength = maxChunkLength;
      if (remainingLength <= maxChunkLength) {
        chunkLength = remainingLength;
      }
      request = new byte[chunkLength];
      System.arraycopy(command, offset, request, 0, chunkLength);

      byte level;
      if (offset == 0) level = (remainingLength > chunkLength) ? (byte) 0x01 : (byte) 0x00;
      else level = (remainingLength > chunkLength) ? (byte) 0x03 : (byte) 0x02;
      sendChainedChunk(request, level);
      // After every chunk except the last, the reader's interim reply is read and discarded so the
      // next chunk is not sent ahead of it.
      if (remainingLength > chunkLength) this.receiveResponse(/* isRaw */ true);

      remainingLength = remainingLength - chunkLength;
      offset += chunkLength;
    }

    response = this.receiveResponse(/* isRaw */ true);
    int l = readLengthLe(response);

    byte[] real = new byte[l];
    System.arraycopy(response, 10, real, 0, l);
    byte cc = response[9];
    // While byte 9 of the reply is 0x01 or 0x03, an empty request with byte 8 set to 0x10 fetches
    // the next part, and its payload is appended. The appended length is the received size minus
    // 10, not the header's length field.
    while ((byte) 0x01 == cc || (byte) 0x03 == cc || (int) (byte) 0x01 == cc) {
      sendCcidCommand(null);
      response = this.receiveResponse(/* isRaw */ true);
      cc = response[9];
      byte[] tmp = new byte[real.length + response.length - 10];
      System.arraycopy(real, 0, tmp, 0, real.length);
      System.arraycopy(response, 10, tmp, real.length, response.length - 10);
      real = tmp;
    }
    response = real;

    /* Deal with automatic GET_RESPONSE */
    if (response.length >= 2) {
      byte statusWord1 =
          (byte) (response[response.length - 2] & (byte) 0xFF);
      byte statusWord2 = (byte) (response[response.length - 1] & (byte) 0xFF);

      if ((byte) 0x6C == statusWord1) {
        command[command.length - 1] = statusWord2;
        sendCcidCommand(command);
        response = receiveResponse(/* isRaw */ false);
      } else if ((byte) 0x61 == statusWord1) {
        byte[] getResponseApdu = {0x00, (byte) 0xC0, 0x00, 0x00, 0x00};

        byte[] newResponse = new byte[response.length - 2];
        System.arraycopy(response, 0, newResponse, 0, response.length - 2);
        getResponseApdu[4] = statusWord2;

        byte[] getResponseResponse = this.transceiveApdu(getResponseApdu);

        if (getResponseResponse.length >= 2
            && getResponseResponse[getResponseResponse.length - 2] == (byte) 0x61) {
          response =
              concatBytes(newResponse, getResponseResponse, getResponseResponse.length - 2);
        } else response = concatBytes(newResponse, getResponseResponse, getResponseResponse.length);
      }
    }

    return response;
  }

  /**
   * The inverse of writeLengthLe: 2C 01 00 00 reads as 300. A top byte of 0x80 or more makes the
   * result negative.
   */
  private static int readLengthLe(byte[] message) {
    return (message[1] & 0xFF)
        + ((message[2] << 8) & 0xFF00)
        + ((message[3] << 16) & 0x00FF0000)
        + ((message[4] << 24) & 0xFF000000);
  }

  /**
   * T1Protocol's block hook: the block's bytes travel as one payload and the reply payload becomes
   * the new Block. Any CardException is replaced by BlockTooLongException carrying a fixed
   * message.
   */
  @Override
  protected final Block exchangeBlock(Block block) throws BlockTooLongException {
    byte[] command = block.toBytes();
    try {
      if (command.length > (maxMessageLength - 10)) {
        throw new CardException(
            "Command too long ("
                + command.length
                + " bytes) for max: "
                + (maxMessageLength - 10)
                + " bytes");
      }

      this.sendCcidCommand(command);
      byte[] response = this.receiveResponse(false);

      return new Block(response);
    } catch (CardException ex) {
      throw new BlockTooLongException("T1 exchangeData fail");
    }
  }

  /**
   * Always uses slot 0.
   */
  public final byte[] negotiate(byte protocol) throws CardException {
    return this.selectSlotAndNegotiate(0, protocol);
  }

  public final byte[] selectSlotAndNegotiate(int slotIndex, byte hostProtocols)
      throws CardException {
    if (slotIndex > maxSlotIndex) {
      throw new CardException("Max slot index supported is " + maxSlotIndex);
    }

    this.slotIndex = (byte) slotIndex;
    int slotStatus = this.getSlotStatus();
    // Status 2 is the no-card value, as in isCardPresent; null is returned without powering
    // anything.
    if (slotStatus == 2) {
      return null;
    }
    byte[] atrBytes = this.powerOn();

    int newProtocol = 0;
    this.ppsDone = true;
    Atr atr = new Atr(atrBytes);
    this.protocol = atr.protocolType;
    // Only protocols offered by both the host mask and the ATR survive. Bit 0x02 (T=1) wins over
    // bit 0x01 (T=0).
    hostProtocols = (byte) (hostProtocols & atr.features);

    if ((hostProtocols & 0x02) > 0) {
      newProtocol = 2;
    } else if ((hostProtocols & 0x01) > 0) {
      newProtocol = 1;
    } else {
      throw new CardException("app wants unsupported protocol");
    }

    // With reader bit 0x40 set, only the protocol choice is recorded and no PPS or parameter
    // message is sent.
    if ((this.readerFeatures & 0x40) > 0) {
      this.protocol = (byte) newProtocol;
    } else {
      byte[] newParameters = new byte[6];
      if ((this.readerFeatures & 0x40) > 0) ;
      else {
        if (newProtocol == 1) newParameters[1] = newParameters[1];
        else newParameters[1] |= 1;

        // When the ATR carries TA2, its low nibble must already name the chosen T, otherwise
        // negotiation fails.
        if (atr.ta[2] != null && newParameters[1] != (atr.ta[2].value & 0x0F)) {
          throw new CardException(
              "Specific mode in T=" + (atr.ta[2].value & 0x0F) + " and T=" + newParameters[1] + " requested");
        }

        if (atr.ta[1] != null) {
          int clockFreq = atr.fi;
          int etuRatio = atr.di;

          if (clockFreq == 0 || etuRatio == 0) {
            clockFreq = defaultFi;
            etuRatio = defaultDi;
          }
          // Example: clock 3850 kHz, Fi 372, Di 2 gives 20698 against the default 10349. That is
          // faster and not above maxBaudRate, so TA1 is proposed in PPS1 and PPS0 gets bit 0x10.
          int newFreq = (clockKhz * 1000 * etuRatio / clockFreq);
          int etuFreq = clockKhz * 1000 / defaultFi;
          if (newFreq > etuFreq && newFreq <= maxBaudRate) {
            newParameters[1] |= 0x10;
            newParameters[2] = atr.ta[1].value;
            atr.hasSpecificMode = true;
          }
        }

        newParameters[0] = (byte) 0xFF;
        // A PPS exchange happens only when the reader lacks bit 0x80 and the ATR has no TA2.
        if ((this.readerFeatures & 0x80) == 0 && atr.ta[2] == null) {
          int newNumRcv = 0;

          int newNumBytes = (newParameters[1] & 0x0F) == 1 ? 2 : 1;
          // It is sent when the chosen protocol differs from the ATR's protocolType in the same
          // 1/2 numbering, or when a faster TA1 is proposed.
          if (newNumBytes != atr.protocolType || (newParameters[1] & 0x10) > 0) {

            // The length counts PPSS, PPS0 and PCK, plus PPS1 when bit 0x10 is set. For T=1 with
            // TA1 13 this gives FF 11 13 FD, where the last byte is the XOR of the first three.
            newNumRcv = (newParameters[1] & 0x10) > 0 ? 4 : 3;
            if ((newParameters[1] & 0x20) > 0) newNumRcv++;
            if ((newParameters[1] & 0x40) > 0) newNumRcv++;

            byte[] ppsPrefix = new byte[newNumRcv];
            System.arraycopy(newParameters, 0, ppsPrefix, 0, newNumRcv);
            ppsPrefix[newNumRcv - 1] = xorChecksum(newParameters, newNumRcv - 1);

            logCcidMessage("PPS: Sending request & Receiving confirm");
            byte[] ppsRc = transceiveApdu(ppsPrefix);

            newParameters[2] = 0x11;
            if ((newParameters[1] & 0x10) > 0 && (ppsRc[1] & 0x10) > 0) {
              newParameters[2] = ppsRc[2];
            }
          }
        }

        this.protocol = (byte) newProtocol;
        if (newProtocol == 2) {
          // Seven bytes for T=1. Byte 0 takes TA1 when the faster rate was accepted, and byte 1
          // gets bit 0x01 when checksumType is 0 and bit 0x02 when TS is 3F. Byte 2 takes TC1,
          // byte 3 packs BWI into the high nibble and CWI into the low nibble, and byte 5 takes
          // IFSC when it differs from 0x20.
          byte[] t1NewParameters = {0x11, 0x10, 0, (byte) 0x4D, 0, (byte) 0x20, 0};
          if (atr.hasSpecificMode) {
            t1NewParameters[0] = atr.ta[1].value;
          }
          if (atr.checksumType == 0) t1NewParameters[1] |= 0x01;
          if (atr.ts.value == (byte) 0x3F) t1NewParameters[1] |= 0x02;
          if (atr.tc[1] != null) {
            t1NewParameters[2] = atr.tc[1].value;
          }
          t1NewParameters[3] = (byte) ((atr.bwi << 4) | (atr.cwi & 0x0F));
          if (atr.ifsc != (byte) 0x20) {
            t1NewParameters[5] = atr.ifsc;
          }

          this.setParameters((byte) 0x01, t1NewParameters);
          // An IFS exchange with the card is made only at character level, where this class runs
          // T=1 framing itself.
          if ((this.readerFeatures & 0x70000) == 65536) {
            this.negotiateIfs(atr.ifsc);
          }
          this.setIfs(atr.bwi);
        } else {
          // Five bytes for T=0: TA1 when accepted, bit 0x02 for a TS of 3F, TC1 in byte 2 and TC2
          // in byte 3, where 0x0A stays when TC2 is absent.
          byte[] t0NewParameters = {0x11, 0, 0, 0x0a, 0};
          if (atr.hasSpecificMode) {
            t0NewParameters[0] = atr.ta[1].value;
          }
          if (atr.ts.value == (byte) 0x3f) t0NewParameters[1] |= 0x02;
          if (atr.tc[1] != null) t0NewParameters[2] = atr.tc[1].value;
          if (atr.tc[2] != null) t0NewParameters[3] = atr.tc[2].value;
          this.setParameters((byte) 0, t0NewParameters);
        }
      }
    }

    return atrBytes;
  }

  /**
   * Returns the low two bits of the reply's status byte. An error flag is tolerated when the error
   * byte is FE, so a missing card still yields a status instead of an exception.
   */
  public final int getSlotStatus() throws CardException {
    byte[] request = new byte[10];
    request[0] = 0x65;
    // Message length
    request[4] = 0x00;
    request[3] = 0x00;
    request[2] = 0x00;
    request[1] = 0x00;
    // Slot
    request[5] = slotIndex;
    // Sequence Number
    request[6] = seqNumber++;
    request[9] = 0x00;
    request[8] = 0x00;
    request[7] = 0x00;
    this.send(request);

    byte[] response = this.receive();
    if (response.length < 8) {
      throw new CardException("Not enough data received:" + response.length + " bytes");
    }
    int status = response[7];
    if ((status & 0x40) != 0 && response[8] != (byte) 0xFE) {
      throw new CardException(
          "CCID communication error: 0x" + String.format("%1$02X", response[8]));
    }
    return status & 0x03;
  }

  /**
   * Byte 7 carries the protocol number, 0 for T=0 and 1 for T=1.
   */
  public final void setParameters(byte protocol, byte[] parameters) throws CardException {
    int length = parameters.length;
    byte[] request = new byte[length + 10];
    request[0] = 0x61;
    writeLengthLe(request, length);

    // Slot
    request[5] = slotIndex;
    // Sequence Number
    request[6] = seqNumber++;
    // Parameter structure
    request[7] = protocol;
    request[9] = 0x00;
    request[8] = 0x00;

    System.arraycopy(parameters, 0, request, 10, parameters.length);

    this.send(request);

    byte[] response = this.receive();
    if (response.length < 8) {
      throw new CardException("Not enough data received:" + response.length + " bytes");
    }
    int status = response[7];
    if ((status & 0x40) != 0) {
      byte error = response[8];
      // Error byte 0 throws. Values 01 to 7F are accepted silently. Values of 80 and above are
      // negative as Java bytes and fall to the last branch.
      if (error == 0x00) throw new CardException("SetParameters not supported");
      else if (error > 0x00 && error <= 0x7F)
        ;
      else
        throw new CardException(
            "CCID communication error: 0x" + String.format("%1$02X", response[8]));
    }
  }

  /**
   * Makes up to three attempts. Any CardException in an attempt, including an error flag in the
   * reply, costs one retry, and after the third failure a generic exception is thrown.
   */
  public final byte[] powerOn() throws CardException {
    byte retry = 3;
    while (retry > 0) {
      try {
        byte[] request = new byte[10];
        request[0] = 0x62;
        // Message length
        request[4] = 0x00;
        request[3] = 0x00;
        request[2] = 0x00;
        request[1] = 0x00;
        // Slot
        request[5] = slotIndex;
        // Sequence Number
        request[6] = seqNumber++;
        request[7] = 0x00;
        request[9] = 0x00;
        request[8] = 0x00;
        // Byte 7 carries the remaining retry count (3, 2, 1), or 0 when reader bit 0x08
        // (featureAutoVoltage) is set.
        request[7] = (readerFeatures & 8) > 0 ? (byte) 0x00 : retry;

        this.send(request);

        byte[] response = this.receive();
        if (response.length < 8) {
          throw new CardException("Not enough data received:" + response.length + " bytes");
        }
        /* Check error register in message header */
        if ((response[7] & 0x40) != 0) {
          throw new CardException(
              "CCID communication error: 0x" + String.format("%1$02X", response[8]));
        }
        int length = readLengthLe(response);

        // Insure we don't return more data than we received
        int available = Math.max(0, response.length - 10);
        if (length < 0 || length > available) {
          length = available;
        }

        byte[] realResponse = new byte[length];
        System.arraycopy(response, 10, realResponse, 0, length);
        return realResponse;
      } catch (CardException ex) {
        --retry;
      }
    }

    throw new CardException("PowerOn fail");
  }

  /**
   * Logs the command and the response as hex when every bit of logSendFlag is set in debugFlags.
   */
  public final byte[] transmitApdu(byte[] command) throws CardException {
    if ((debugFlags & logSendFlag) == logSendFlag) {
      logHex("send:", command);
    }

    byte[] response = this.transceiveByLevel(command);
    if ((debugFlags & logSendFlag) == logSendFlag) {
      logHex("recv:", response);
    }
    return response;
  }

  /**
   * Each byte becomes two upper-case hex digits followed by a space, for example "send:00 A4 ".
   */
  protected final void dumpHex(String message, byte[] buffer, int length) {
    String output = "";
    for (int i = 0; i < length; ++i) {
      output += String.format("%1$02X", buffer[i]) + " ";
    }
    logMessage(message + output);
  }

  public final byte[] transceiveByLevel(byte[] command) throws CardException {
    if (command == null) {
      throw new NullPointerException();
    }
    byte[] response;
    // The exchange level is the readerFeatures value masked with 0x70000.
    switch ((readerFeatures & 0x70000)) {
      case 65536: /* Level Character Exchange */
        {
          // At character level the protocol set during negotiation decides. T=0 goes straight
          // through transceiveApdu, and T=1 goes through T1Protocol.transceive, which calls back
          // into exchangeBlock.
          if (1 == this.protocol) {
            response = this.transceiveApdu(command);
          } else if (2 == this.protocol) /* T=1 */
          {
            response = this.transceive(command);
          } else {
            throw new CardException("IDF protocol not support");
          }
          break;
        }
      case 131072: /* Level TPDU */
        {
          response = this.transceiveApdu(command);
          break;
        }
      // At APDU level, long commands are split into chained messages by transceiveExtended.
      case 262144: /* APDU level */
        {
          response = this.transceiveExtended(command);
          break;
        }
      case 0: /* No Level */
        {
          throw new CardException("not support character level exchange");
        }
      default:
        {
          throw new CardException("IDF communication error");
        }
    }

    return response;
  }

  protected final void logHex(String message, byte[] buffer) {
    dumpHex(message, buffer, buffer.length);
  }

  public boolean isCardPresent() throws CardException {
    return getSlotStatus() != 2;
  }

  public void setDebugFlags(int debugFlags) {
    this.debugFlags = debugFlags;
  }

  /**
   * Of these constants only defaultFi and defaultDi are read in this class; the bit values tested
   * elsewhere are written inline.
   */
  private final int featureAutoVoltage = 0x08;
  private final int featureAutoParameters = 0x40;
  private final int featureAutoPps = 0x80;
  private final int sleepMode = 0;
  private final int levelChar = 0x00010000;
  private final int levelTpdu = 0x00020000;
  private final int levelShortApdu = 0x00040000;
  private final int levelMask = 0x00070000;
  private boolean ppsDone = false;

  protected int debugFlags = 0;
  /**
   * Masks tested against debugFlags. They are public, static and not final, so any code can change
   * them for all instances.
   */
  public static int logSendFlag = 0x02;
  public static int logCcidFlag = 0x04;
  private final int ioMaskLow = 0x07;
  private final int protocolT0Id = 8;
  private final int protocolT1Id = 9;
  protected final int cmdTypeNone = 0x00, cmdTypeSpecific = 0x01, cmdTypeNegotiate = 0x02;
  private final int cmdTypeEnd = 0x03;
  private final int sendBlockSize = 0x0040; // 0x0040 - 64 bytes.
  private final int recvBlockSize = 0x0080; // 0x0080 - 128 bytes.
  private final int retryCount = 0;
  private final int maxRetries = 1;
  private final int ppsIndex = 1;
  private final int statusFlag = 0x02;
  private final int pbMaskBit = 0x04;
  /**
   * Substituted when the ATR reports a zero Fi or Di, which makes the rate comparison use the
   * default ratio.
   */
  private final int defaultFi = 372;
  private final int defaultDi = 1;

  @Override
  protected final void finalize() {
  }
}
