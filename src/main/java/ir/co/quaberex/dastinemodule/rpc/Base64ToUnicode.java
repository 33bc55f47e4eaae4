/*
 * The response only copies the request's connection and connection data; Result stays "0".
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface Base64ToUnicode {
    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }
}
