package ir.co.quaberex.dastinemodule.rpc;

import smartcard.core.ErrorCode;

public interface ReadValidationData {

    class Request extends DastineRPC {

        public Request() {

        }
    }

    class Response extends DastineRPC {

        public Response(Request request) {
            copyDataFromRequest(request);
            // The PIN prompt must come before the read, since readValidationData uses the PIN that
            // askForPin stores on the connection.
            DastineRPC.askForPin(request.connectionData, request.command);
            try {
                // On any exception the trace is printed and the result is E_UNKNOWN, as for a failed read.
                this.setResult(request.connectionData.crypto.readValidationData(request.connectionData.pin));
            } catch (Exception e) {
                e.printStackTrace();
                this.Result = ErrorCode.E_UNKNOWN.toString();
            }
        }
    }
}
