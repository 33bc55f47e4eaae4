/*
 * Standalone screen that unblocks the card PIN for one server connection, chosen by the
 * "ExtraConnectionId" extra or, when that is absent, the current connection. After the fields are
 * checked, it calls unblockPin on that connection's Crypto and sends the result back as an
 * "UnblockPIN" response through DastineServer. It then shows success or failure. Only success
 * clears the connection's PIN and closes the screen.
 */
package ir.co.quaberex.dastinemodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import io.github.muddz.styleabletoast.StyleableToast;

import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.service.DastineServer;

import smartcard.core.ErrorCode;

import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.ViewIds;

public class UnblockPinActivity extends Activity {

  EditText pukField;
  EditText newPinField;
  EditText confirmPinField;

  Button cancelButton;
  Button okButton;

  private void onCancelClicked(View view) {
    finish();
  }

  /**
   * All three fields must be filled and the new PIN must equal its confirmation before the card is
   * called.
   */
  private void submitUnblock(ConnectionData item, View view) {
    if(!confirmPinField.getText().toString().isEmpty()  &&
        !pukField.getText().toString().isEmpty()     &&
        !newPinField.getText().toString().isEmpty()){
      if(!newPinField.getText().toString().equals(confirmPinField.getText().toString())){
        StyleableToast.makeText(UnblockPinActivity.this, "New PIN s not same", Toast.LENGTH_LONG,StyleIds.myToast_Is_Error).show();
      }else {
        String res = "";
        try {
          res = item.crypto.unblockPin
              (pukField.getText().toString(), newPinField.getText().toString());
          if(res == String.valueOf(ErrorCode.SUCCESSFUL.getCode()))
            item.pin = "";

          // The response goes out for failure codes as well as success; if unblockPin throws,
          // these steps are skipped and no response is sent.
          DastineRPC dastineRPC=new DastineRPC();
          dastineRPC.setConnectionData(item);
          dastineRPC.setCommand("UnblockPIN");
          dastineRPC.setResult(String.valueOf(res));
          DastineServer.sendResponse(dastineRPC);
        }catch (Exception e){ e.printStackTrace(); }
        // res stays "" when an exception occurs, so that case shows "Failed" and keeps the screen
        // open.
        if(res.equals(String.valueOf(ErrorCode.SUCCESSFUL.getCode()))) {
          StyleableToast.makeText(UnblockPinActivity.this, "Success", Toast.LENGTH_LONG, StyleIds.myToast_Is_Successfull).show();
          finish();
          item.pin = "";
        }
        else
          StyleableToast.makeText(UnblockPinActivity.this, "Failed", Toast.LENGTH_LONG,StyleIds.myToast_Is_Error).show();
      }
    } else {
      StyleableToast.makeText(UnblockPinActivity.this, "Fill All Inputs", Toast.LENGTH_LONG,StyleIds.myToast_Is_Error).show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.dialog_unblock_pin);
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

    pukField=(EditText)findViewById(ViewIds.et_puk);
    newPinField=(EditText)findViewById(ViewIds.et_newpin);
    confirmPinField=(EditText)findViewById(ViewIds.et_confirmpin);

    cancelButton=(Button)findViewById(ViewIds.btn_cancel);
    okButton=(Button)findViewById(ViewIds.btn_ok);
    // Resolved once at creation; every OK press submits against this same connection.
    ConnectionData connectionData = App.getConnectionData(App.findSocketById(this.getIntent().getIntExtra("ExtraConnectionId", App.currentConnectionId())));
    cancelButton.setOnClickListener(this::onCancelClicked);
    okButton.setOnClickListener(view -> {
      submitUnblock(connectionData,view);
    });
  }
}
