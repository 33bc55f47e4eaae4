/*
 * The request deserializes keyLen, token and subjectDn. The response only copies the connection
 * state and sets Result to the string form of E_NOT_SUPPORTED.
 */
package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import smartcard.core.ErrorCode;

public interface GenerateKeyPairAndCertificateRequestOnSelectedCertificate {
    class Request extends DastineRPC {
        @SerializedName("keyLen")
        String keyLen;
        @SerializedName("token")
        String token;
        @SerializedName("subjectDn")
        String subjectDn;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);
            this.Result = ErrorCode.E_NOT_SUPPORTED.toString();
        }
    }
}
