/*
 * The ID card screens run against a SimulatedIdCard put into UsbCcidReader, whose files and
 * pinTries the tests set and read. A card is read by handing IdinCertificates an NFC tag intent
 * through foreground dispatch. Going back from there gives the card screen, whose speed-dial menu
 * opens the PIN dialogs. Results are read from the snackbar once the main looper is idled.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import reader.ccid.SimulatedIdCard;
import reader.ccid.UsbCcidReader;

/**
 * The national ID card screens: the NFC state, the card's certificates when the card is tapped,
 * and the card PIN's change and unblock from the speed-dial menu.
 */
@RunWith(RobolectricTestRunner.class)
public class IdinActivityTest {
    private SimulatedIdCard card;

    @Before
    public void phoneWithNfcAndACard() throws Exception {
        // The phone reports NFC hardware both as a package feature and to ShadowNfcAdapter, so the
        // adapter exists but starts disabled.
        shadowOf(AndroidHost.install().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Subject, PIN 1234 and PUK 87654321, as the change and unblock tests type them.
        card = new SimulatedIdCard("CN=Card Holder,O=Test", "1234", "87654321");
        // A second card's certificate is stored as another file, so the certificates list has two
        // rows.
        card.files.put(0x0102, new SimulatedIdCard("CN=Second Holder,O=Test", "1", "1").certificate.getEncoded());
    }

    @After
    public void removeCard() {
        // The card is held by UsbCcidReader rather than by this test, so taking it out here keeps
        // it from the next test.
        UsbCcidReader.insert(null);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String snackbar(IdinActivity screen) {
        // Idle first so that work posted to the main looper, the snackbar among it, is shown
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** The certificates screen as the card screen's button opens it, then the card tapped on it. */
    private ActivityController<IdinCertificates> openCertificatesAndTapCard(IdinActivity screen) {
        find(screen.getWindow().getDecorView(), "Card certificates").performClick();
        ActivityController<IdinCertificates> certificates = Robolectric.buildActivity(IdinCertificates.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        // The card is inserted before the tag arrives, so it is present when the screen reads.
        UsbCcidReader.insert(card);
        // Foreground dispatch: Android fills the screen's pending intent with the tag and delivers it.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(certificates.get()));
        // This proves the screen enabled foreground dispatch on resume; its pending intent is what
        // carries the tag.
        assertEquals(certificates.get(), nfc.getEnabledActivity());
        // The saved intent gets the tag action and a mock tag, and newIntent hands it to the
        // screen as Android would.
        certificates.newIntent(shadowOf(nfc.getIntent()).getSavedIntent().setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        shadowOf(Looper.getMainLooper()).idle();
        return certificates;
    }

    /** The card screen again, reached back from the certificates screen with the card read. */
    private IdinActivity cardScreenWithTheCardRead() {
        IdinCertificates certificates = openCertificatesAndTapCard(Robolectric.buildActivity(IdinActivity.class).setup().get()).get();
        // Back from the certificates screen starts IdinActivity; building it from that intent
        // gives the card screen with the card already read.
        certificates.onBackPressed();
        return Robolectric.buildActivity(IdinActivity.class, shadowOf(certificates).getNextStartedActivity()).setup().get();
    }

    private static Dialog openMenuItem(IdinActivity screen, String item) {
        ViewGroup fab = screen.findViewById(R.id.iDinFab);
        fab.getChildAt(1).performClick(); // the stand-in's round button opens the speed-dial menu
        find(fab, item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the first field, then types the same new PIN twice, so only the first field can make
     * the request fail.
     */
    private static void submit(Dialog dialog, int firstField, String first, String newPin) {
        ((EditText) dialog.findViewById(firstField)).setText(first);
        ((EditText) dialog.findViewById(R.id.et_newpin)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.et_confirmpin)).setText(newPin);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void cardScreenShowsTheNfcStateAndOpensItsSettings() {
        ActivityController<IdinActivity> controller = Robolectric.buildActivity(IdinActivity.class).setup();
        IdinActivity screen = controller.get();
        // NFC starts off
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nfcDescription).getVisibility());
        assertEquals("NFC is off: tap the icon to turn it on", ((TextView) screen.findViewById(R.id.nfcDescription)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.nfcNotSupportedDescription).getVisibility());

        // The status icon opens the system NFC settings. Enabling the adapter and then pausing and
        // resuming the screen hides the off hint, so the state is re-read on resume.
        screen.findViewById(R.id.imNfcStatus).performClick();
        assertEquals("android.settings.NFC_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).setEnabled(true);
        controller.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.nfcDescription).getVisibility());
    }

    @Test
    public void certificatesScreenListsTheTappedCardsCertificates() {
        IdinCertificates screen = openCertificatesAndTapCard(Robolectric.buildActivity(IdinActivity.class).setup().get()).get();
        ViewGroup list = screen.findViewById(R.id.recycleView);
        // The card's own certificate comes first, then the one from the extra file.
        assertEquals(2, list.getChildCount());
        assertEquals("Card Holder", ((TextView) list.getChildAt(0).findViewById(IdRes.tv_subject)).getText().toString());
        assertEquals("Second Holder", ((TextView) list.getChildAt(1).findViewById(IdRes.tv_subject)).getText().toString());
    }

    @Test
    public void changePinRefusesAWrongPinCountingItsTriesThenChanges() {
        IdinActivity screen = cardScreenWithTheCardRead();
        Dialog dialog = openMenuItem(screen, "تغییر رمز");
        // With a wrong old PIN the card counts down from 3 to 2, the message reports the 2 tries
        // left, and the dialog stays open for another try.
        submit(dialog, R.id.et_oldpin, "0000", "1111");
        assertEquals("خطا در عملیات، تعداد دفعات مجاز برای وارد کردن رمز کاربری: 2", snackbar(screen));
        assertEquals(2, card.pinTries);
        assertTrue(dialog.isShowing());

        // The right PIN changes it, closes the dialog and puts the counter back to 3.
        submit(dialog, R.id.et_oldpin, "1234", "1111");
        assertEquals("عملیات با موفقیت انجام شد", snackbar(screen));
        assertFalse(dialog.isShowing());
        assertEquals(3, card.pinTries);
    }

    @Test
    public void unblockPinWithThePukSetsANewPin() {
        IdinActivity screen = cardScreenWithTheCardRead();
        card.pinTries = 0;
        Dialog dialog = openMenuItem(screen, "رفع انسداد رمز");
        // The PUK from setup sets 5555 and restores three tries, starting from a blocked PIN with
        // zero.
        submit(dialog, R.id.et_puk, "87654321", "5555");
        assertEquals("عملیات با موفقیت انجام شد", snackbar(screen));
        assertFalse(dialog.isShowing());
        assertEquals(3, card.pinTries);
    }
}
