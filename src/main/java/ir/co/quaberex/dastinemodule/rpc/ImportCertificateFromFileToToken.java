/*
 * The response copies the connection state and reports E_NOT_SUPPORTED as a string for every
 * request; the request has no fields of its own.
 */
package ir.co.quaberex.dastinemodule.rpc;

import smartcard.core.ErrorCode;

public interface ImportCertificateFromFileToToken {
    class Request extends DastineRPC {

    }

    public class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            this.Result = ErrorCode.E_NOT_SUPPORTED.toString();
        }
    }
}
