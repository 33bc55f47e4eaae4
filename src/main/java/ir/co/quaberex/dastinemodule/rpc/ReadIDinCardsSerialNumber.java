/*
 * For every request, the response copies the connection state and sets Result to the string form
 * of E_NOT_SUPPORTED.
 */
package ir.co.quaberex.dastinemodule.rpc;

import smartcard.core.ErrorCode;

public interface ReadIDinCardsSerialNumber {

    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            this.Result = ErrorCode.E_NOT_SUPPORTED.toString();
        }
    }
}
