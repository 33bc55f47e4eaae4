package ir.co.quaberex.dastinemodule.rpc;


import codec.HintAudio;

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
                byte[] decode = HintAudio.decode(s);
                // Drops the first 8 and last 2 bytes before unpacking, e.g. 100 decoded bytes
                // leave 90. Under 10 bytes throws and falls back to the raw string.
                setResult(new String(HintAudio.unpack(Arrays.copyOfRange(decode, 8, decode.length - 2))));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(s);
            }
        }
    }
}
