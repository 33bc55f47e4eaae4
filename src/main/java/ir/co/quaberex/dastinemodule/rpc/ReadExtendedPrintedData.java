/*
 * Prompts for the PIN, then stores the card's extended printed data as the result. Exceptions from
 * the read are not caught and leave the constructor.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface ReadExtendedPrintedData {

    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            DastineRPC.askForPin(request.connectionData, request.command);

                setResult(request.connectionData.crypto.readExtendedPrintedData(request.connectionData.pin));

        }
    }
}
