/*
 * Returns the result of resetting the connection's crypto object, after first blanking the PIN
 * held on the connection data.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface Reset {
    class Request extends DastineRPC {

        public Request() {
        }
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            request.connectionData.pin = "";
            this.setResult(request.connectionData.crypto.reset());
        }
    }
}
