/*
 * Prompts for the PIN, then reads the custom field at the requested index using that PIN. Any
 * failure during the read becomes E_READCUSTOMFIELD_FILE_NOT_FOUND.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import smartcard.core.ErrorCode;

public interface ReadCustomField {
    class Request extends DastineRPC {
        @SerializedName("index")
        String index;
    }

    class Response extends DastineRPC {
        /**
         * @noinspection ResultOfMethodCallIgnored
         */
        public Response(Request request) {
            copyDataFromRequest(request);

            // An empty index presets not-found, but execution continues, so the later read, or its
            // failure, decides the final Result.
            if ("".equals(request.index)) {
                this.Result = ErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND.toString();
            }

            // A PIN timeout or an async exception here leaves the constructor before any read
            // happens.
            DastineRPC.askForPin(request.connectionData, request.command);

            try {
                setResult(request.connectionData.crypto.readCustomField(request.index, request.connectionData.pin));
            } catch (Exception e) {
                e.printStackTrace();
                this.Result = ErrorCode.E_READCUSTOMFIELD_FILE_NOT_FOUND.toString();
            }
        }
    }
}
