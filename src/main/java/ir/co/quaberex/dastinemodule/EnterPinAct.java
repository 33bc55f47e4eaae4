/*
 * Collects a PIN from the user to finish a signing request that arrived over a WebSocket
 * connection. onCreate reads the data to sign, a hash algorithm name and a connection id from the
 * launching intent, then looks up the socket and its connection data and wires up the two buttons.
 * Each button handler sends one Sign.Response back through DastineServer and then closes the
 * activity. Cancel reports a user-cancel error code; OK reports either the signature or an error
 * string.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.Sign;
import ir.co.quaberex.dastinemodule.service.DastineServer;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import org.java_websocket.WebSocket;

import smartcard.core.ErrorCode;

public class EnterPinAct extends Activity {
    /**
     * Hash algorithm name taken from the intent; when it is null, submitPin signs with SHA-1.
     */
    private String hash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        Intent intent = getIntent();
        String data = intent.getStringExtra("EXTRA_DATA");
        hash = intent.getStringExtra("EXTRA_HASH");
        // Falls back to the current connection id when the intent carries no id.
        int connId = intent.getIntExtra("ExtraConnectionId", App.currentConnectionId());
        WebSocket connection = App.findSocketById(connId);
        ConnectionData connectionData = App.getConnectionData(connection);

        setContentView(LayoutIds.activity_enter_pass);

        EditText passInput = (EditText) findViewById(ViewIds.et_pass);
        Button okButton = (Button) findViewById(ViewIds.btn_ok);
        Button cancelButton = (Button) findViewById(ViewIds.btn_cancel);

        cancelButton.setOnClickListener(v -> onCancelClicked(connectionData, connection, v));
        okButton.setOnClickListener(v -> submitPin(connectionData, data, passInput, connection, v));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //region logic

    private void onCancelClicked(ConnectionData connectionData, WebSocket connection, View view) {
        DastineServer.sendResponse(new Sign.Response(connection, connectionData, ErrorCode.E_CANCLED_BY_USER.toString()));
        finish();
    }

    private void submitPin(ConnectionData connectionData, String data, EditText passInput, WebSocket connection, View v) {
        // Stays as this text when connectionData is null or signing throws, so the client still
        // gets a reply instead of waiting.
        String result = "General Error";

        if (connectionData != null) {
            try {
                result = connectionData.crypto.sign(data, passInput.getText().toString(), hash != null ? hash : "SHA-1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent even when connectionData is null, carrying the error text in that case.
        DastineServer.sendResponse(new Sign.Response(connection, connectionData, result));

        finish();
    }

    //endregion
}
