/*
 * After the PIN is obtained, reads the fingerprint image and returns it as Base64 with the first 8
 * and last 2 decoded bytes removed.
 */
package ir.co.quaberex.dastinemodule.rpc;


import android.util.Base64;

import java.util.Arrays;

public interface ReadFingerprintImage {

    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            DastineRPC.askForPin(request.connectionData, request.command);

            String s = request.connectionData.crypto.readFingerprintImage(request.connectionData.pin);
            try {
                byte[] decode = Base64.decode(s, Base64.DEFAULT);
                // For example, 110 decoded bytes keep indexes 8 to 107, which is 100 bytes,
                // re-encoded without line wraps. With fewer than 10 bytes, copyOfRange throws and
                // the raw string is stored.
                setResult(new String(Base64.encode(Arrays.copyOfRange(decode, 8, decode.length - 2), Base64.NO_WRAP)));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(s);
            }
        }
    }
}
