/*
 * Hands certificate selection on the token over to CertificateChooseActivity instead of answering
 * inline. The request constructor starts that activity with the issuer and key-usage filters, a
 * select type of 1 and, when present, the connection id. It then throws AsyncResponseException
 * instead of completing. The two-argument constructor builds a reply directly from a socket and
 * connection data, preset to this command name and a result of 0.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.CertificateChooseActivity;
import ir.co.quaberex.dastinemodule.model.ConnectionData;

import exceptions.AsyncResponseException;

import org.java_websocket.WebSocket;

public interface SelectCertificateFromTokenByUI {
    class Request extends DastineRPC {

        @SerializedName("issuer")
        String issuer;
        @SerializedName("keyUsages")
        String keyUsages;


        public Request() {
        }

    }

    class Response extends DastineRPC {

        public Response(WebSocket connection, ConnectionData connectionData) {
            this.connection = connection;
            this.connectionData = connectionData;

            // Set by hand because there is no request to copy the command name from.
            this.command = "SelectCertificateFromTokenByUI";
            this.setResult(0);
        }

        public Response(Request request) {
            copyDataFromRequest(request);
            Intent serviceIntent = new Intent(App.instance, CertificateChooseActivity.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.putExtra("EXTRA_ISSUER", request.issuer);
            serviceIntent.putExtra("EXTRA_KEY_USAGES", request.keyUsages);
            // Select type 1 is used for token selection; the Windows variant passes 0.
            serviceIntent.putExtra("EXTRA_SELECT_TYPE", 1);
            // When connectionData is null, the activity is started without a connection id extra.
            if (request.connectionData != null)
                serviceIntent.putExtra("ExtraConnectionId",request.connectionData.connectionId);
            App.instance.startActivity(serviceIntent);
            // Always thrown, so this constructor never completes normally.
            throw new AsyncResponseException();
        }
    }
}
