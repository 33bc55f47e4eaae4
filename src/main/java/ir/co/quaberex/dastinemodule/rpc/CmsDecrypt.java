/*
 * Decrypts a CMS cipher for an RPC request. The Response constructor first copies the request data
 * and asks for the PIN on the request's connection. It then passes the cipher and that
 * connection's pin to the crypto object and stores the return value as its result. A PIN timeout
 * yields E_PIN_TIMEOUT without attempting decryption, and any exception thrown during decryption
 * yields E_UNKNOWN.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import exceptions.AsyncResponseException;
import exceptions.PinTimeoutException;

import smartcard.core.ErrorCode;

public interface CmsDecrypt {
    class Request extends DastineRPC {
        @SerializedName("cipher")
        String cipher;
    }

    class Response extends DastineRPC {
        /**
         * @noinspection ResultOfMethodCallIgnored
         */
        public Response(Request request) {
            copyDataFromRequest(request);

            try {
                // An AsyncResponseException from this call is rethrown unchanged, so it leaves the
                // constructor and no result is set on that path.
                DastineRPC.askForPin(request.connectionData, request.command);
            } catch (AsyncResponseException asyncResponseException) {
                throw asyncResponseException;
            } catch (PinTimeoutException pinTimeoutException) {
                pinTimeoutException.printStackTrace();
                setResult(ErrorCode.E_PIN_TIMEOUT.getCode());
                return;
            }

            try {
                setResult(request.connectionData.crypto.cmsDecrypt(request.cipher, request.connectionData.pin));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
