// Stand-in for the national ID card: a card holding an RSA key pair, its certificate, a PIN and a
// PUK with their tries, and its data files. It answers T=1 blocks and the ISO 7816 APDUs that
// dastinelib.Crypto sends (SELECT, READ BINARY, VERIFY, CHANGE REFERENCE DATA, RESET RETRY
// COUNTER, PSO COMPUTE DIGITAL SIGNATURE / DECIPHER).
package reader.ccid;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import smartcard.t1.Block;

public class SimulatedIdCard {

  /** T=1 (TD1, TD2), IFSC 254 (TA3), BWI 4 / CWI 5 (TB3), then TCK. */
  static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x8B};
  static final int TRIES = 3;

  public final KeyPair keyPair;
  public final X509Certificate certificate;
  /** Elementary files by file id; certificates from 0101, data files as Crypto names them. */
  public final Map<Integer, byte[]> files = new HashMap<>();
  public final byte[] serial = {0x12, 0x34, 0x56, 0x78};
  public int pinTries = TRIES;
  public int pukTries = TRIES;

  private byte[] pin;
  private final byte[] puk;
  private boolean verified;
  private byte[] current;
  private int currentId;
  private int sendSeq;

  public SimulatedIdCard(String subject, String pin, String puk) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    keyPair = generator.generateKeyPair();
    X500Principal name = new X500Principal(subject);
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(1001),
        new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 365 * 86400000L),
        name, keyPair.getPublic());
    builder.addExtension(Extension.keyUsage, true,
        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
    certificate = new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    files.put(0x0101, certificate.getEncoded());
    this.pin = pad(pin);
    this.puk = pad(puk);
  }

  private static byte[] pad(String s) {
    byte[] p = new byte[8];
    Arrays.fill(p, (byte) 0xFF);
    System.arraycopy(s.getBytes(), 0, p, 0, s.length());
    return p;
  }

  byte[] powerOn() {
    verified = false;
    current = null;
    return ATR;
  }

  /** One T=1 block in, one out: I-blocks carry APDUs, S(IFS) is confirmed. */
  Block exchange(Block in) throws Exception {
    if (in.getBlockType() == Block.SBLOCK) {
      return new Block(in.getSource(), in.getDestination(), 0xE0 | (in.getSequenceNumber() & 0x1F), in.getInfo());
    }
    // Every block that is not an S-block is handled as one whole APDU, so a chained I-block with
    // the M bit set is neither acknowledged with an R-block nor joined with the next one, as ISO
    // 7816-3 asks of a card.
    byte[] response = process(in.getInfo());
    Block out = new Block(in.getSource(), in.getDestination(), (sendSeq % 2) << 6, response);
    sendSeq++;
    return out;
  }

  byte[] process(byte[] apdu) throws Exception {
    int ins = apdu[1] & 0xFF;
    int p1 = apdu[2] & 0xFF;
    int p2 = apdu[3] & 0xFF;
    byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
    switch (ins) {
      case 0xA4:
        if (p1 == 0x00) {
          current = null;
          byte[] fci = {0x6F, 0x06, (byte) 0x80, 0x04, serial[0], serial[1], serial[2], serial[3]};
          return sw(fci, 0x9000);
        }
        currentId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        current = files.get(currentId);
        return sw(null, current == null ? 0x6A82 : 0x9000);
      case 0xB0: {
        if (current == null) return sw(null, 0x6986);
        if ((currentId >> 8) != 0x01 && !verified) return sw(null, 0x6982); // certificates (01xx) need no PIN
        int offset = (p1 << 8) | p2;
        if (offset >= current.length) return sw(null, 0x6B00);
        int le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        return sw(Arrays.copyOfRange(current, offset, Math.min(current.length, offset + le)), 0x9000);
      }
      case 0x20:
        return check(Arrays.equals(data, pin), true);
      case 0x24:
        if (!Arrays.equals(Arrays.copyOfRange(data, 0, 8), pin)) return check(false, true);
        pin = Arrays.copyOfRange(data, 8, 16);
        return check(true, true);
      case 0x2C:
        if (!Arrays.equals(Arrays.copyOfRange(data, 0, 8), puk)) return check(false, false);
        pin = Arrays.copyOfRange(data, 8, 16);
        pinTries = TRIES;
        return check(true, false);
      case 0x2A: {
        if (!verified) return sw(null, 0x6982);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        if (p1 == 0x9E) {
          rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
          return sw(rsa.doFinal(data), 0x9000);
        }
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return sw(rsa.doFinal(data, 1, data.length - 1), 0x9000);
      }
      default:
        return sw(null, 0x6D00);
    }
  }

  /** Counts a try of the PIN (or the PUK): 63Cn with n tries left, 6983 when none are left. */
  private byte[] check(boolean right, boolean isPin) {
    int tries = isPin ? pinTries : pukTries;
    if (tries == 0) return sw(null, 0x6983);
    if (right) {
      if (isPin) pinTries = TRIES; else pukTries = TRIES;
      verified = isPin;
      return sw(null, 0x9000);
    }
    tries--;
    if (isPin) pinTries = tries; else pukTries = tries;
    verified = false;
    return sw(null, 0x63C0 | tries);
  }

  private static byte[] sw(byte[] data, int sw) {
    int n = data == null ? 0 : data.length;
    byte[] r = new byte[n + 2];
    if (data != null) System.arraycopy(data, 0, r, 0, n);
    r[n] = (byte) (sw >> 8);
    r[n + 1] = (byte) sw;
    return r;
  }
}
