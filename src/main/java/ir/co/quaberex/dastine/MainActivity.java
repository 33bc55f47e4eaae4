/*
 * Main screen that makes sure an RSA key pair exists in the Android keystore, starts
 * DastineServerService as a foreground service, and lets the user turn that service on and off
 * with a switch. onCreate checks for the key before it inflates the layout. It then starts the
 * service, wires the switch to onCheckedChanged, and sets up the two buttons that leave for other
 * screens. onResume asks for the overlay permission when the helper reports it needed and missing,
 * then sets the switch and status text to match whether the service is running. Intents that reach
 * a running instance go to the shared Crypto object, which onCreate reads from App.
 */
package ir.co.quaberex.dastine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastinelib.Crypto;
import ir.co.quaberex.dastinemodule.App;
import ir.co.quaberex.dastinemodule.service.DastineServerService;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import app.dialogs.SuccessTwoButtonDialog;
import app.transport.FontHelper;
import app.ui.OverlayPermissionHelper;

/**
 * The activity is its own switch listener, so onCheckedChanged handles both user taps and the
 * setChecked calls in onResume.
 */
public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private Switch serviceSwitch;
    private TextView versionLabel;
    private TextView statusText;
    private Button tokenButton;
    private Button smartcardButton;
    /**
     * Read from App.crypto in onCreate. handleIntent dereferences it, so it must be set before any
     * new intent is delivered.
     */
    Crypto crypto;
    /**
     * Both dialogs are kept as fields so onResume can check whether one is already showing before
     * it builds another.
     */
    SuccessTwoButtonDialog permissionDialog;
    SuccessTwoButtonDialog overlayPermissionDialog = null;

    /**
     * Compares fully qualified class names against the ActivityManager running-service list.
     * Returns false when nothing matches, including when the list is empty.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopDastineService() {
        Intent intent = new Intent(getApplicationContext(), DastineServerService.class);
        stopService(intent);
    }

    /**
     * ContextCompat uses startForegroundService on Android O and later, which obliges the service
     * to call startForeground shortly after it starts.
     */
    private void startDastineService() {
        Intent intent = new Intent(getApplicationContext(), DastineServerService.class);
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Sets both the JVM default locale and the locale of the application context's resources.
     * updateConfiguration pushes the change into those resources.
     */
    private void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Disables the view for 500 ms so a quick second tap is ignored. The posted Runnable turns it
     * back on through the view's own message queue.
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

    /**
     * Looks up the RSA_MASTER alias and, only when it is absent, generates a 1024-bit RSA pair
     * under that name, valid from now until one year later. Every statement that can throw sits
     * inside the try, and its catch takes any Exception, so the checked exceptions in the throws
     * clause are not passed on from the body.
     */
    public void ensureRsaMasterKey() throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, IOException, CertificateException,
            UnrecoverableEntryException, KeyStoreException {
        Locale pLocale = Locale.getDefault();
        // The default locale is switched to English for the whole lookup and generation, and is
        // restored once they finish and in the catch.
        try {
            // The key pair spec is built under the English locale
            setAppLocale(Locale.ENGLISH);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded before it can be read; it takes a null
            // parameter, with no stream or password.
            keyStore.load(null);

            Key privateKey = null;
            boolean keyFound = false;
            // Stops at the RSA_MASTER alias. keyFound is set even when that entry is not a private
            // key entry, so no new pair is generated in that case.
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                final String alias = e.nextElement();

                if (!alias.equals("RSA_MASTER")) {
                    continue;
                }
                KeyStore.Entry entry = keyStore.getEntry("RSA_MASTER", null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    privateKey = privateKeyEntry.getPrivateKey();
                }
                keyFound = true;
                break;
            }

            if (!keyFound) {
                KeyPairGenerator generator = KeyPairGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // end is one calendar year after start, and these become the certificate's
                // validity window.
                end.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec spec;
                // This pre-API-23 spec builder supplies the subject, serial number and validity of
                // the self-signed certificate that the keystore stores with the pair.
                spec = new KeyPairGeneratorSpec.Builder(getApplicationContext())
                        .setAlias("RSA_MASTER")
                        .setKeySize(1024)
                        .setSubject(new X500Principal("CN=RSA_MASTER"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                generator.initialize(spec);
                // With the AndroidKeyStore provider the private key material stays inside the
                // keystore, and the returned key is only a handle to it.
                KeyPair keyPair = generator.generateKeyPair();
                // The locale is restored after generation. When the key already exists, it is
                // restored right after this block.
                setAppLocale(pLocale);
                privateKey = keyPair.getPrivate();
            }
            setAppLocale(pLocale);

            // A KeyFactory for the key's own algorithm in the same provider converts the key
            // handle into a KeyInfo, which describes how the key is stored.
            KeyFactory factory = KeyFactory.getInstance(
                    privateKey.getAlgorithm(), "AndroidKeyStore");
            try {
                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }

        } catch (Exception e1) {
            // Any failure during lookup or generation lands here, and restoring the saved locale
            // keeps the app from being left on English.
            setAppLocale(pLocale);
        }
    }

    /**
     * Makes the intent the activity's current one, then returns whatever the Crypto intent handler
     * reports for it.
     */
    public boolean handleIntent(Intent intent) {
        setIntent(intent);
        return crypto.getIntentHandler().handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity. Confirming moves the whole task to the background, so
        // this instance and the started service stay alive.
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(MainActivity.this, "توجه", "مایل به خروج از برنامه هستید؟", "خیر", "بله");
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                dialog.dismiss();
                MainActivity.this.moveTaskToBack(true);
            }
        });
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            startDastineService();
            statusText.setText("سرویس دستینه در حالت اجراست.");
        } else {
            stopDastineService();
            statusText.setText("سرویس دستینه متوقف شده است.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme app-wide before any layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // When this activity is not the root of its task, it closes at once, before the key check,
        // layout or service start. Returning keeps the code below from touching views that were
        // never inflated.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        try {
            // Runs on the main thread before setContentView, so generating a key delays the first
            // frame.
            ensureRsaMasterKey();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/desired_font.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        FontHelper.init(FontHelper.builder().addInterceptor(new CalligraphyInterceptor(config)).build());
        versionLabel = findViewById(R.id.lblVersion);
        versionLabel.setText("Version: 2.9.0-72");

        serviceSwitch = findViewById(R.id.dastineSwitch);
        serviceSwitch.setOnCheckedChangeListener(this);
        statusText = findViewById(R.id.txtDastineStatus);

        try {
            this.crypto = App.crypto;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service is started on every fresh creation, whatever the switch shows. onResume then
        // finds it running and checks the switch, which fires onCheckedChanged and starts it once
        // more.
        Intent intentService = new Intent(MainActivity.this, DastineServerService.class);
        ContextCompat.startForegroundService(MainActivity.this, intentService);

        tokenButton = findViewById(R.id.btnToken);
        tokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                Intent intent = new Intent(getApplicationContext(), IdinActivity.class);
                startActivity(intent);
                // Finishing here means that pressing back in the next screen does not return to
                // this one.
                finish();
            }
        });
        smartcardButton = findViewById(R.id.btnSmartcard);
        smartcardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventTwoClick(view);
                Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Handles intents that arrive at this existing instance instead of creating a new one. The
        // handler's boolean result is ignored.
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The prompts appear only when the helper says an overlay permission is both needed and
        // missing. Otherwise execution goes straight to the service sync.
        if (OverlayPermissionHelper.needsOverlayPermission() && !OverlayPermissionHelper.hasOverlayPermission(this)) {
            // Lower-casing with Locale.ROOT keeps the manufacturer match independent of the device
            // language, for example the Turkish dotless i.
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                if (!Settings.canDrawOverlays(this)) {
                    // A dialog is built only when none is showing, so resuming repeatedly while it
                    // is up does not stack copies.
                    if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
                        // Explicit intent to that vendor's permission editor, carrying this
                        // package name. It is built here so the OK listener can launch it later.
                        final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        overlayPermissionDialog = new SuccessTwoButtonDialog(MainActivity.this, "درخواست دو اجازه دسترسی", "لطفاً مجوز دسترسی به تنظیمات ذیل را صادر نمایید تا امکان استفاده از گواهی دیجیتال بروی گوشی تلفن همراه شیائومی فعال شود:" + "\n" + " " + "\n" + "1- Display pop-up windows while running in the background" + "\n" + "2- Display popup window", "انصراف", "باز کردن تنظیمات");
                        overlayPermissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                startActivity(intent);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                preventTwoClick(view);
                                overlayPermissionDialog.dismiss();
                            }
                        });
                        overlayPermissionDialog.show();
                    }
                } else {
                    // When canDrawOverlays already reports true, any dialog left from an earlier
                    // resume is closed.
                    if (overlayPermissionDialog != null) {
                        overlayPermissionDialog.dismiss();
                    }
                }
            } else {
                // Devices from other manufacturers get the generic prompt, whose OK button hands
                // off to the helper's request flow.
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    permissionDialog = new SuccessTwoButtonDialog(MainActivity.this, "درخواست اجازه دسترسی", "لطفاً اجازه اجرا در پس زمینه را بدهید.", "انصراف", "باز کردن تنظیمات");
                    permissionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            OverlayPermissionHelper.requestOverlayPermission(MainActivity.this);
                            permissionDialog.dismiss();
                        }
                    });
                    permissionDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            preventTwoClick(view);
                            permissionDialog.dismiss();
                        }
                    });
                    permissionDialog.show();
                } else {
                    // Reached only when the dialog is already showing, so it is closed; a later
                    // resume with the permission still missing builds it again.
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                }
            }
        }
        // Runs on every resume, including the first, so the switch follows the real service state.
        // Any change of value also goes through onCheckedChanged.
        if (isServiceRunning(DastineServerService.class)) {
            serviceSwitch.setChecked(true);
            statusText.setText("سرویس دستینه در حالت اجراست.");
        } else {
            serviceSwitch.setChecked(false);
            statusText.setText("سرویس دستینه متوقف شده است.");
        }
    }
}
