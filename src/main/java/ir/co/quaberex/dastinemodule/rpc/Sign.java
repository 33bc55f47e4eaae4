/*
 * Signs the request's data and hash with the token's crypto object. The PIN is obtained first
 * through askForPin. An AsyncResponseException from that step is passed up unchanged, while a
 * PinTimeoutException ends the response with E_PIN_TIMEOUT before any signing is tried. The
 * three-argument constructor builds a Sign reply carrying a given error-code string without
 * needing a request.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.model.ConnectionData;

import exceptions.AsyncResponseException;
import exceptions.PinTimeoutException;

import org.java_websocket.WebSocket;

import smartcard.core.ErrorCode;

public interface Sign {
    class Request extends DastineRPC {

        @SerializedName("data")
        String data;
        @SerializedName("hash")
        String hash;

        public Request() {
        }
    }

    class Response extends DastineRPC {

        public Response(WebSocket connection, ConnectionData connectionData, String errorCode) {
            this.connection = connection;
            this.connectionData = connectionData;


            // Set by hand because no request is copied in this constructor.
            this.command = "Sign";
            this.setResult(errorCode);
        }

        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                DastineRPC.askForPin(request.connectionData, request.command);
            } catch (AsyncResponseException e) {
                // Rethrown so the asynchronous path reaches the caller instead of being turned
                // into an error result.
                throw e;
            } catch (PinTimeoutException e) {
                e.printStackTrace();
                this.setResult(ErrorCode.E_PIN_TIMEOUT.getCode());
                // Returns early so that sign is never called when no PIN was obtained.
                return;
            }
            try {
                // Signing uses the PIN that askForPin stored on the connection; if it throws, the
                // result is E_UNKNOWN.
                this.setResult(request.connectionData.crypto.sign(request.data, request.connectionData.pin, request.hash));
            } catch (Exception e) {
                e.printStackTrace();
                this.setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
