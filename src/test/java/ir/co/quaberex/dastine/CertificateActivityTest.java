/*
 * Drives the certificates screen with Robolectric against an in-process applet that setUp makes
 * ready with PIN 1234. setUp also stores two inactive certificates in the prefs and writes a third
 * to the token. Each test opens the screen, opens a row's action bar and presses a button. It then
 * answers the confirmation dialog, returns a positive screen-lock result and types the PIN.
 * Finally it checks the snackbar text, the row status and the stored prefs. setUp's order matters:
 * the host and keystore come first, then the applet's files, the admin key and the PIN, and only
 * then the certificates.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.model.RevokedCerts;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.StorageHelper;
import ir.co.quaberex.dastine.views.CertItem;
import ir.co.quaberex.dastinelib.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import prirobex.ApduCommand;
import prirobex.CertProvider;
import prirobex.CryptoUtils;
import prirobex.GidsApplet;
import prirobex.InactiveCertificates;
import prirobex.KeyOneClient;
import prirobex.X509Certificate2;
import services.CertificateService;
import services.ReplacementServices;

/**
 * The certificates screen: two issued certificates wait in the prefs and one that the PC side put
 * on the token; list, activate, revoke (through the certificate service), delete, renew and issue.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest {

    private Application app;
    private X509Certificate first;
    private X509Certificate second;

    @Before
    public void setUp() throws Exception {
        // Must run first: key() below generates keys through the AndroidKeyStore provider that
        // this installs.
        app = AndroidHost.install();
        // Started here and stopped in tearDown, so each test gets its own run of the services.
        ReplacementServices.start();
        // the activated state as a finished activation stores it, and the master key of the start
        StorageHelper.saveLicense(new Body("", "C-100", "1", "", "0012345678", "09120000000", "L-200", ""), app);
        key("RSA_MASTER");
        // the spoken hints stream from the vendor's audio server: muted, as the user may set it
        AppPreferences.setAutoPlayHint(app, false);
        // a ready token with the PIN 1234: the files initializeStorage would create, then the admin key
        GidsApplet applet = GidsApplet.getInstance(app);
        // Each string holds a descriptor byte and a file id. With spaces removed, it becomes
        // CREATE FILE (INS E0, Lc 09) with a 9-byte FCP template: 62 07, then tag 82 with one
        // descriptor byte, then tag 83 with the two-byte file id. For example, "39 8302A000" gives
        // 00E0000009620782013983 02A000. The null client means no answer is sent anywhere.
        for (String file : new String[]{"39 8302A000", "39 8302A001", "39 8302A002", "39 8302A010", "39 8302A011", "39 8302A012", "18 8302B080"}) {
            applet.processCommand(new ApduCommand(CryptoUtils.fromHex(("00E0000009 62078201" + file).replace(" ", ""))), null);
        }
        // The admin key is 24 bytes. SHA-1 fills bytes 0 to 19 with the digest of "admin" in
        // UTF-16LE, and bytes 20 to 23 are set to 01.
        byte[] admin = new byte[24];
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest("admin".getBytes(StandardCharsets.UTF_16LE)), 0, admin, 0, 20);
        System.arraycopy(new byte[]{1, 1, 1, 1}, 0, admin, 20, 4);
        applet.setAdminKey(admin);
        // Uses the admin key just set to unblock the PIN and set it to 1234, which every
        // enterPin("1234") below relies on.
        assertTrue(new KeyOneClient(app).unblockPin("admin", "1234"));
        first = CertificateService.issue("T-1", "CN=Sara Ahmadi [Mobile Sign]", key("k1"), 365);
        second = CertificateService.issue("T-2", "CN=Reza Karimi [Mobile Sign]", key("k2"), 365);
        // Both are stored with status false, which the list shows as Inactive, under the key
        // handles B081 and B082.
        InactiveCertificates inactive = new InactiveCertificates();
        inactive.add(new X509Certificate2(CertProvider.MKEYONE, "B081", first, false));
        inactive.add(new X509Certificate2(CertProvider.MKEYONE, "B082", second, false));
        StorageHelper.saveInactiveCertificates(inactive, app);
        // The third certificate is issued with 10 instead of 365, and the list test expects its
        // row to read Pending Expired.
        putOnToken(applet, CertificateService.issue("T-3", "CN=Sara Ahmadi [PC]", key("k3"), 10));
        // A secure keyguard makes the screen ask for the device credential before the PIN, which
        // confirmCredential answers.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    @After
    public void tearDown() {
        // the last snackbar times out, so that the next test's screen can show its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ReplacementServices.stop();
    }

    /**
     * Only the public half is returned; the private key stays in the keystore under the alias.
     * Each alias is used once per setUp, so every test gets fresh 1024-bit RSA signing keys.
     */
    private static PublicKey key(String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setKeySize(1024).build());
        return generator.generateKeyPair().getPublic();
    }

    /** The PC side's PUT DATA of a compressed certificate record into A010, chained in 255-byte links. */
    private static void putOnToken(GidsApplet applet, X509Certificate certificate) throws Exception {
        byte[] der = certificate.getEncoded();
        byte[] zlib = CryptoUtils.compress(der, 0, der.length);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Header of the BER record: tag DF 24, then 82 to announce a two-byte length, equal to the
        // zlib size plus the 4 value bytes before it. Those 4 bytes are 01 00 and then the DER
        // length, low byte first. For example, DER 800 = 0x0320 gives 20 03, and zlib 500 gives
        // length 504 = 01 F8.
        record.write(new byte[]{(byte) 0xDF, 0x24, (byte) 0x82, (byte) ((zlib.length + 4) >> 8), (byte) (zlib.length + 4), 1, 0, (byte) der.length, (byte) (der.length >> 8)});
        record.write(zlib);
        byte[] data = record.toByteArray();
        // The PIN is verified before the chain begins, so the PUT DATA links run in a verified
        // session.
        applet.verifyPin("1234");
        // Splits the record into links of at most 255 bytes. Every link but the last gets CLA 10,
        // the chaining bit. For example, 600 bytes are sent as 255, 255 and 90 bytes with CLA 10,
        // 10 and 00, under INS DB and P1P2 A010.
        for (int offset = 0; offset < data.length; offset += 255) {
            int length = Math.min(255, data.length - offset);
            byte[] apdu = new byte[5 + length];
            System.arraycopy(new byte[]{(byte) (offset + length < data.length ? 0x10 : 0), (byte) 0xDB, (byte) 0xA0, 0x10, (byte) length}, 0, apdu, 0, 5);
            System.arraycopy(data, offset, apdu, 5, length);
            applet.processCommand(new ApduCommand(apdu), null);
        }
    }

    private CertificateActivity open() {
        // setup() runs create, start and resume, so the list is filled before the test looks at
        // it.
        return Robolectric.buildActivity(CertificateActivity.class, new Intent(app, CertificateActivity.class)).setup().get();
    }

    private static CertItem row(CertificateActivity screen, int index) {
        // Runs pending main-thread work, such as adapter updates, before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        // Without an explicit measure and layout, the RecyclerView has no child rows. The tall
        // 4000-pixel area lets the rows under test be laid out, so getChildAt finds them by index.
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);
        return (CertItem) list.getChildAt(index);
    }

    private static String status(CertificateActivity screen, int index) {
        return ((TextView) row(screen, index).findViewById(R.id.tv_status)).getText().toString();
    }

    /** Taps the row until its buttons show (a second tap hides them), then the button. */
    private static void press(CertificateActivity screen, int index, int button) {
        // The row is fetched anew on each pass because a tap can rebind or replace the view at
        // that index.
        while (!row(screen, index).isActionBarVisible()) {
            row(screen, index).performClick();
        }
        View view = row(screen, index).findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private static Dialog answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /** The screen lock's answer as Android gives it; the token's PIN dialog opens. */
    private static void confirmCredential(CertificateActivity screen, int requestCode) {
        // The screen asks for the device credential with a request code per action: 1235 to
        // activate, 1234 to revoke and 1236 to delete.
        ShadowActivity.IntentForResult credential = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.intent.getAction());
        assertEquals(requestCode, credential.requestCode);
        shadowOf(screen).receiveResult(credential.intent, Activity.RESULT_OK, null);
    }

    private static void enterPin(String pin) {
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((TextView) pinDialog.findViewById(R.id.et_pinToVerify)).setText(pin);
        pinDialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(CertificateActivity screen, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole decor view, so a snackbar shown on the activity's content view is
        // found as well as dialogs' parent screen text.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void revoked(X509Certificate certificate, Application app) {
        // The screen marks a certificate as revoked when its Base64 encoding is in the stored
        // RevokedCerts.
        RevokedCerts revoked = new RevokedCerts();
        revoked.add(Base64Encoder.encode(certificate));
        StorageHelper.saveRevokedCerts(revoked, app);
    }

    @Test
    public void listsTheInactiveCertificatesAndTheTokenOnesMarkingTheRevoked() {
        revoked(second, app);
        CertificateActivity screen = open();

        // The rows follow the stored inactive order first (Sara, then Reza), then the certificate
        // read from the token.
        assertEquals("Status: Inactive", status(screen, 0));
        assertEquals("Sara Ahmadi [Mobile Sign]", ((TextView) row(screen, 0).findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("Status: Revoked", status(screen, 1));
        assertEquals("Status: Pending Expired", status(screen, 2));
        assertEquals("Sara Ahmadi [PC]", ((TextView) row(screen, 2).findViewById(R.id.tv_subject)).getText().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void activationVerifiesThePinThenStopsInInstallCertificate() {
        CertificateActivity screen = open();
        press(screen, 0, R.id.btnActivation);
        // The confirmation dialog names the certificate's subject before the credential check
        // starts.
        assertTrue(((TextView) answerDialog(R.id.btn_ok).findViewById(R.id.tv_message)).getText().toString().contains("Sara Ahmadi [Mobile Sign]"));
        confirmCredential(screen, 1235);
        enterPin("1234");

        assertTrue(shows(screen, "احراز صحت رمز کاربری با موفقیت انجام شد"));
        // installCertificate stops at applyCounter's blank GET DATA header: nothing is installed or confirmed
        assertEquals(2, StorageHelper.getInactiveCertificates(app).getCerts().size());
        assertEquals("Status: Inactive", status(screen, 0));
    }

    @Test
    public void revocationSignsTheStatementAndTheServiceRevokes() throws Exception {
        CertificateActivity screen = open();
        press(screen, 1, R.id.btnRevoke);
        Dialog warning = answerDialog(R.id.btn_ok);
        assertEquals("اینجانب Reza Karimi  درخواست ابطال گواهی خود  را دارم.", ((TextView) warning.findViewById(R.id.tv_assertion)).getText().toString());
        confirmCredential(screen, 1234);
        // A wrong PIN shows the remaining tries (4) and leaves the PIN dialog open, so the next
        // enterPin reaches the same dialog.
        enterPin("1111");
        assertTrue(shows(screen, "رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : 4"));
        enterPin("1234");

        // The revocation answer arrives asynchronously. Each round idles the main looper and then
        // sleeps 100 ms, giving up after 300 rounds, about 30 seconds.
        for (int wait = 0; wait < 300 && !shows(screen, "گواهی با موفقیت باطل شد."); wait++) {
            Thread.sleep(100);
        }
        assertTrue(shows(screen, "گواهی با موفقیت باطل شد."));
        assertEquals("Status: Revoked", status(screen, 1));
        // Only the revoked row changes; the other inactive row keeps its status.
        assertEquals("Status: Inactive", status(screen, 0));
        assertTrue(StorageHelper.getRevokedCerts(app).getCerts().contains(Base64Encoder.encode(second)));
    }

    @Test
    public void deletingARevokedInactiveCertificateStopsAtTheBlankRecordId() {
        revoked(first, app);
        CertificateActivity screen = open();
        press(screen, 0, R.id.btnDelete);
        answerDialog(R.id.btn_ok);
        // Deletion uses its own request code, 1236, and runs only after the confirmation dialog is
        // answered.
        confirmCredential(screen, 1236);
        enterPin("1234");

        // KeyOneClient.revokeCertificate -> findCertKeyId stops at the blank fieldSix: nothing is deleted
        assertTrue(shows(screen, "احراز صحت رمز کاربری با موفقیت انجام شد"));
        assertEquals(2, StorageHelper.getInactiveCertificates(app).getCerts().size());
    }

    @Test
    public void renewalIsNotSupported() {
        CertificateActivity screen = open();
        // Renew is pressed on the certificate read from the token (row 2).
        press(screen, 2, R.id.btnRenew);

        assertTrue(shows(screen, "تمدید گواهی پشتیبانی نمیشود"));
    }

    @Test
    public void issueOpensTheWizard() {
        CertificateActivity screen = open();
        ArrayList<View> button = new ArrayList<>();
        // The issue button is found by its label text, since no id is used for it here.
        screen.getWindow().getDecorView().findViewsWithText(button, screen.getString(R.string.issue_certificate), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();

        assertEquals(IssueCertificateWizardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening the wizard also finishes the certificates screen.
        assertTrue(screen.isFinishing());
    }
}
