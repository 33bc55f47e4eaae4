/*
 * Reads the signature image from the token after asking for the PIN. It then tries to decode the
 * stored string as Base64 and wrap it in a SignatureImage so that the unwrapped image becomes the
 * result.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.SignatureImage;

import android.util.Base64;

public interface ReadSignatureImage {
    class Request extends DastineRPC {

        public Request() {
        }
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            DastineRPC.askForPin(request.connectionData, request.command);
            String sigImage = request.connectionData.crypto.readSignatureImage(request.connectionData.pin);
            try {
                SignatureImage image = new SignatureImage(Base64.decode(sigImage, Base64.DEFAULT));
                setResult(image.getImage());
            } catch (Exception e) {
                e.printStackTrace();
                setResult(sigImage);
            }
        }
    }
}
