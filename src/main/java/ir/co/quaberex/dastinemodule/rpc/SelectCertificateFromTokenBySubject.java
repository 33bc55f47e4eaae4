/*
 * Looks up a certificate on the token by subject name through the connection's crypto object and
 * returns what that lookup yields. The request fields are filled by Gson from the JSON names given
 * in their annotations.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import java.security.cert.CertificateEncodingException;

import smartcard.core.ErrorCode;

public interface SelectCertificateFromTokenBySubject {

    class Request extends DastineRPC {

        /**
         * Subject name handed to the token's certificate lookup.
         */
        @SerializedName("subjectDn")
        String subjectDn;
        @SerializedName("issuer")
        String issuer;
        @SerializedName("keyUsages")
        String keyUsages;

        public Request() {
        }
    }

    class Response extends DastineRPC {

        public Response(SelectCertificateFromTokenBySubject.Request request) {
            copyDataFromRequest(request);
            try {
                // An encoding failure and any other failure both answer E_UNKNOWN.
                this.setResult(request.connectionData.crypto.selectCertificateBySubject(request.subjectDn));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                this.setResult(ErrorCode.E_UNKNOWN.getCode());
            } catch (Exception e) {
                e.printStackTrace();
                this.setResult(ErrorCode.E_UNKNOWN.getCode());
            }
        }
    }
}
