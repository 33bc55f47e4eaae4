/*
 * Puts the version string from the crypto object into Result through setResult(String), so its
 * PIN-clearing checks also apply; connection data must be non-null.
 */
package ir.co.quaberex.dastinemodule.rpc;

public interface GetVersion {
    class Request extends DastineRPC {

    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            String s = request.connectionData.crypto.getVersion();
            try {
                setResult(s);
            } catch (Exception e) {
                e.printStackTrace();
                setResult(s);
            }
        }
    }
}
