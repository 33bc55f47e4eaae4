/*
 * Opens the PIN-change screen through a background task and passes the connection id when
 * connection data is present. A Response is never returned normally, because the constructor
 * always throws AsyncResponseException after it schedules that task.
 */
package ir.co.quaberex.dastinemodule.rpc;

import concurrent.BackgroundExecutor;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.ChangePinActivity;

import exceptions.AsyncResponseException;

public interface ChangePIN {
    class Request extends DastineRPC {
        @SerializedName("token")
        String token;
    }

    class Response extends DastineRPC {
        public Response(Request request) {
            copyDataFromRequest(request);

            BackgroundExecutor.getInstance().execute(() -> {
                Intent i = new Intent(App.instance, ChangePinActivity.class);
                if (request.connectionData != null)
                    i.putExtra("ExtraConnectionId", request.connectionData.connectionId);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.instance.startActivity(i);
            });

            // The exception is thrown after scheduling, so the activity launch is already queued
            // by the time the caller sees it.
            throw new AsyncResponseException();
        }
    }
}
