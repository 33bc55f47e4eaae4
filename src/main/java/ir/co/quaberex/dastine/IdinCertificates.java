/*
 * Lists the certificates read through the shared Crypto instance and keeps NFC foreground dispatch
 * on, so a tag presented while this screen is in front comes back to this same activity. Each tag
 * intent goes to Crypto's NFC handler, and the list is reloaded when the handler reports it
 * handled the intent. onResume starts DastineServerService in the foreground, turns dispatch on
 * and reloads the list, so the list is refreshed each time the screen returns. crypto must be set
 * in onCreate before the first handleNfcIntent call.
 */
package ir.co.quaberex.dastine;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.model.GenericRecyclerAdapter;
import ir.co.quaberex.dastine.model.Section;
import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.util.ArrayList;
import java.util.List;

import app.transport.FontHelper;

import prirobex.X509Certificate2;

public class IdinCertificates extends AppCompatActivity {
    GenericRecyclerAdapter adapter = new GenericRecyclerAdapter();
    RecyclerView recyclerView;
    Crypto crypto;
    private IntentFilter[] intentFilters;
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent;
    private String[][] techLists;

    /**
     * Clears the adapter first, so an empty result or an exception leaves the list empty; the
     * recycler is made visible only when entries come back and is never hidden here. Entries that
     * are null, or whose certificate has a null subject DN, are skipped: from a, null, b with b's
     * DN null, only a is shown. Exceptions are printed and swallowed.
     */
    private void loadCertificates() {
        try {
            adapter.clearData();
            List certificates = crypto.getCertificates("", "");
            if (certificates.size() == 0) {
                return;
            }
            recyclerView.setVisibility(View.VISIBLE);
            List<X509Certificate2> items = new ArrayList<>();
            int index = 0;
            while (true) {
                if (index >= certificates.size()) {
                    adapter.setSections(Section.CertItem(items));
                    return;
                } else if (certificates.get(index) != null && ((X509Certificate2) certificates.get(index)).getCertificate().getSubjectDN() != null) {
                    items.add((X509Certificate2) certificates.get(index));
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the arguments for enableForegroundDispatch; nfcAdapter stays null on devices
     * without NFC, and enableNfcForeground then does nothing.
     */
    private void setupNfcForeground() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        int flags = 0;
        // From Android 12 on, a PendingIntent must state its mutability; it is mutable so the
        // system can add the tag extras to the intent it delivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;

        }


        // SINGLE_TOP makes a tag found while this activity is on top arrive through onNewIntent
        // instead of creating a new instance.
        pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags);

        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            // The wildcard MIME type lets the filter match any data type; the checked exception
            // still has to be caught and is rethrown unchecked.
            tech.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFilters = new IntentFilter[]{
                tech,

        };
        // Limits dispatch to tags offering IsoDep, the ISO 14443-4 smart card technology.
        techLists = new String[][]{new String[]{
                IsoDep.class.getName()
        }};
    }

    /**
     * Needs setupNfcForeground to have run and the activity to be in the foreground, which is why
     * onResume calls it.
     */
    public void enableNfcForeground() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), IdinActivity.class));
        finish();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_idin_certificates);

        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/desired_font.ttf").setFontAttrId(R.attr.fontPath).build())).build());
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        crypto = App.crypto;

        // Handles a tag carried by the launching intent; the result is ignored because onResume
        // loads the list anyway, and crypto must already be set on the line above.
        handleNfcIntent(getIntent());

        setupNfcForeground();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Reloads only when the handler reports that it handled the intent.
        if (handleNfcIntent(intent)) {
            loadCertificates();
        }
    }

    protected void onResume() {
        super.onResume();
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that; the start repeats on every resume.
        ContextCompat.startForegroundService(this, new Intent(this, DastineServerService.class));
        enableNfcForeground();

        loadCertificates();
    }

    /**
     * Stores the intent as the current one and returns whether Crypto's NFC handler accepted it.
     */
    public boolean handleNfcIntent(Intent intent) {
        setIntent(intent);
        return crypto.getNfcHandler().handleIntent(intent);
    }
}
