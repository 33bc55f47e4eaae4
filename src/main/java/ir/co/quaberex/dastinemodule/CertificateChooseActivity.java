/*
 * Shows the certificates that a connection's crypto returns for an issuer and key-usage filter,
 * and sends the user's choice back over that connection. The connection comes from the
 * "ExtraConnectionId" extra, resolved through App to a socket and its ConnectionData. Tapping a
 * row selects that certificate by serial number, sends a Windows or token "select" response
 * depending on selectType, clears responsePending and finishes. If the screen is destroyed while
 * responsePending is still true, onDestroy sends a canceled-by-user reply instead. This way the
 * client is answered whether or not a certificate was picked.
 */
package ir.co.quaberex.dastinemodule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scdroid.util.SCActivity;

import ir.co.quaberex.dastinelib.DastineActivity;
import ir.co.quaberex.dastinemodule.model.ConnectionData;
import ir.co.quaberex.dastinemodule.rpc.DastineRPC;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromTokenByUI;
import ir.co.quaberex.dastinemodule.rpc.SelectCertificateFromWindowsByUI;
import ir.co.quaberex.dastinemodule.service.DastineServer;
import ir.co.quaberex.dastinemodule.views.CertItem;

import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import app.ui.ScreenUtils;

import sections.SectionAdapter;
import sections.SectionBuilder;

import org.java_websocket.WebSocket;

import prirobex.X509Certificate2;

public class CertificateChooseActivity extends DastineActivity {
    RecyclerView certList;
    SectionAdapter adapter = new SectionAdapter();
    String issuer;
    String keyUsages;
    TextView emptyText;
    ImageView iconView;
    int connectionId;
    ConnectionData connectionData;
    WebSocket connection;
    /**
     * 0 means the Windows variant of the select command; any other value means the token variant,
     * both for the success response and for the cancel reply.
     */
    int selectType = 0;
    /**
     * Starts true and is cleared only after a successful selection has been sent; onDestroy reads
     * it to decide whether a cancel reply is still owed.
     */
    boolean responsePending = true;

    //region init/destroy

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_certificate_choose);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        Intent intent = getIntent();
        issuer = intent.getStringExtra("EXTRA_ISSUER");
        keyUsages = intent.getStringExtra("EXTRA_KEY_USAGES");
        selectType = intent.getIntExtra("EXTRA_SELECT_TYPE", selectType);

        // Without the extra, the default is the id the next connection will get; an id with no
        // socket gives a null connection and a null connectionData.
        connectionId = intent.getIntExtra("ExtraConnectionId", App.currentConnectionId());
        connection = App.findSocketById(connectionId);
        connectionData = App.getConnectionData(connection);

        // Missing extras become empty strings, so getCertificates always receives non-null
        // filters.
        if (issuer == null)
            issuer = "";
        if (keyUsages == null)
            keyUsages = "";

        emptyText = (TextView) findViewById(ViewIds.tv_not_found);
        iconView = (ImageView) findViewById(ViewIds.icon);
        certList = (RecyclerView) findViewById(ViewIds.recycleView);
        certList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        adapter.setItemFactory(this::createItem);

        certList.setAdapter(adapter);

        loadCertificates(issuer, keyUsages);

        // The logo is shown only when the connection's dedicated config supplies a bitmap, and it
        // is stretched to at least the screen width.
        if (connectionData != null && connectionData.config != null && connectionData.config.getDedicatedConfig() != null) {
            Bitmap image = connectionData.config.getDedicatedConfig().getLogoBitmap();
            if (image != null) {
                iconView.setMinimumWidth(ScreenUtils.getScreenWidth());
                iconView.setImageBitmap(image);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The reused activity hands the new intent to the crypto's intent handler and reloads the
        // list only if the handler reports it handled it; the reload uses the issuer and keyUsages
        // read in onCreate, not extras from the new intent.
        if (updateIntent(intent)) {
            loadCertificates(issuer, keyUsages);
        }
    }

    //endregion

    //region life cycle

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (responsePending) {
            // The command names match the two Response classes chosen in onCertificateSelected, so
            // the cancel reply answers the same request type.
            DastineRPC rpc = DastineRPC.canceledByUser(selectType == 0 ? "SelectCertificateFromWindowsByUI" : "SelectCertificateFromTokenByUI");
            rpc.setConnectionData(connectionData);
            rpc.setConnection(connection);
            DastineServer.sendResponse(rpc);
        }
        super.onDestroy();
    }

    //endregion

    //region logic

    private void loadCertificates(String iss, String keyUsage) {
        try {
            // Null certificates and those with a null subject DN are dropped; if 3 come back and
            // one is null, 2 are listed. An empty result shows the not-found text and hides the
            // list. Any exception is printed and leaves the views as they were.
            List<X509Certificate2> certificateList = connectionData.crypto.getCertificates(iss, keyUsage);
            List<X509Certificate2> validCertificateList = new ArrayList<>();
            for (X509Certificate2 certificate : certificateList) {
                if (certificate != null && certificate.getCertificate().getSubjectDN() != null)
                    validCertificateList.add(certificate);
            }

            if (validCertificateList.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                certList.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                certList.setVisibility(View.VISIBLE);
            }
            adapter.setSections(SectionBuilder.build(validCertificateList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CertItem createItem(Context ctx) {
        // The adapter calls this for each row; the row's click hands back its bound object, which
        // is cast to X509Certificate2.
        return new CertItem(ctx, o -> onCertificateSelected((X509Certificate2) o));
    }

    private void onCertificateSelected(X509Certificate2 certificate) {
        try {
            // If selection throws, no response is sent and responsePending stays true, so the
            // screen stays open and a later onDestroy sends the cancel reply.
            connectionData.crypto.selectCertificate(certificate.getCertificate().getSerialNumber());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        DastineServer.sendResponse(
                selectType == 0
                        ? new SelectCertificateFromWindowsByUI.Response(connection, connectionData)
                        : new SelectCertificateFromTokenByUI.Response(connection, connectionData)
        );
        // Cleared before finish() so that onDestroy does not send a cancel reply on top of the
        // success response.
        responsePending = false;

        finish();
    }

    @Override
    protected NoOpCallback createCallback() {
        return new NoOpCallback();
    }

    @Override
    protected void onReaderMessage(Message message) {
    }

    public boolean updateIntent(Intent intent) {
        setIntent(intent);

        if (connectionData != null) {
            // Without connectionData this returns false, so onNewIntent skips the reload.
            return connectionData.crypto.getIntentHandler().handleIntent(intent);
        }

        return false;
    }

    /**
     * Callback with an empty onEvent, returned by createCallback; together with the empty
     * onReaderMessage, card-reader events are ignored on this screen.
     */
    class NoOpCallback extends SCActivity.Callback {
        @Override
        protected void onEvent() {
        }
    }

    //endregion
}
