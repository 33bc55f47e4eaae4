/*
 * Main screen of the card module: it lists the certificates read from the card through the shared
 * Crypto object and offers PIN change, PIN unblock, refresh and shutdown from a speed-dial button.
 * onCreate takes Crypto from App, builds the list and the menu, hands the launch intent to the
 * reader manager and loads the certificates. onNewIntent reloads them only when the reader manager
 * accepts the new intent. Each onResume starts the server service and shows or hides a blocking
 * dialog depending on overlay permission. A successful PIN change or unblock clears the PIN stored
 * on every connection App tracks.
 */
package ir.co.quaberex.dastinemodule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scdroid.util.SCActivity;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinelib.DastineActivity;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smartcard.core.ErrorCode;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.ui.OverlayPermissionHelper;

import sections.SectionAdapter;
import sections.SectionBuilder;

import uk.co.markormesher.android_fab.FloatingActionButton;
import uk.co.markormesher.android_fab.SpeedDialMenuAdapter;
import uk.co.markormesher.android_fab.SpeedDialMenuItem;

import prirobex.X509Certificate2;

public class MainActivity extends DastineActivity {

  /**
   * Shared by loadCertificates, which clears and refills it, and the recycler view, which displays
   * it.
   */
  SectionAdapter sectionAdapter = new SectionAdapter();

  RecyclerView recyclerView;
  View insertCardView ;
  FloatingActionButton fab;
  AlertDialog overlayDialog;
  Crypto crypto ;

  /**
   * Turns reader status codes into toasts: 1 is permitted, 2 is card removed and 3 is not
   * permitted; any other code shows nothing before the default handling runs.
   */
  final android.os.Handler messageHandler = new android.os.Handler() {
    @Override
    public void handleMessage(Message msg) {
      if(msg.what==2)
        Toast.makeText(MainActivity.this, "Card Removed", Toast.LENGTH_LONG).show();
      else if(msg.what==1)
        Toast.makeText(MainActivity.this, "Reader Permitted", Toast.LENGTH_LONG).show();
      else if(msg.what==3)
        Toast.makeText(MainActivity.this, "Reader Not Permitted", Toast.LENGTH_LONG).show();

      super.handleMessage(msg);
    }
  };


  /**
   * Rebuilds the certificate list from the card. The adapter is emptied first so a refresh never
   * keeps stale rows. When the card returns no certificates, the visibility of both views is left
   * as it was. Any exception, including one from the card, is printed and the list stays empty.
   */
  private void loadCertificates(){
    try {
      sectionAdapter.clearData();
      List<X509Certificate2> list = crypto.getCertificates("", "");
      if (list.size() != 0) {
        recyclerView.setVisibility(View.VISIBLE);
        insertCardView.setVisibility(View.GONE);
        List<X509Certificate2> certificates2 = new ArrayList<>();
        // Entries that are null or whose certificate has no subject DN are dropped; a list of
        // three with one null entry passes two certificates on.
        for (int i = 0; i < list.size(); i++){
          if(list.get(i) ==null )
            continue;

          if (list.get(i).getCertificate().getSubjectDN() != null) certificates2.add(list.get(i));
        }

        sectionAdapter.setSections(SectionBuilder.build(certificates2));
      }
    }catch (Exception e){e.printStackTrace();}
  }

  /**
   * The click index is the item's position in the list built in onCreate, so the order there must
   * match the branches in onMenuItemClick.
   */
  class SpeedDialAdapter extends SpeedDialMenuAdapter {

    ArrayList<SpeedDialMenuItem> items = new ArrayList<>();

    public SpeedDialAdapter(ArrayList<SpeedDialMenuItem> items) {
      this.items = items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public SpeedDialMenuItem getMenuItem(Context context, int index) {
      return items.get(index);
    }

    @Override
    public boolean onMenuItemClick(int index) {
      // Indices 0 to 2 match the three items added in onCreate; any other index stops the server
      // and closes the screen.
      if (index==0)
        showChangePinDialog();
      else if (index==1)
        showUnblockPinDialog();
      else if (index==2)
        loadCertificates();
      else
        stopServerAndFinish();

      return super.onMenuItemClick(index);
    }

  }

  /**
   * Asks the server service to shut down by sending it the "close" command through a
   * foreground-service start, then closes this activity.
   */
  public void stopServerAndFinish () {
    // close service
    Intent intent = new Intent(this, DastineServerService.class);
    intent.putExtra("cmd","close");
    ContextCompat.startForegroundService(this,intent);

    finish();
  }

  /**
   * Validation and the card call happen in changePin when OK is pressed; Cancel only dismisses the
   * dialog.
   */
  public void showChangePinDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(LayoutIds.dialog_change_pass);

    EditText oldPin=(EditText)dialog.findViewById(ViewIds.et_oldpin);
    EditText newPin=(EditText)dialog.findViewById(ViewIds.et_newpin);
    EditText confirmPin=(EditText)dialog.findViewById(ViewIds.et_confirmpin);

    Button BtnCancel=(Button)dialog.findViewById(ViewIds.btn_cancel);
    Button BtnOk=(Button)dialog.findViewById(ViewIds.btn_ok);
    BtnCancel.setOnClickListener(
        view -> {
          dialog.dismiss();
        });
    BtnOk.setOnClickListener(view -> {
      changePin(confirmPin, oldPin, newPin, dialog, view);
    });
    dialog.show();
  }

  /**
   * All three fields must be filled and the new PIN must equal its confirmation before the card is
   * called. The card answers with a code string that is compared with the SUCCESSFUL code. Because
   * res starts as "", an exception from changePin ends in "Failed" and leaves the dialog open for
   * another try.
   */
  private void changePin(EditText confirmPin, EditText oldPin, EditText newPin, final Dialog dialog, View view) {
    if(!confirmPin.getText().toString().isEmpty()  &&
        !oldPin.getText().toString().isEmpty()     &&
        !newPin.getText().toString().isEmpty()){
      if(!newPin.getText().toString().equals(confirmPin.getText().toString())){
        Toast.makeText(this, "New PIN s not same"  , Toast.LENGTH_LONG).show();
      }else {
        String res = "";
        try {
          res = crypto.changePin
                      (oldPin.getText().toString(), newPin.getText().toString());
        }catch (Exception e){ e.printStackTrace(); }
        if(res.equals(String.valueOf(ErrorCode.SUCCESSFUL.getCode()))) {
          Toast.makeText(this, "Success", Toast.LENGTH_LONG).show();
          dialog.dismiss();
          // After a change, every connection held by App has its stored PIN set to "", so none
          // keeps the old value.
          App.forEachConnection(e -> clearEntryPin((Map.Entry) e));
        }
        else
          Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, "Fill All Inputs"  , Toast.LENGTH_LONG).show();
    }
  }

  private static void clearEntryPin(Map.Entry e) {
    ((ConnectionData)e.getValue()).pin = "";
  }

  /**
   * The clicked view is not used; only the button's layout animation is started.
   */
  private void animateFab(View v) {
    fab.startLayoutAnimation();
  }

  /**
   * Stores the intent as the activity's current one and lets the reader manager process it. The
   * boolean is the manager's answer, which onNewIntent uses to decide whether to reload
   * certificates.
   */
  public boolean handleIntent(Intent intent) {
    setIntent(intent);
    return crypto.getReaderManager().handleIntent(intent);
  }

  /**
   * Follows the same flow as showChangePinDialog, but asks for the PUK instead of the old PIN and
   * submits to unblockPin.
   */
  public void showUnblockPinDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(LayoutIds.dialog_unblock_pin);

    EditText puk=(EditText)dialog.findViewById(ViewIds.et_puk);
    EditText newPin=(EditText)dialog.findViewById(ViewIds.et_newpin);
    EditText confirmPin=(EditText)dialog.findViewById(ViewIds.et_confirmpin);

    Button BtnCancel=(Button)dialog.findViewById(ViewIds.btn_cancel);
    Button BtnOk=(Button)dialog.findViewById(ViewIds.btn_ok);
    BtnCancel.setOnClickListener(
        view -> {
          dialog.dismiss();
        });
    BtnOk.setOnClickListener(view -> {
      unblockPin(confirmPin, puk, newPin, dialog, view);
    });
    dialog.show();
  }

  /**
   * Runs the same checks as changePin, with the PUK in place of the old PIN. A success dismisses
   * the dialog and clears the PIN stored on every App connection. An exception leaves res as ""
   * and shows "Failed".
   */
  private void unblockPin(EditText confirmPin, EditText puk, EditText newPin, final Dialog dialog, View view) {
    if(!confirmPin.getText().toString().isEmpty()  &&
        !puk.getText().toString().isEmpty()     &&
        !newPin.getText().toString().isEmpty()){
      if(!newPin.getText().toString().equals(confirmPin.getText().toString())){
        Toast.makeText(this, "New PIN s not same"  , Toast.LENGTH_LONG).show();
      }else {
        String res = "";
        try {
          res = crypto.unblockPin
              (puk.getText().toString(), newPin.getText().toString());
        }catch (Exception e){ e.printStackTrace(); }
        if(res.equals(String.valueOf(ErrorCode.SUCCESSFUL.getCode()))) {
          Toast.makeText(this, "Success", Toast.LENGTH_LONG).show();
          dialog.dismiss();
          App.forEachConnection(e -> clearEntryPinFromMap((Map.Entry) e));
        }
        else
          Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, "Fill All Inputs", Toast.LENGTH_LONG).show();
    }
  }

  private static void clearEntryPinFromMap(Map.Entry e) {
    ((ConnectionData)e.getValue()).pin = "";
  }

  /**
   * Handed to the base activity through createCallback; its event hook does nothing.
   */
  class ActivityCallbacks extends SCActivity.Callback {
    @Override
    protected void onEvent() {
    }
  }

  @Override
  protected ActivityCallbacks createCallback() {
    return new ActivityCallbacks();
  }

  /**
   * Reader messages arriving through this hook are ignored.
   */
  @Override
  protected void onReaderMessage(Message msg) {
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Forces the light theme before the layout is inflated.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    try {
      // crypto must be set here, before handleIntent and loadCertificates below, because both use
      // it.
      crypto = App.crypto;
    } catch (Exception e) {
      e.printStackTrace();
    }

    // set layout
    setContentView(LayoutIds.activity_main);
    recyclerView = (RecyclerView) findViewById(ViewIds.recycleView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    recyclerView.setAdapter(sectionAdapter);

    insertCardView = findViewById(ViewIds.insert_card);

    // setup fab
    fab = (FloatingActionButton) findViewById(ViewIds.fab);

    fab.setButtonIconResource(DrawableIds.plus);
    // The colour is ARGB: alpha 0xcc is 204 of 255, about 80 percent opaque, over light grey.
    fab.setContentCoverColour(0xccd8d8d8); // with alpha
    fab.setContentCoverEnabled(true);
    fab.setOnClickListener(this::animateFab);

    // fab menu list
    ArrayList<SpeedDialMenuItem> fabMenuItems = new ArrayList<>();
    fabMenuItems.add(new SpeedDialMenuItem(getApplicationContext(), DrawableIds.lock_reset,
        "Change PIN"));
    fabMenuItems.add(new SpeedDialMenuItem(getApplicationContext(), DrawableIds.unlock,
        "Unlock PIN"));
    fabMenuItems.add(new SpeedDialMenuItem(getApplicationContext(), DrawableIds.refresh,
        "Refresh Data"));
    fab.setSpeedDialMenuAdapter(new SpeedDialAdapter(fabMenuItems));

    // The launch intent goes to the reader manager first. Certificates then load whatever it
    // returns, unlike onNewIntent, which reloads only on true.
    handleIntent(getIntent());
    // load certificates
    loadCertificates();
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);
    setIntent(newIntent);
    // load certificates
    if (handleIntent(newIntent))
      loadCertificates();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // start server
    ContextCompat.startForegroundService(this, new Intent(this, DastineServerService.class));

    // Checked on every resume, so coming back from settings with the permission granted dismisses
    // the dialog, and a dialog already showing is not stacked by a second one.
    if (OverlayPermissionHelper.needsOverlayPermission() && !OverlayPermissionHelper.hasOverlayPermission(this)) {
      if (overlayDialog == null || !overlayDialog.isShowing()) {
        overlayDialog = new AlertDialog.Builder(MainActivity.this).create();
        overlayDialog.setTitle(getString(StringIds.overlay_permission_title));
        overlayDialog.setMessage(getString(StringIds.overlay_permission_message));
        overlayDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(StringIds.open_settings), this::openOverlaySettings);
        // Back and outside touches cannot close it; its only button leads to the settings.
        overlayDialog.setCancelable(false);
        overlayDialog.setCanceledOnTouchOutside(false);
        overlayDialog.show();
      }
    } else {
      if (overlayDialog != null) {
        overlayDialog.dismiss();
      }
    }
  }

  /**
   * Dismisses the dialog before opening the permission settings; onResume shows it again if
   * permission is still missing on return.
   */
  private void openOverlaySettings(DialogInterface dialog, int which) {
    dialog.dismiss();
    OverlayPermissionHelper.requestOverlayPermission(this);
  }
}
