/*
 * Screen of token PIN and key management actions. Most of them open a dialog fragment over this
 * screen, while initialisation is guarded by the device lock-screen credential. The initialise
 * button calls confirmDeviceCredential, which starts the system confirmation with request code
 * 1234 when the lock screen is secure, and otherwise explains the requirement in a dialog.
 * onActivityResult opens InitializeTokenDialog only for a successful 1234 result and hands every
 * other result to the ZXing parser. Back goes to MKeyoneActivity rather than to the previous
 * screen.
 */
package ir.co.quaberex.dastine;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.transport.FontHelper;

import app.dialogs.SuccessOneButtonDialog;

public class PassManagementActivity extends AppCompatActivity {

    private Button changePassButton;
    private Button changeManagementPassButton;
    private Button unblockPinButton;
    private Button initializeButton;
    ConstraintLayout rootLayout;
    private TextView versionLabel;

    /**
     * The same 500 ms double-tap guard used by MainActivity.
     */
    public static void preventTwoClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    public void confirmDeviceCredential() {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True only when a PIN, pattern, password or locked SIM protects the device. Without one,
        // createConfirmDeviceCredentialIntent returns null, so the explanation dialog is shown
        // instead.
        if (km.isKeyguardSecure()) {
            Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.dialog_title_auth), getString(R.string.dialog_msg_auth));
            // onActivityResult tests for request code 1234 to tell this result apart from a
            // scanner result.
            startActivityForResult(i, 1234);
        } else {
            final SuccessOneButtonDialog dialog = new SuccessOneButtonDialog(PassManagementActivity.this, "توجه!", getResources().getString(R.string.ActivationMechanismMessage), "متوجه شدم");
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preventTwoClick(view);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code -1 is RESULT_OK: a successful credential confirmation opens the token's
        // initialisation. Every other result is handed to the ZXing parser, which opens a scanned
        // value as a VIEW URI.
        if (resultCode != -1 || requestCode != 1234) {
            // A cancelled or failed 1234 result also arrives here. The parser returns null for any
            // request code other than the scanner's own, and that case falls through to super.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // Contents are null when the scan was cancelled. Otherwise the scanned text is
                // opened as a URI by whichever app handles it, for example a web URL in a browser.
                if (result.getContents() != null) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(result.getContents()));
                    startActivity(viewIntent);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            InitializeTokenDialog.newInstance().show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen and starts MKeyoneActivity fresh, instead of returning to whatever
        // launched this one.
        Intent mainActivityIntent = new Intent(getApplicationContext(), MKeyoneActivity.class);
        finish();
        startActivity(mainActivityIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passmanagement);

        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(config)).build());

        rootLayout = (ConstraintLayout) findViewById(R.id.root_passManagement);


        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 2.9.0-72");

        changePassButton = findViewById(R.id.btnchangepass);
        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                // These targets are dialogs, shown over this screen.
                ChangePinFragment.newInstance().show(getSupportFragmentManager(), "");
            }
        });
        changeManagementPassButton = findViewById(R.id.btnchangemngmtpass);
        changeManagementPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                ChangeAdminKeyFragment.newInstance().show(getSupportFragmentManager(), "");
            }
        });
        unblockPinButton = findViewById(R.id.btnunblockpin);
        unblockPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                UnblockPinDialog.newInstance().show(getSupportFragmentManager(), "");
            }
        });
        initializeButton = findViewById(R.id.btninitialize);
        initializeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                // Initialisation is never opened directly; it appears only after the credential
                // check succeeds in onActivityResult.
                confirmDeviceCredential();
            }
        });
    }
}
