/*
 * Rejects this command: the response copies the request's connection data and always answers with
 * E_NOT_SUPPORTED as a string.
 */
package ir.co.quaberex.dastinemodule.rpc;

import smartcard.core.ErrorCode;

public interface SelectCertificateFromFileBySubject {

    class Request extends DastineRPC {

        public Request() {

        }

    }

    class Response extends DastineRPC {

        public Response(Request request) {
            copyDataFromRequest(request);
            this.Result = ErrorCode.E_NOT_SUPPORTED.toString();
        }
    }

}
