/*
 * Starts UnblockPinActivity from a background task, passing the connection id when connection data
 * is present, and then throws AsyncResponseException instead of setting a result.
 */
package ir.co.quaberex.dastinemodule.rpc;

import concurrent.BackgroundExecutor;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.UnblockPinActivity;

import exceptions.AsyncResponseException;

public interface UnblockPIN {
    class Request extends DastineRPC {

        @SerializedName("token")
        String token;

        public Request() {

        }

    }

    class Response extends DastineRPC {

        public Response(Request request) {
            copyDataFromRequest(request);

            // Only queued here, so the exception below is thrown without waiting for the activity
            // to start.
            BackgroundExecutor.getInstance().execute(() -> {
                Intent unblockPinIntent = new Intent(App.instance, UnblockPinActivity.class);
                unblockPinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Without connection data, the activity is started with no connection id extra.
                if (request.connectionData != null)
                    unblockPinIntent.putExtra("ExtraConnectionId", request.connectionData.connectionId);
                App.instance.startActivity(unblockPinIntent);
            });

            // Always thrown, so this constructor never completes normally.
            throw new AsyncResponseException();
        }
    }
}
