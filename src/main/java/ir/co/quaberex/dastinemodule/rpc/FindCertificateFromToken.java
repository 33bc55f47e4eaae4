/*
 * Looks up a certificate on the token for an RPC request and stores whatever the crypto object's
 * findCertificateFromToken returns as the result. No PIN is requested, and the lookup call takes
 * no arguments from the request.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import java.security.cert.CertificateEncodingException;

import smartcard.core.ErrorCode;

public interface FindCertificateFromToken {

    class Request extends DastineRPC {
        @SerializedName("issuer")
        String issuer;
        @SerializedName("keyUsages")
        String keyUsages;
    }

    public class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            try {
                setResult(request.connectionData.crypto.findCertificateFromToken());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                setResult(ErrorCode.E_UNKNOWN.getCode());
            } catch (Exception e) {
                e.printStackTrace();
                setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
