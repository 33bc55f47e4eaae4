/*
 * Reads the card's printed data for an RPC request by asking for the PIN and then passing the
 * connection's pin to readPrintedData. It stores the returned value, or E_UNKNOWN if that call
 * throws.
 */
package ir.co.quaberex.dastinemodule.rpc;

import smartcard.core.ErrorCode;

public interface ReadPrintedData {
    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            // This call is not wrapped in a try, so any exception from it leaves the constructor
            // before a result is set.
            DastineRPC.askForPin(request.connectionData, request.command);

            try {
                setResult(request.connectionData.crypto.readPrintedData(request.connectionData.pin));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
