/*
 * The response constructor copies the connection state and then always throws
 * AsyncResponseException, so no Response instance is ever returned.
 */
package ir.co.quaberex.dastinemodule.rpc;

import exceptions.AsyncResponseException;

public interface DastineIsAlive {
    class Request extends DastineRPC {
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            throw new AsyncResponseException();
        }
    }
}
