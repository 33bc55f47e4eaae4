/*
 * Lets the user change the PIN of a connection's crypto. The old, new and confirm fields are
 * checked locally first, then changePin runs and its result string is sent to the client as a
 * "ChangePIN" RPC. On success the cached PIN in ConnectionData is cleared and the dialog closes;
 * on failure it stays open.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.service.DastineServer;

import smartcard.core.ErrorCode;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import org.java_websocket.WebSocket;

public class ChangePinActivity extends Activity {
    int connectionId;
    WebSocket connection;
    ConnectionData connectionData;

    EditText oldPinInput, newPinInput, confirmPinInput;
    Button cancelButton, okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_change_pass);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        oldPinInput = (EditText) findViewById(ViewIds.et_oldpin);
        newPinInput = (EditText) findViewById(ViewIds.et_newpin);
        confirmPinInput = (EditText) findViewById(ViewIds.et_confirmpin);
        cancelButton = (Button) findViewById(ViewIds.btn_cancel);
        okButton = (Button) findViewById(ViewIds.btn_ok);

        Intent intent = getIntent();
        connectionId = intent.getIntExtra("ExtraConnectionId", App.currentConnectionId());
        connection = App.findSocketById(connectionId);
        connectionData = App.getConnectionData(connection);

        cancelButton.setOnClickListener(this::onCancelClicked);
        okButton.setOnClickListener(this::onOkClicked);
    }

    private void onCancelClicked(View view) {
        // Closes the dialog without sending any RPC to the client.
        finish();
    }

    private void onOkClicked(View view) {
        // An empty field is checked before the new/confirm mismatch; neither case calls changePin
        // or replies to the client.
        if (confirmPinInput.getText().toString().isEmpty() || oldPinInput.getText().toString().isEmpty() || newPinInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "Fill All Inputs", Toast.LENGTH_LONG).show();
        } else if (!newPinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
            Toast.makeText(this, "New PIN s not same", Toast.LENGTH_LONG).show();
        } else {
            // Starts as "" so that, if changePin throws, "" is sent as the result and the success
            // comparison below falls through to "Failed".
            String result = "";

            try {

                result = connectionData.crypto.changePin(oldPinInput.getText().toString(), newPinInput.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A reply is sent after every attempt that passes validation, successful or not,
                // carrying the raw result code.
                DastineRPC response = new DastineRPC();
                response.setConnection(connection);
                response.setConnectionData(connectionData);
                response.setCommand("ChangePIN");
                response.setResult(String.valueOf(result));
                DastineServer.sendResponse(response);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success means the result equals the SUCCESSFUL error code rendered as a string.
            // Clearing the cached pin to "" means a later GeneralEnterPinActivity.requestPin will
            // not reuse the old PIN and will ask again.
            if (result.equals(String.valueOf(ErrorCode.SUCCESSFUL.getCode()))) {
                Toast.makeText(this, "Success", Toast.LENGTH_LONG).show();
                finish();
                connectionData.pin = "";
            } else {
                Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
            }
        }

    }
}
