/*
 * Drives each drawer item of ComputerActivity through its real views. A click opens a dialog
 * fragment or a message dialog; the test types into its fields, presses OK, reads every visible
 * text for the expected message, then checks the result on the GidsApplet token directly.
 * openDrawer runs before each test, and tokenWithAdminKey must run before the PIN and admin-key
 * tests. The main looper is idled before texts or fragments are read, so that work posted by
 * clicks has run.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import prirobex.ApduCommand;
import prirobex.CryptoUtils;
import prirobex.GidsApplet;
import smartcard.core.ErrorCode;

/**
 * The hub's drawer jobs, run from the drawer of ComputerActivity (a DrawerActivity the hub opens,
 * so behind the hub's licence check): initialise the token, unblock and change the PIN, change the
 * admin key, about the user, about us, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * Success message shown by the unblock, change-PIN and change-admin-key dialogs; it is matched
     * as a substring of shown().
     */
    private static final String DONE = "عملیات با موفقیت انجام شد";
    /**
     * Built fresh for each test by openDrawer.
     */
    private ComputerActivity screen;
    /**
     * The tests send commands to it and read back the effects of the dialogs from it.
     */
    private GidsApplet applet;

    /** Opens the drawer and its password submenu, over an empty token (the applet outlives a test). */
    @Before
    public void openDrawer() {
        AndroidHost.install();
        screen = Robolectric.buildActivity(ComputerActivity.class).setup().get();
        screen.findViewById(IdRes.btn_more).performClick();
        screen.findViewById(IdRes.btn_passmanagement).performClick();
        applet = GidsApplet.getInstance(screen);
        send("00DE000000");
    }

    private void send(String apdu) {
        // Builds the command from hex and runs it on the applet with null as the second argument;
        // the response is not checked.
        applet.processCommand(new ApduCommand(CryptoUtils.fromHex(apdu)), null);
    }

    /**
     * Walks the view tree depth first and appends each TextView's text in brackets, so adjacent
     * labels can be matched as one string such as [title][message][button][button]. EditTexts are
     * TextViews too, so typed values also appear.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append('[').append(((TextView) v).getText()).append(']');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Every text on the screen and in the dialogs that are showing. */
    private String shown() {
        // Runs pending main-looper tasks first, so dialogs and messages posted by the last click
        // are in the tree.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        texts(screen.getWindow().getDecorView(), out);
        // Dismissed dialogs stay in ShadowDialog's list, so isShowing filters them out; without it
        // an older message could satisfy a later check.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) texts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The view of the dialog that the last drawer item opened. */
    private View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The last fragment is the dialog that the latest click committed; the cast fails if it is
        // not a DialogFragment.
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        return ((DialogFragment) fragments.get(fragments.size() - 1)).getView();
    }

    /** Types the values into the fields and presses the last id, the dialog's OK button. */
    private static void fill(View dialog, int[] ids, String... values) {
        // ids must have one more entry than values: ids[i] gets values[i] and ids[values.length]
        // is clicked. Four values with five ids fill four fields and press the fifth.
        for (int i = 0; i < values.length; i++) ((TextView) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.findViewById(ids[values.length]).performClick();
    }

    /** Presses a button of the message dialog on top. */
    private static void press(int button) {
        // Uses the latest dialog ShadowDialog knows of, so the message dialog must be the one
        // opened last.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** A token whose files exist (initializeStorage cannot make them: its APDUs are blank) with admin key "admin". */
    private void tokenWithAdminKey() throws Exception {
        // Six commands that differ only in their last hex digit, i from 0 to 5, then one more with
        // a different tail; WizardStepsTest's tokenWithPin sends the same seven.
        for (int i = 0; i < 6; i++) {
            send("00E000000962078201398302A00" + i);
        }
        send("00E000000962078201188302B080");
        // Typing "admin" into the dialogs later matches this key, as the successful unblock and
        // change-key steps show.
        applet.setAdminKey(adminKey("admin"));
    }

    private static byte[] adminKey(String text) throws Exception {
        // 24-byte key: bytes 0 to 19 are the SHA-1 of the text in UTF-16LE (for "admin", 10 input
        // bytes) and bytes 20 to 23 are set to 1.
        byte[] key = new byte[24];
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_16LE)), 0, key, 0, 20);
        System.arraycopy(new byte[]{1, 1, 1, 1}, 0, key, 20, 4);
        return key;
    }

    @Test
    public void initialiseTokenAfterTheDeviceCredential() {
        // no screen lock yet: the code asks for one
        screen.findViewById(IdRes.btninitialize).performClick();
        assertTrue(shown().contains("قفل صفحه را بر"));
        press(R.id.btn_ok);

        // the user sets a screen lock; confirming it is the host's answer to the prompt
        KeyguardManager keyguard = (KeyguardManager) screen.getSystemService(Context.KEYGUARD_SERVICE);
        // With both keyguard flags true, the same click no longer shows the message but starts the
        // credential prompt for a result.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        screen.findViewById(IdRes.btninitialize).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());
        // receiveResult routes the OK result back to the activity by this request code.
        assertEquals(1237, prompt.requestCode);
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, null);

        // Order as fill needs it: the four text fields, then the OK button last.
        int[] fields = {IdRes.et_InitAdminKey, IdRes.et_InitReAdminKey, IdRes.et_InitPin, IdRes.et_InitRePin, IdRes.btn_Initok};
        View init = dialog();
        fill(init, fields, "admin1", "admin1", "admin1", "admin1");
        // The same value for both is rejected with a message and the dialog stays open, so the
        // same view is filled again.
        assertTrue(shown().contains("رمزهای کاربری و مدیریتی باید متفاوت باشند."));
        fill(init, fields, "admin1", "admin1", "1234", "1234");
        assertTrue(shown().contains("بازنشانی توکن با موفقیت انجام شد"));

        // "yes, issue a certificate" leads to the clear-data dialog, which finds no files on the token
        press(R.id.btn_ok);
        // OK on the success message opens a new dialog fragment, which is read again from the
        // fragment list.
        View clear = dialog();
        clear.findViewById(IdRes.chkConfirmClearDataAlert).performClick();
        clear.findViewById(IdRes.btnContinue).performClick();
        assertTrue(shown().contains("ابتدا توکن را بازنشانی کنید!"));
        // The token's file system is not ready after the reset, which matches the message above.
        assertFalse(applet.isFileSystemReady());
    }

    @Test
    public void unblockPinWithTheAdminKey() throws Exception {
        tokenWithAdminKey();
        int[] fields = {IdRes.et_puk, IdRes.et_newpin, IdRes.et_confirmpin, IdRes.btn_ok};
        screen.findViewById(IdRes.btnunblockpin).performClick();
        View unblock = dialog();
        // The admin key is right here, so the message comes from the three-digit PIN, under this
        // dialog's minimum of 4.
        fill(unblock, fields, "admin", "123", "123");
        assertTrue(shown().contains("حداقل طول رمز کاربری 4 و حداکثر 24 کاراکتر می باشد."));
        // Lengths are valid but the key is wrong, so the token's check fails and its message
        // shows.
        fill(unblock, fields, "wrong", "1234", "1234");
        assertTrue(shown().contains("رمز مدیریتی صحیح نمی باشد"));
        fill(unblock, fields, "admin", "1234", "1234");
        assertTrue(shown().contains(DONE));
        // The new PIN now verifies on the token itself, not only in the message.
        assertEquals(ErrorCode.SUCCESSFUL.getCode(), applet.verifyPin("1234"));
    }

    @Test
    public void changePin() throws Exception {
        tokenWithAdminKey();
        // Gives the token a known PIN through the admin key before the dialog asks for the old
        // one.
        applet.resetPin(adminKey("admin"), "1234".getBytes(StandardCharsets.UTF_8));
        // These ids come from R rather than IdRes: old PIN, new PIN, confirmation, then OK.
        int[] fields = {R.id.et_oldpin, R.id.et_newpin, R.id.et_confirmpin, R.id.btn_ok};
        screen.findViewById(IdRes.btnchangepass).performClick();
        View change = dialog();
        // 17 digits is over this dialog's limit of 16; the unblock dialog allows 24.
        fill(change, fields, "1234", "12345678901234567", "12345678901234567");
        assertTrue(shown().contains("حداقل طول رمز کاربری 4 و حداکثر 16 عدد می باشد."));
        fill(change, fields, "1234", "5678", "5678");
        assertTrue(shown().contains(DONE));
        assertEquals(ErrorCode.SUCCESSFUL.getCode(), applet.verifyPin("5678"));
    }

    @Test
    public void changeAdminKey() throws Exception {
        tokenWithAdminKey();
        int[] fields = {R.id.et_oldAdminKey, R.id.et_newAdminKey, R.id.et_confirmAdminKey, R.id.btn_ok};
        screen.findViewById(IdRes.btnchangemngmtpass).performClick();
        View change = dialog();
        // "abc" has 3 characters, under the minimum of 4.
        fill(change, fields, "admin", "abc", "abc");
        assertTrue(shown().contains("حداقل طول رمز مدیریتی 4 و حداکثر 24 کاراکتر می باشد."));
        fill(change, fields, "admin", "admin2", "admin2");
        assertTrue(shown().contains(DONE));
        // resetPin returns true with the new key and the old key no longer verifies, so the key on
        // the token itself changed.
        assertTrue(applet.resetPin(adminKey("admin2"), "4321".getBytes(StandardCharsets.UTF_8)));
        assertFalse(applet.verifyAdminKey(adminKey("admin")));
    }

    @Test
    public void aboutTheUserAndAboutUs() {
        // The values L9, 0012 and 0912 from this licence appear in the texts checked below.
        StorageHelper.saveLicense(new Body("k", "C1", "7", "a@b", "0012", "0912", "L9", "s"), screen);
        screen.findViewById(IdRes.btn_aboutuser).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The hub finishes as it starts the next screen, so that screen is built here from the
        // captured intent.
        assertTrue(screen.isFinishing());
        Activity about = Robolectric.buildActivity(AboutUserActivity.class, next).setup().get();
        StringBuilder out = new StringBuilder();
        texts(about.getWindow().getDecorView(), out);
        // The collected texts are the failure message, so a mismatch shows what was on screen.
        assertTrue(out.toString(), out.toString().contains("[Version: 2.9.0-72][14002022404-L9][0012][0912]"));

        screen.findViewById(IdRes.btn_aboutus).performClick();
        about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("2.9.0-72", ((TextView) about.findViewById(IdRes.tv_version)).getText().toString());
    }

    @Test
    public void logoutAsksThenEndsTheProcess() {
        screen.findViewById(IdRes.btn_logout).performClick();
        // The bracketed sequence matches title, message and both buttons in tree order.
        assertTrue(shown().contains("[خروج از برنامه][آیا مایلید از برنامه خارج شوید؟][انصراف][خروج]"));
        press(R.id.btn_cancel);
        // Cancel only dismisses the dialog; the process is still alive.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        screen.findViewById(IdRes.btn_logout).performClick();
        press(R.id.btn_ok);
        // OK kills the process; ShadowProcess records the kill instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void passManagementShowsTheTokenDialogsOverItself() {
        // Built without the drawer: the same buttons on PassManagementActivity open their dialogs
        // on its own fragment manager.
        PassManagementActivity manage = Robolectric.buildActivity(PassManagementActivity.class).setup().get();
        manage.findViewById(IdRes.btnchangepass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no earlier fragment, the change-PIN dialog sits at index 0.
        assertTrue(manage.getSupportFragmentManager().getFragments().get(0) instanceof ChangePinFragment);

        KeyguardManager keyguard = (KeyguardManager) manage.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        manage.findViewById(IdRes.btninitialize).performClick();
        // The host's OK answer to the credential prompt leads to the initialise dialog, which
        // becomes the last fragment added.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = manage.getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(fragments.size() - 1) instanceof InitializeTokenDialog);
    }
}
