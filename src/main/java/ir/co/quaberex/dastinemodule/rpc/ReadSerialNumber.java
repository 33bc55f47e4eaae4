/*
 * Returns the serial number reported by the connection's crypto object; if that call throws, the
 * stack trace is printed and no result is set.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface ReadSerialNumber {
    class Request extends DastineRPC {

        public Request() {
        }
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                this.setResult(request.connectionData.crypto.getSerialNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
