package ir.co.quaberex.dastinelib;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SCP03 key derivation: the counter mode KDF of NIST SP 800-108 with AES-CMAC as its PRF
 * (GlobalPlatform Card Specification Amendment D, 6.2.2).
 */
final class KeyDerivation {

    static final IvParameterSpec defaultIv = new IvParameterSpec(new byte[8]);

    private KeyDerivation() {
    }

    /*
    * Input per block: 11 zero bytes, the constant, a zero byte, the length in bits (2 bytes),
    * the counter (1 byte) and the context.
    * */
    static byte[] deriveSessionKey(SessionKeys.KeyEntry key, byte constant, byte[] context, int bits) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key.value));
        byte[] out = new byte[bits / 8];
        byte[] block = new byte[16];
        for (int i = 0; i * 16 < out.length; i++) {
            byte[] input = new byte[16 + context.length];
            input[11] = constant;
            input[13] = (byte) (bits >> 8);
            input[14] = (byte) bits;
            input[15] = (byte) (i + 1);
            System.arraycopy(context, 0, input, 16, context.length);
            cmac.update(input, 0, input.length);
            cmac.doFinal(block, 0);
            System.arraycopy(block, 0, out, i * 16, Math.min(16, out.length - i * 16));
        }
        return out;
    }
}
