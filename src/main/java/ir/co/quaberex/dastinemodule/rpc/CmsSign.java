/*
 * Produces a CMS signature for an RPC request. The constructor copies the request data, asks for
 * the PIN on the connection, and then calls cmsSign with the data, the attach flag, the
 * connection's pin and the hash. It stores cmsSign's return value as the result. A PIN timeout
 * returns E_PIN_TIMEOUT before any signing is attempted, and any exception thrown while signing
 * becomes E_UNKNOWN.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import exceptions.AsyncResponseException;
import exceptions.PinTimeoutException;

import smartcard.core.ErrorCode;

public interface CmsSign {
    class Request extends DastineRPC {
        @SerializedName("data")
        String data;
        @SerializedName("attach")
        boolean attach;
        @SerializedName("hash")
        String hash;
    }

    class Response extends DastineRPC {
        /**
         * @noinspection ResultOfMethodCallIgnored
         */
        public Response(Request request) {
            copyDataFromRequest(request);

            try {
                // Any AsyncResponseException is rethrown as is and leaves the constructor before
                // setResult runs.
                DastineRPC.askForPin(request.connectionData, request.command);
            } catch (AsyncResponseException asyncResponseException) {
                throw asyncResponseException;
            } catch (PinTimeoutException pinTimeoutException) {
                pinTimeoutException.printStackTrace();
                setResult(ErrorCode.E_PIN_TIMEOUT.getCode());
                return;
            }

            try {
                setResult(request.connectionData.crypto.cmsSign(request.data, request.attach, request.connectionData.pin, request.hash));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
