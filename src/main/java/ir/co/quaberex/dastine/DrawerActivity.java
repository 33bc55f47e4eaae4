/*
 * Runs a side-drawer menu whose buttons open other screens, show or hide a password submenu, open
 * dialog fragments for PIN, admin-key and unblock actions, and start token initialization behind
 * the device credential check. Initialization starts the system confirm-credential screen with
 * request code 1237, and onActivityResult shows the initialize-token dialog when that result is
 * OK. Any other result goes to the ZXing parser, and a scanned text reaches handleScannedUrl,
 * which clears notifications and opens ISGActivity with that text as its "url" extra. bindViews
 * looks views up by id, so it works only after onCreate has set the layout.
 */
package ir.co.quaberex.dastine;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import ir.co.quaberex.dastine.util.DeviceUtils;

import app.transport.FontHelper;

import snackbar.SnackbarHelper;

import app.dialogs.SuccessTwoButtonDialog;
import app.dialogs.SuccessOneButtonDialog;

public class DrawerActivity extends AppCompatActivity {
    /**
     * Top-level drawer entries; each gets its click listener in bindViews.
     */
    private AppCompatButton passManagementButton;
    private AppCompatButton aboutUserButton;
    private AppCompatButton aboutUsButton;
    private AppCompatButton logoutButton;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Entries inside the password submenu; bindViews sets each one to open a dialog or start
     * initialization.
     */
    private Button changePassButton;
    private Button unblockPinButton;
    private Button changeMngmtPassButton;
    private Button initializeButton;
    private View passSubMenuLayout;
    /**
     * Mirrors whether passSubMenuLayout is shown; starts false because bindViews hides the layout
     * first, and the toggle listener keeps the two in step.
     */
    private boolean passSubMenuVisible = false;

    ConstraintLayout drawerRootLayout;

    String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
            "MIIEzjCCA7agAwIBAgIQJt3SK0bJxE1aaU05gH5yrTANBgkqhkiG9w0BAQsFADB+\n" +
            "MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMgUy5B\n" +
            "LjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIwIAYD\n" +
            "VQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMB4XDTE0MDkxMTEyMDAwMFoX\n" +
            "DTI3MDYwOTEwNDYzOVowgYUxCzAJBgNVBAYTAlBMMSIwIAYDVQQKExlVbml6ZXRv\n" +
            "IFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLEx5DZXJ0dW0gQ2VydGlmaWNhdGlv\n" +
            "biBBdXRob3JpdHkxKTAnBgNVBAMTIENlcnR1bSBEb21haW4gVmFsaWRhdGlvbiBD\n" +
            "QSBTSEEyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoSVj343kIAfZ\n" +
            "VNHRBPYX4j5H+8N0JbjEvxISvOBw0TkFwhez94JwoE4H/hAq/9sNRl4klKOLRZ8Y\n" +
            "m85CxK7bgzO8wru0MLanN4d4e0jLJSyCuwpIEmB2ieyOzI8eUkjphgJawrCKfIU9\n" +
            "2f9gTzNspqGgheHXU/LqJz1lqXLBCIPMsCWcEUYk4D70p+/tUbFlk0K09uaGChB5\n" +
            "MjZYsmuo3NV6Hp0U7kDnskZMvZopwuz4MMFiAiriHINi0IU2GoPeEoQpZe/SMr4x\n" +
            "YEKoz/jd6tBWRx29dpYkE+e+2Zkr+jBk8Yo4eqbhKpYCsJ262I9tTnqUaX2wk6p0\n" +
            "5ZOQE/qimQIDAQABo4IBPjCCATowDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQU\n" +
            "5TGtvzoRlvSDvFA81LeQm5Du3iUwHwYDVR0jBBgwFoAUCHbNywf/JPbFze27kLzi\n" +
            "hDdGdfcwDgYDVR0PAQH/BAQDAgEGMC8GA1UdHwQoMCYwJKAioCCGHmh0dHA6Ly9j\n" +
            "cmwuY2VydHVtLnBsL2N0bmNhLmNybDBrBggrBgEFBQcBAQRfMF0wKAYIKwYBBQUH\n" +
            "MAGGHGh0dHA6Ly9zdWJjYS5vY3NwLWNlcnR1bS5jb20wMQYIKwYBBQUHMAKGJWh0\n" +
            "dHA6Ly9yZXBvc2l0b3J5LmNlcnR1bS5wbC9jdG5jYS5jZXIwOQYDVR0gBDIwMDAu\n" +
            "BgRVHSAAMCYwJAYIKwYBBQUHAgEWGGh0dHA6Ly93d3cuY2VydHVtLnBsL0NQUzAN\n" +
            "BgkqhkiG9w0BAQsFAAOCAQEAur/w4d1NK0JDZFjfZPP/gBpfVr47qbJ291R6TDDB\n" +
            "mSRLctLK1PoIxpDeiBLt+JD5/KmE/ZLyeOXbySJXq0EwQmsLn9dzM/sBZxxCXI8n\n" +
            "Z8duBwONDpbLCgPMPviHPDUwzRiM1XHdzd1hsBOjZEZO/nFOa2XpFATyP6i9DDY9\n" +
            "Kl2eB/LCT5DFXk0YN9EnKICkNuXKk2plDviTua9SWEt6cdi68+/S8/ail+RdFAKa\n" +
            "y+WutpPhI5+bP0b37o6hAFtmwx5oI4YPXXe6U635UvtwFcV16895rUl88nZirkQv\n" +
            "xV9RNCVBahIKX46uEMRDiTX97P8x5uweh+k6fClQRUGjFA==\n" +
            "-----END CERTIFICATE-----";


    /**
     * Asks the system to confirm the device credential, or explains that a secure lock is needed
     * when none is set; success is handled later in onActivityResult.
     */
    public void startInitialization() {
        KeyguardManager myKM = null;
        myKM = (KeyguardManager)getApplicationContext().
                getSystemService(Context.KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent gives no intent when the keyguard is not secure, so
        // the secure check must come first.
        if( myKM.isKeyguardSecure() ) {
            Intent i = myKM.createConfirmDeviceCredentialIntent(getString(
                    R.string.dialog_title_auth),
                    getString(R.string.dialog_msg_auth));
            // 1237 is the code onActivityResult matches to show the initialize-token dialog on
            // RESULT_OK or the error snackbar on RESULT_CANCELED.
            startActivityForResult(i, 1237);/* device credential request */
        }else{
            // Without a secure lock screen no credential screen is started; the user only gets a
            // one-button notice, and the OK button just dismisses it.
            SuccessOneButtonDialog infoDialog = new SuccessOneButtonDialog(
                    DrawerActivity.this,
                    "توجه!",
                    "ابتدا از قسمت تنظیمات گوشی تلفن همراه، قفل صفحه را بر"
                            + "روی یکی از حالت های امن پین، الگو، رمز عبور و یا"
                            + " اثر انگشت قرار دهید و سپس  به اپلیکیشن بازگردید"
                            + " و فرآیند موردنظر را تکمیل نمایید."
                    ,
                    "متوجه شدم"
            );
            infoDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtils.disableViewFor500ms(v);
                    infoDialog.dismiss();
                }
            });
            infoDialog.show();
        }

    }

    /**
     * The URL travels under the "url" key, which ISGActivity reads in onCreate; finishing here
     * takes this menu off the back stack, and ISGActivity's back handler starts MKeyoneActivity
     * instead.
     */
    public void openIsgActivity(String url) {
        Intent intent = new Intent(
                getApplicationContext(),
                ISGActivity.class
        );

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    /**
     * Looks up the drawer views and attaches every click listener, so setContentView must already
     * have run.
     */
    protected void bindViews() {
        drawerLayout = findViewById(IdRes.drawerLayout);
        navigationView = findViewById(IdRes.navigationView);
        passSubMenuLayout = findViewById(IdRes.ll_passSubMenu);
        // Hidden at start so the layout agrees with passSubMenuVisible being false; otherwise the
        // first tap would hide a menu that looked hidden.
        passSubMenuLayout.setVisibility(View.GONE);
        passManagementButton = findViewById(IdRes.btn_passmanagement);
        aboutUserButton = findViewById(IdRes.btn_aboutuser);
        aboutUsButton = findViewById(IdRes.btn_aboutus);
        logoutButton = findViewById(IdRes.btn_logout);

        // The casts require these layout views to be AppCompatButton instances, or findViewById's
        // result throws ClassCastException here.
        changePassButton = (AppCompatButton) findViewById(IdRes.btnchangepass);
        unblockPinButton = (AppCompatButton) findViewById(IdRes.btnunblockpin);
        changeMngmtPassButton = (AppCompatButton) findViewById(IdRes.btnchangemngmtpass);
        initializeButton = (AppCompatButton) findViewById(IdRes.btninitialize);

        passManagementButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the submenu: a first tap shows it, a second hides it, and the flag
                        // changes together with the visibility.
                        if (passSubMenuVisible) {
                            passSubMenuLayout.setVisibility(View.GONE);
                            passSubMenuVisible = false;
                        } else {
                            passSubMenuLayout.setVisibility(View.VISIBLE);
                            passSubMenuVisible = true;
                        }
                    }
                }
        );

        aboutUserButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the drawer with animation before moving to AboutUserActivity; the
                        // null check allows a layout without the drawer view.
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(navigationView, true);
                        }
                        Intent intent = new Intent(
                                getApplicationContext(),
                                AboutUserActivity.class
                        );
                        startActivity(intent);
                        // Finishing removes this menu, so going back from the opened screen does
                        // not return to it.
                        finish();

                    }
                }
        );

        aboutUsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(
                                getApplicationContext(),
                                AboutUsActivity.class
                        );
                        startActivity(intent);
                        finish();

                    }
                }
        );


        // Opens a two-button confirmation; confirming clears all of the app's notifications and
        // ends the process, while cancelling only dismisses the dialog.
        logoutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SuccessTwoButtonDialog logoutDialog = new SuccessTwoButtonDialog(
                                DrawerActivity.this,
                                "خروج از برنامه",
                                "آیا مایلید از برنامه خارج شوید؟",
                                "انصراف",
                                "خروج"
                        );
                        logoutDialog.getOkButton().setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DeviceUtils.disableViewFor500ms(v);
                                        logoutDialog.show();
                                        NotificationManager manager = (NotificationManager)
                                                getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Notifications are cancelled before the process is
                                        // killed, because nothing in this handler runs after
                                        // killProcess.
                                        manager.cancelAll();

                                        // Ends the app's own process at once, with no further
                                        // lifecycle callbacks for this activity.
                                        android.os.Process.killProcess(android.os.Process.myPid());

                                    }
                                }
                        );
                        logoutDialog.getCancelButton().setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DeviceUtils.disableViewFor500ms(v);
                                        logoutDialog.dismiss();
                                    }
                                }
                        );
                        logoutDialog.show();

                    }
                }
        );

        changePassButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        showChangePassDialog();
                    }
                });

        changeMngmtPassButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        showChangeMngmtPassDialog();
                    }
                });

        unblockPinButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        showUnblockPinDialog();
                    }
                });

        initializeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.disableViewFor500ms(v);
                        startInitialization();
                    }
                });
    }

    /**
     * Called from onActivityResult once the device credential check returns RESULT_OK.
     */
    protected void showAuthSuccessDialog() {
        FragmentManager fm = getSupportFragmentManager();
        InitializeTokenDialog.newInstance().show(fm, "");

    }

    protected void showChangeMngmtPassDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ChangeAdminKeyFragment.newInstance().show(fm, "");

    }

    protected void showChangePassDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ChangePinFragment.newInstance().show(fm, "");

    }
    /**
     * Reached from onActivityResult when the ZXing scan returns contents; the scanned text is used
     * as the URL with no further checks.
     */
    public void handleScannedUrl(String scannedUrl) {
        NotificationManager manager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        openIsgActivity(scannedUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        // A successful credential check is handled first; every other result, including a
        // cancelled 1237, falls to the scanner parsing below.
        if (resultCode == RESULT_OK && requestCode == 1237) {
            showAuthSuccessDialog();
        }else{

            // parseActivityResult returns null for request codes that are not the integrator's
            // own, so the credential codes land in the else branch; getContents is null when a
            // scan ends without data.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if(result !=null) {
                if(result.getContents() != null) {
                    handleScannedUrl(result.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);

            }

        }
        // Runs after the branch above regardless of its outcome. Example: a cancelled credential
        // check (1237, RESULT_CANCELED) skips the dialog, gets a null scan result, and then shows
        // this red snackbar.
        if (resultCode == RESULT_CANCELED &&
                (requestCode == 1237 ||
                        requestCode == 1234 ||
                        requestCode == 1235 ||
                        requestCode == 1236)
        ) {
            SnackbarHelper.show(
                    DrawerActivity.this,
                    "خطا در فرایند احراز هویت",
                    findViewById(android.R.id.content),
                    DrawableRes.snackbar_red_bg
            );
        }
        if(requestCode == 9999) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_side_menu);
        // From Android 12 on, this asks the system to hide other apps' overlay windows while this
        // window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setHideOverlayWindows(true);
        }

        // When the activity is not the root of its task it finishes and returns at once, skipping
        // the font setup and view lookup.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // نصب نگارشگر
        FontHelper.init(
                FontHelper.builder().addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder().setDefaultFontPath(
                                                "fonts/desired_font.ttf"
                                        ).setFontAttrId(AttrIds.fontPath).build()
                                )
                        )
                        .build()
        );

        // Looked up after setContentView; a lookup before that would return null.
        drawerRootLayout = findViewById(IdRes.drawer_activity_root);
    }

    /**
     * Opens the unblock-PIN dialog fragment through the support fragment manager, like the other
     * dialog helpers here.
     */
    protected void showUnblockPinDialog() {
        FragmentManager fm = getSupportFragmentManager();
        UnblockPinDialog.newInstance().show(fm, "");

    }

}
