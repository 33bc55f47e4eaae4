package ir.co.quaberex.dastinemodule.rpc;

import com.google.gson.annotations.SerializedName;

import java.security.cert.CertificateEncodingException;

public interface SelectCertificateFromTokenBySubject {

    class Request extends DastineRPC {

        /**
         * Only subjectDn is used by the response; issuer and keyUsages are deserialized but not
         * read in this command.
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
                // Both catch branches only print the trace, so an encoding failure and any other
                // failure both leave the result unset.
                this.setResult(request.connectionData.crypto.selectCertificateBySubject(request.subjectDn));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
