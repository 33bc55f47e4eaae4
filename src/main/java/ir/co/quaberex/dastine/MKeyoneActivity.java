/*
 * Serves as the home screen: it links the menu buttons to other screens, resets the KeyOne applet,
 * asks for battery, overlay and internet permissions, and checks a remote service for a newer
 * build. Once the internet permission is granted, it opens a WebSocket to a local endpoint and
 * sends a GetVersion command. If that connection fails, it starts DastineServerService in the
 * foreground. If another peer replies with text holding a '/', it reports a busy port and finishes
 * the task. Socket callbacks pass their results to messageHandler, which does the UI work, and
 * onDestroy releases the TCP client, socket and HTTP client.
 */
package ir.co.quaberex.dastine;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

import connection.TCPClient;

import ir.co.quaberex.dastine.util.DeviceUtils;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import app.dialogs.SuccessDialog;
import app.dialogs.SuccessTwoButtonDialog;
import snackbar.SnackbarHelper;
import app.ui.OverlayPermissionHelper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

import net.obrevan.ekyc.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import taldabex.RequestSingleton;
import taldabex.UpdateServiceResult;

import util.HtmlUtils;

import prirobex.ConnectionType;
import prirobex.EventCode;
import prirobex.KeyOneClient;

public class MKeyoneActivity extends DrawerActivity {

    private TextView versionLabel;
    private Button qrButton;
    private Button computerButton;
    private Button certificatesButton;
    private Button signQueueButton;
    private Button pdfSignButton;
    private Button underDevelopmentButton;
    private Button idinButton;
    AppCompatButton moreButton;
    DrawerLayout drawerLayout4;
    NavigationView navigationView4;
    Crypto crypto;

    WebSocket webSocket;
    /**
     * Kept between onResume calls so a dialog that is still showing is reused instead of stacked.
     */
    SuccessTwoButtonDialog overlayDialog;
    /**
     * Created only when the internet permission is granted, then shut down and cleared in
     * onDestroy.
     */
    private OkHttpClient httpClient;

    /**
     * Holds the last parsed update response; tag and attribute are read from it when an update
     * dialog is shown.
     */
    private UpdateServiceResult updateResult;

    /**
     * Created in onCreate; its applet is either reported as not ready or finished and
     * re-initialised there.
     */
    private KeyOneClient keyoneHelper;
    /**
     * Stays null unless assigned elsewhere; stopTcpClient resets it to null after stopping it.
     */
    private TCPClient tcpClient = null;
    /**
     * Defaults to NETWORK; no code here changes it.
     */
    private ConnectionType connectionType = ConnectionType.NETWORK;

    byte[] buffer1 = null;
    byte[] buffer2 = null;

    final int port = 51361;
    String statusText = "";
    int counter = 0;
    private final boolean enabled = false;
    /**
     * The dialog for the manufacturer-specific overlay branch; like overlayDialog, it is kept so
     * repeated resumes do not open a second copy.
     */
    SuccessTwoButtonDialog permissionDialog = null;


    /**
     * Nulling the field after stopping makes later calls no-ops, so both the FAILD handler and
     * onDestroy can call this. Any exception from stopClient is swallowed.
     */
    private void stopTcpClient() {
        try {
            if(tcpClient != null) {
                tcpClient.stopClient();
                tcpClient = null;
            }
        } catch (Exception e) {
        }
    }

   /**
    * The no-argument Handler binds to the looper of the thread that builds the activity, the main
    * thread. That lets WebSocket callbacks, which OkHttp runs on its own threads, post here and
    * have the toasts, snackbars and finishing done on the UI thread.
    */
   final Handler messageHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == EventCode.SUCCESS.getCode())
            {
                // drawerLayout4 is the snackbar anchor, so it must already be found; onCreate
                // assigns it before anything can post here.
                SnackbarHelper.show(MKeyoneActivity.this,"اتصال با موفقیت صورت پذیرفت",drawerLayout4,R.drawable.snackbar_green_bg);
            }
            else if (msg.what == EventCode.FAILD.getCode())
            {
                // On a connection failure the TCP client is torn down before the red snackbar, so
                // a new attempt starts from a null client.
                stopTcpClient();
                SnackbarHelper.show(MKeyoneActivity.this,"خطا در اتصال!!",drawerLayout4,R.drawable.snackbar_red_bg);

            }
            else if (msg.what == EventCode.CARD_REMOVED.getCode())
            {
            }
            else if (msg.what == EventCode.FILE_DOWNLOADED.getCode())
            {
            }
            else if (msg.what == EventCode.APDU_SENT.getCode())
            {
            }
            else if(msg.what == 10){
                // Code 10 comes from SocketListener.onMessage, which sets obj only when the reply
                // splits on '/'. A null obj is therefore ignored.
                if(msg.obj != null) {
                    String portTxt = (String) msg.obj;
                    // Keeps the text after the first :" pair. For a message of x:"8080 this yields
                    // 8080. If the pair is absent, indexOf gives -1 and the substring starts at
                    // index 1, so only the first character is dropped.
                    portTxt = portTxt.substring(portTxt.indexOf(":\"") + 2);
                    portTxt = portTxt.trim();
                    Toast.makeText(MKeyoneActivity.this, "پورت اشغال است، لطفا برنامه دیگر را ببندید: " + portTxt, Toast.LENGTH_LONG).show();
                    SnackbarHelper.show(MKeyoneActivity.this, "پورت اشغال است، لطفا برنامه دیگر را ببندید: " + portTxt, drawerLayout4, R.drawable.snackbar_red_bg);
                    // The same busy-port text appears as a toast, which can outlive the activity,
                    // and as a snackbar. Then the task and every activity in this affinity are
                    // finished.
                    MKeyoneActivity.this.finishAndRemoveTask();
                    MKeyoneActivity.this.finishAffinity();
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Shows the dialog only when the platform reports that this package is not exempt from battery
     * optimisation. Otherwise nothing happens.
     */
    private void checkBatteryOptimization() {

        String packageName = getPackageName();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        boolean check = powerManager.isIgnoringBatteryOptimizations(packageName);

        if (!check) {

            showBatteryDialog(packageName);

        }

    }


    private void openBatterySettings(String packageName) {
        Intent intent = new Intent();
        // This action with a package: URI asks the user to exempt this one package, not to open
        // the general settings list.
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    private void showBatteryDialog(String packageName) {

        // The dialog is dismissed before the settings screen opens, so it is gone when the user
        // returns.
        SuccessDialog dialog = new SuccessDialog(this, "توجه!", getResources().getString(R.string.battery_optimization_message), "تنظیمات باتری");

        dialog.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                dialog.dismiss();
                openBatterySettings(packageName);
            }
        });
        dialog.show();

    }

    /**
     * Used only to issue the request with code 1. The grant arrives in onRequestPermissionsResult,
     * which matches that code.
     */
    private class InternetPermissionTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            ActivityCompat.requestPermissions(MKeyoneActivity.this, new String[]{Manifest.permission.INTERNET}, 1);
            return null;
        }
    }

    /**
     * Posts to the given URL through the shared Volley queue. Success is handled in parseResponse
     * and errors in onErrorResponse, both on the main thread as Volley delivers them.
     */
    public void checkForUpdate(String url) {

        StringBuilder debugMsg = new StringBuilder("Update url: ");
        debugMsg.append(url);

        StringRequest updateReq = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {

            @Override

            public void onResponse(String response) {

                parseResponse(response);
            }

            public void parseResponse(String response) {
                try {

                    StringBuilder sb = new StringBuilder("Update Response: ");
                    sb.append(response);
                    Gson gson = new Gson();
                    // Gson fills UpdateServiceResult from the JSON body. A missing or empty body
                    // leaves updateResult or lastVersion null, and the catch below then absorbs
                    // the NullPointerException.
                    updateResult = gson.fromJson(response, UpdateServiceResult.class);

                    String version = updateResult.lastVersion;
                    String[] VersionList = version.split("\\.");
                    int remoteVersion = Integer.parseInt(VersionList[VersionList.length - 1]);

                    if (remoteVersion > 72) {
                        // The flag is saved before the HTML page and dialog are built, so it is
                        // stored even if those steps throw.
                        StorageHelper.saveNeedUpdate("NEED_UPDATE_TRUE", MKeyoneActivity.this);

                        HtmlUtils.createUpdateHtml(updateResult.tag, getApplicationContext());
                        FragmentManager fragmentManager = MKeyoneActivity.this.getSupportFragmentManager();
                        UpdateMessageDialog updateMessageFragment = UpdateMessageDialog.newInstance(updateResult.tag, updateResult.attribute);
                        updateMessageFragment.show(fragmentManager, "UpdateMessageFragment");
                    } else {
                        StorageHelper.saveNeedUpdate("NEED_UPDATE_FALSE", MKeyoneActivity.this);

                    }

                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                StringBuilder sb = new StringBuilder("error: ");
                sb.append(error.getMessage());
            }
        });
        // Volley delivers the result asynchronously, so this method returns before any update
        // decision is made.
        RequestSingleton.getInstance(MKeyoneActivity.this).addToRequestQueue(updateReq);

    }



    /**
     * Configures the ZXing scanner for every barcode format with camera 0, a beep and a saved
     * barcode image, then launches its scan activity.
     */
    public void startQrScan() {

        final MKeyoneActivity activity = this;

        IntentIntegrator integrator = new IntentIntegrator(activity);

        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();

   }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if(drawerLayout4.isDrawerOpen(navigationView4)){
            drawerLayout4.closeDrawer(navigationView4, true);
        }else {
            super.onBackPressed();
        }
    }

    public void onClickComputer(View view){
        DeviceUtils.disableViewFor500ms(view);

        Intent intent = new Intent(getApplicationContext(), ComputerActivity.class);
        startActivity(intent);
        // This screen is finished after the next one starts, so Back from ComputerActivity does
        // not return here. The certificates and Idin buttons do the same.
        finish();
    }
    public void onClickmKeyOneCertificate(View view){
        DeviceUtils.disableViewFor500ms(view);

        Intent intent = new Intent(getApplicationContext(), CertificateActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.debugLogging = false;

        // The signature check starts before any layout is set. A mismatch calls System.exit(0) and
        // kills the whole process, not just this activity.
        PiracyChecker checker = new PiracyChecker(this);
        checker.enableSigningCertificates(SecHelper.getSKey());
        checker.doNotAllowCallback(new DoNotAllowCallback() {
            @Override
            public void doNotAllow(PiracyCheckerError piracyCheckerError, PirateApp pirateApp) {
                System.exit(0);
            }
        }).start();
        setContentView(R.layout.activity_mkeyone);

        // Forces light mode for the app through the default night-mode setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Assigned before the applet checks below because their error snackbars use it as the
        // anchor.
        drawerLayout4 = (DrawerLayout) findViewById(R.id.drawerLayout);

        super.bindViews();


        // If the applet is not ready, showAuthSuccessDialog is shown. Otherwise finishApplet and
        // then initApplet run in separate try blocks, so a failure in the first still lets the
        // second run, and each failure gets its own red snackbar.
        keyoneHelper = new KeyOneClient(getApplicationContext());
        if (!keyoneHelper.isAppletReady()) {
            showAuthSuccessDialog();
        } else {
            try {
                keyoneHelper.finishApplet();
            } catch (Exception e) {
                SnackbarHelper.show(MKeyoneActivity.this, "خطا در فرایند بازنشانی رمز کاربری", drawerLayout4, R.drawable.snackbar_red_bg);
            }
            try {
                keyoneHelper.initApplet();
            } catch (Exception e) {
                SnackbarHelper.show(MKeyoneActivity.this, "خطا در فرایند بازنشانی رمز مدیریتی", drawerLayout4, R.drawable.snackbar_red_bg);
            }
        }

        versionLabel = (TextView) findViewById(R.id.lblVersion);

        // This 72 suffix matches the build number that parseResponse compares the remote version
        // against.
        versionLabel.setText("Version: 2.9.0-72");

        qrButton = (Button) findViewById(R.id.btnQRConnection);
        qrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                startQrScan();
            }
        });
        computerButton = (Button) findViewById(R.id.btnComputerConnection);
        computerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickComputer(v);
            }
        });
        certificatesButton = (Button) findViewById(R.id.btnCerts);
        certificatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickmKeyOneCertificate(v);
            }
        });
        signQueueButton = (Button) findViewById(R.id.btnSignQueue);
        signQueueButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                // Unlike the computer, certificate and Idin buttons, this one keeps the activity
                // alive, so Back returns to this screen. The PDF sign button below works the same
                // way.
                Intent intent = new Intent(getApplicationContext(),SignQueueListActivity.class);
                startActivity(intent);
            }
        });
        pdfSignButton = (Button) findViewById(R.id.btnPDFSign);
        pdfSignButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                // Hands a web address to whatever app handles ACTION_VIEW, usually a browser.
                Intent pdfIntent = new Intent("android.intent.action.VIEW");
                pdfIntent.setData(Uri.parse("https://my.zenmevio.ir/usr/login"));
                startActivity(pdfIntent);
            }
        });
        underDevelopmentButton = (Button) findViewById(R.id.btnSafte);
        underDevelopmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);
                SnackbarHelper.show(MKeyoneActivity.this, "در حال توسعه", drawerLayout4, R.drawable.snackbar_green_bg);
            }
        });
        idinButton = (Button) findViewById(R.id.btnIdin);
        idinButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DeviceUtils.disableViewFor500ms(v);

                Intent intent = new Intent(getApplicationContext(), IdinActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Needed by onBackPressed and the more button to open and close the drawer.
        navigationView4 = (NavigationView) findViewById(R.id.navigationView);

        moreButton    = (AppCompatButton) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout4.openDrawer(navigationView4, true);
            }
        });

        try {
            // Reads the static crypto instance of the other module's App. Any exception is only
            // printed, leaving crypto unset.
            crypto = ir.co.quaberex.dastinemodule.App.crypto;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Permission request, battery check and update check run in this order on every creation
        // of the activity.
        new InternetPermissionTask().execute();
        checkBatteryOptimization();
        String updateUrl = "https://update.vendor.example/api/Updater/GetLastVersion?applicationtag=pkico/klidsabt3&currentVersion=";
        checkForUpdate(updateUrl);
    }

    @Override
    public void onDestroy() {
        try {
            // The TCP client, WebSocket and OkHttp executor are released before super.onDestroy,
            // and each is cleared so nothing keeps a reference to them.
            stopTcpClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        if (httpClient != null) {
            // Shutting down the dispatcher's executor ends OkHttp's worker threads, which would
            // otherwise outlive the activity.
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one sent by InternetPermissionTask. The socket opens only if the first
        // permission in the result was granted; otherwise nothing is created.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                httpClient = new OkHttpClient();
                // The local endpoint on port 51357 is contacted first. Its replies and failures
                // decide whether this app starts its own server or reports a busy port.
                Request request = new Request.Builder().url("wss://localhost.vendor.example:51357").build();
                SocketListener socketListener = new SocketListener();
                webSocket = httpClient.newWebSocket(request, socketListener);
            }
        }
    }

    /**
     * Turns WebSocket events into app actions: onOpen sends the version query, onFailure starts
     * the server service, and text replies may become a code 10 message for messageHandler.
     */
    private final class SocketListener extends WebSocketListener {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            super.onFailure(webSocket, t, response);

            StringBuilder displayText = new StringBuilder("Socket Failed: ");
            displayText.append(t.getMessage());

            // No reachable endpoint is treated as the cue to start DastineServerService as a
            // foreground service from this callback.
            Intent intent = new Intent(MKeyoneActivity.this, DastineServerService.class);
            ContextCompat.startForegroundService(MKeyoneActivity.this, intent);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);

            StringBuilder displayText = new StringBuilder("Message Recieved: ");
            displayText.append(text);

            // Ignore messages coming from our own server
            if(!text.contains(Crypto.getLocalId(MKeyoneActivity.this))) {
                Message msg = Message.obtain();
                msg.what = 10;
                String errorMsg = text;
                String[] parts = errorMsg.split("/");
                // Only the part before the first '/' is kept. For x:"8080/y the object becomes
                // x:"8080. With no '/', msg.obj stays null, and messageHandler then ignores the
                // message.
                if(parts.length > 1) {
                    errorMsg = parts[0];
                    msg.obj = errorMsg;
                }
                messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            super.onOpen(webSocket, response);

            // A JSON text with command GetVersion, src dastine.apk and an info value, sent as soon
            // as the handshake completes.
            String version = "{\n" +
                    "\"command\": " + "\"GetVersion\"," +
                    "\"src\": " + "\"dastine.apk\"," +
                    "\"info\": " + "\"INFO_KEY_PLACEHOLDER\"" +
                    "}";

            webSocket.send(version);
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Nothing else in onResume runs when no overlay permission is needed or the helper reports
        // it granted. Since onResume runs after every return from settings, the checks below
        // repeat each time.
        if (!OverlayPermissionHelper.needsOverlayPermission() || OverlayPermissionHelper.hasOverlayPermission(MKeyoneActivity.this))
            return;
        
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // The manufacturer string is lower-cased with Locale.ROOT before the equality test, so a
        // device locale cannot change the comparison.
        if ("xiaomi".equals(manufacturer)) {
            if (!Settings.canDrawOverlays(MKeyoneActivity.this)) {
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    // This explicit intent targets a manufacturer's own permission editor for this
                    // package, not the standard overlay settings page.
                    Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    miuiIntent.setClassName(
                            "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    miuiIntent.putExtra("extra_pkgname", this.getPackageName());
                    
                    permissionDialog = new SuccessTwoButtonDialog(this, "درخواست دو اجازه دسترسی",
                            "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال برروی گوشی تلفن همراه شیائومی فعال شود:"
                                    + "\n"
                                    + " "
                                    + "\n"
                                    + "1- Display pop-up windows while running in the background"
                                    + "\n"
                                    + "2- Display popup window",
                            "انصراف",
                            "باز کردن تنظیمات");
                    // The editor is launched before the dialog is dismissed, and the guard above
                    // keeps a second dialog from opening while this one shows.
                    permissionDialog.getOkButton().setOnClickListener((view) -> {
                         DeviceUtils.disableViewFor500ms(view);
                            
                         MKeyoneActivity.this.startActivity(miuiIntent);
                         permissionDialog.dismiss();
                    });
                    permissionDialog.getCancelButton().setOnClickListener((view) -> {
                        DeviceUtils.disableViewFor500ms(view);
                            
                        permissionDialog.dismiss();
                    });
                    permissionDialog.show();
                }
            } else if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
        } else if (!Settings.canDrawOverlays(MKeyoneActivity.this)) {
            if (overlayDialog == null || !overlayDialog.isShowing()) {
                overlayDialog = new SuccessTwoButtonDialog(this, "درخواست اجازه دسترسی",
                        "لطفاً اجازه اجرا در پس زمینه را بدهید.",
                        "انصراف",
                        "باز کردن تنظیمات");
                overlayDialog.getOkButton().setOnClickListener((view) -> {
                    DeviceUtils.disableViewFor500ms(view);
                        
                    // Other manufacturers use the helper's generic overlay request instead of the
                    // vendor editor.
                    OverlayPermissionHelper.requestOverlayPermission(MKeyoneActivity.this);
                    overlayDialog.dismiss();
                });
                overlayDialog.getCancelButton().setOnClickListener((view) -> {
                    DeviceUtils.disableViewFor500ms(view);
                        
                    overlayDialog.dismiss();
                });
                overlayDialog.show();
            }
        } else if (overlayDialog != null) {
            overlayDialog.dismiss();
        }
    }
}
