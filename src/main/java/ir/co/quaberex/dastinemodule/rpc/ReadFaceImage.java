/*
 * After the PIN is obtained, reads the face image as Base64 and stores, as the result, what
 * FaceImage's convert produces from the decoded bytes.
 */
package ir.co.quaberex.dastinemodule.rpc;

import ir.co.quaberex.dastinelib.FaceImage;

import android.util.Base64;

public interface ReadFaceImage {

    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            DastineRPC.askForPin(request.connectionData, request.command);

            String s = request.connectionData.crypto.readFaceImage(request.connectionData.pin);
            try {
                setResult(new FaceImage(Base64.decode(s, Base64.DEFAULT)).convert());
            } catch (Exception e) {
                // If decoding or conversion fails, the raw Base64 string from the card is stored
                // instead.
                e.printStackTrace();
                setResult(s);
            }
        }
    }
}
