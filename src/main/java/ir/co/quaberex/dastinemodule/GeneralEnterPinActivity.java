/*
 * Asks the user for a PIN on behalf of a connection and leaves the answer in ConnectionData.pin.
 * requestPin decides whether a cached PIN can be reused; if not, it sets pin to "" and launches
 * this screen from a background executor with the connection id and command. OK stores the typed
 * PIN and closes; Cancel sets pin to null and, for a non-empty command, sends a canceled-by-user
 * reply. The static isShowing flag stops a second prompt from being launched while one is up. It
 * is set in onCreate and cleared in onStop, onDestroy and on Back. An EmptyPlaceholder event on
 * EventBus closes the screen as a timeout.
 */
package ir.co.quaberex.dastinemodule;

import concurrent.BackgroundExecutor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.service.DastineServer;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StyleIds;

import app.placeholder.EmptyPlaceholder;

import app.ui.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.WebSocket;

public class GeneralEnterPinActivity extends Activity {
    /**
     * Volatile because requestPin may read it from any thread while the activity writes it on the
     * main thread.
     */
    public static volatile boolean isShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        getIntent();

        setContentView(LayoutIds.activity_enter_pass);

        EditText passInput = (EditText) findViewById(ViewIds.et_pass);
        View okButton = (Button) findViewById(ViewIds.btn_ok);
        View cancelButton = (Button) findViewById(ViewIds.btn_cancel);
        ImageView iconView = (ImageView) findViewById(ViewIds.icon);
        // Same fallback as the other screens: without the extra, the id defaults to the one the
        // next connection will get.
        int connId = getIntent().getIntExtra("ExtraConnectionId", App.currentConnectionId());
        String command = getIntent().getStringExtra("ExtraCommand");
        WebSocket connection = App.findSocketById(connId);
        ConnectionData connectionData = App.getConnectionData(connection);
        if (connectionData != null && connectionData.config != null && connectionData.config.getDedicatedConfig() != null) {
            Bitmap image = connectionData.config.getDedicatedConfig().getLogoBitmap();
            if (image != null) {
                iconView.setMinimumWidth(ScreenUtils.getScreenWidth());
                iconView.setImageBitmap(image);
            }
        }

        // The lambdas capture the connection, its data and the command resolved here, so the
        // buttons keep acting on those values for the life of this screen.
        cancelButton.setOnClickListener(v -> cancelRequest(connectionData, command, connection, v));
        okButton.setOnClickListener(v -> confirmPin(passInput, connectionData, v));

        isShowing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isShowing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //region logic

    private void cancelRequest(ConnectionData connectionData, String command, WebSocket connection, View view) {
        // null, unlike the "" set by requestPin, records that the user canceled rather than that a
        // prompt is pending.
        if (connectionData != null)
            connectionData.pin = null;

        // A cancel reply needs a command name, so a null or empty command only clears the pin and
        // closes.
        if (command != null && command.length() > 0) {
            DastineRPC rpc = DastineRPC.canceledByUser(command);
            rpc.setConnectionData(connectionData);
            rpc.setConnection(connection);
            DastineServer.sendResponse(rpc);
        }
        finish();
    }

    private void confirmPin(EditText passInput, ConnectionData connectionData, View view) {
        // An empty entry shows both a styled and a plain toast and keeps the screen open; pin is
        // left unchanged.
        if (passInput.getText().toString().length() > 0) {
            if (connectionData != null)
                connectionData.pin = passInput.getText().toString();
            finish();
        } else {
            StyleableToast.makeText(this, "Please enter PIN", Toast.LENGTH_LONG, StyleIds.myToast_Is_Error).show();
            Toast.makeText(this, "Please enter PIN", Toast.LENGTH_LONG).show();
        }
    }

    // Returns false when a cached PIN can be used, otherwise asks for a PIN and returns true
    public static boolean requestPin(ConnectionData connectionData, String command) {
        // While a prompt is up, another request gets true without launching a second screen.
        if (isShowing)
            return true;

        // Reuse needs both the always-cache setting and a non-empty pin: with caching on and pin
        // "1234" this returns false, but with pin "" or null a new prompt opens.
        if (connectionData.config.isPinCacheAlways() && connectionData.pin != null && connectionData.pin.length() > 0) {
            return false;
        }

        // Reset to "" before the launch so that a stale PIN is not read while the new prompt is
        // open.
        connectionData.pin = "";

        BackgroundExecutor.getInstance().execute(() -> launchPinActivity(connectionData, command));

        return true;
    }

    private static void launchPinActivity(ConnectionData connectionData, String command) {
        Intent enterPinIntent = new Intent(App.instance, GeneralEnterPinActivity.class);
        // Required because the activity is started from the Application context, which has no task
        // of its own.
        enterPinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        enterPinIntent.putExtra("ExtraConnectionId", connectionData.connectionId);
        enterPinIntent.putExtra("ExtraCommand", command);
        App.instance.startActivity(enterPinIntent);
    }

    //endregion

    //region bus event handler

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a timeout event reaches the screen only
        // while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag here as well lets requestPin launch a fresh prompt once this one is no
        // longer visible.
        isShowing = false;
        EventBus.getDefault().unregister(this);
    }

    // Back does not close the PIN screen; it only clears the showing flag
    @Override
    public void onBackPressed() {
        isShowing = false;
    }

    /**
     * Delivered on the main thread so the Toast and finish() can run directly. It closes the
     * prompt without changing pin and without sending a cancel reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPinTimedOut(EmptyPlaceholder message) {
        Toast.makeText(this, "Enter PIN timed out", Toast.LENGTH_LONG).show();
        finish();
    }

    //endregion
}
