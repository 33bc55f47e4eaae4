/*
 * The response only echoes the request's connection state, and Result keeps its default "0".
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface CheckResult {
    class Request extends DastineRPC {

    }

    public class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
        }
    }
}
