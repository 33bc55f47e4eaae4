/*
 * Registers the shared DastineRPC.globalHandler with the connection's crypto object for
 * token-insert events and returns the registration result; if that throws, the trace is printed
 * and no result is set.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface SetTokenInsertEvent {
    class Request extends DastineRPC {

        public Request() {
        }
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                this.setResult(request.connectionData.crypto.registerInsertEvent(DastineRPC.globalHandler));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
