/*
 * Answers the command by copying the request's data into the response without setting any result
 * of its own.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface UnicodeToBase64 {

    class Request extends DastineRPC {

        public Request() {
        }

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }
}
