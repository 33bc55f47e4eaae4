/*
 * Stores the selected certificate from the crypto object as the result. If encoding fails, the
 * error is printed and Result stays "0". Connection data must be non-null.
 */
package ir.co.quaberex.dastinemodule.rpc;

import java.security.cert.CertificateEncodingException;

public interface GetSelectedCertificate {
    class Request extends DastineRPC {
    }

    public class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.getSelectedCertificate());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
