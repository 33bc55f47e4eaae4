/*
 * Replaces the connection's configuration with a DastineConfig built from the request's config
 * string. If the new config reports fallback, UpdateMessageActivity is launched from a background
 * task. setResult(int) is overridden to do nothing.
 */
package ir.co.quaberex.dastinemodule.rpc;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.UpdateMessageActivity;
import ir.co.quaberex.dastinemodule.model.DastineConfig;

import concurrent.BackgroundExecutor;

public interface SetConfig {

    class Request extends DastineRPC {

        @SerializedName("config")
        String config;

        public Request() {
        }
    }

    class Response extends DastineRPC {

        public Response(Request p) {
            copyDataFromRequest(p);
            // The new config is stored on the connection data, not on this response, so it
            // replaces whatever config that connection held before.
            p.connectionData.config = new DastineConfig(p.config);
            if (p.connectionData.config.isFallback()) {
                // Queued on the background executor, so the constructor returns without waiting
                // for the activity to start.
                BackgroundExecutor.getInstance().execute(() -> {
                    Intent intent = new Intent(App.instance, UpdateMessageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.instance.startActivity(intent);
                });
            }
        }

        @Override
        public void setResult(int result) {
            // integer results are ignored for this command
        }
    }
}
