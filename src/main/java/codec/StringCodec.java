package codec;

import android.util.Base64;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time code (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) from a Base64 key,
 * so each call gives the code of the current step.
 */
public final class StringCodec {

    private final byte[] key;

    public StringCodec(String base64Key) {
        this.key = Base64.decode(base64Key, Base64.DEFAULT);
    }

    public String encode() {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The counter is the number of whole 30-second steps since the epoch, as an 8-byte
            // big-endian long. For example, 95000 ms gives step 3.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
            // The low nibble of the last byte picks where the 4 code bytes start, from 0 to 15.
            int offset = hash[hash.length - 1] & 0x0f;
            int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
            return String.format("%06d", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
