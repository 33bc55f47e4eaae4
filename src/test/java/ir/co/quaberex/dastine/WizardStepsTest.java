/*
 * Each test enters one wizard step the way the step before it would: it saves the profile, user
 * data and tracking code with StorageHelper and puts the step fragment into the placeholder with
 * the arguments that step hands on, or it calls the wizard method the previous step calls. The
 * wizard is built once per test in activated. Web calls answer on other threads, so until
 * alternates real sleeps with looper idling, and shows waits for a text before asserting it. Token
 * and card state are set directly through GidsApplet and UsbCcidReader, and the reader is emptied
 * after each test.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialogs.SuccessDialog;

import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import prirobex.ApduCommand;
import prirobex.CertificateProfile;
import prirobex.CryptoUtils;
import prirobex.GidsApplet;
import prirobex.UserData;
import reader.ccid.SimulatedIdCard;
import reader.ccid.UsbCcidReader;
import services.PaymentService;
import services.ReplacementServices;

/**
 * The certificate wizard's CA list, payment (gateway and in-app, unpaid and then paid on the
 * payment service), issue and ID card steps, each entered as the step before it enters it, over the
 * state that the earlier steps store.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardStepsTest {

    /**
     * Saved by earlierSteps, handed to the payment steps and marked paid on PaymentService.
     */
    private static final String TRACKING = "TRK-1";
    /**
     * Subject of the simulated card with an empty UID that tests complete with a national id:
     * 0012345679 matches the licence, 0012345670 does not.
     */
    private static final String DOCTOR = "SURNAME=Tehrani,GIVENNAME=Sara,SERIALNUMBER=98765,OU=Physician,C=IR,UID=";
    private Application app;
    /**
     * Kept as a controller so tests can send newIntent and drive pause and stop.
     */
    private ActivityController<IssueCertificateWizardActivity> wizard;

    @Before
    public void activated() throws Exception {
        app = AndroidHost.install();
        ReplacementServices.start();
        Robolectric.buildActivity(MainActivity.class).setup();   // the start screen makes the device key RSA_MASTER
        Body license = new Body();
        license.setNationalid("0012345679");
        license.setLicense("LIC-1");
        license.setCustomercode("14002022404");
        StorageHelper.saveLicense(license, app);   // as a finished activation stores it
        AppPreferences.setAutoPlayHint(app, false);   // the user's choice: no spoken hints
        // Built after the licence and the hint setting are saved, so its setup sees both.
        wizard = Robolectric.buildActivity(IssueCertificateWizardActivity.class).setup();
    }

    /** What the CA, user data and confirmation steps store before the payment step. */
    private void earlierSteps() {
        // The CN in the subject pattern, Sara Tehrani, is the text the issue test waits for.
        StorageHelper.saveCertificateProfile(new CertificateProfile("<SubjectPattern>CN=Sara Tehrani</SubjectPattern><SubjectAltPattern></SubjectAltPattern>"
                + "<KeyLength>2048</KeyLength>", "CA1", "Basic", "50000", "false", "false", "", "1", "1", "", null), app);
        StorageHelper.saveUserData(new UserData("1", "0", "Sara", "Sara", "Tehrani", "Tehrani", "0012345679", "1370/01/01", "1991-03-21",
                "1", "IR", "Tehran", "Tehran", "1234567890", "Street 1", "09120000000", "", "", ""), app);
        StorageHelper.saveTrackingCode(TRACKING, app);
    }

    @After
    public void stop() {
        ReplacementServices.stop();
        // Empties the simulated reader so the next test starts with no card.
        UsbCcidReader.insert(null);
    }

    @Test
    public void caListStopsAtThePinnedCall() throws Exception {
        // Found by its text among the shown dialogs; the assert inside fails at once if none has
        // it.
        Dialog fetching = dialogWith("در حال دریافت اطلاعات ...");
        until(() -> !fetching.isShowing());
        assertFalse(fetching.isShowing());
        // Next with no CA and product chosen shows the validation message.
        wizard.get().findViewById(R.id.btn_caNext).performClick();
        shows("مشخصات مرکز صدور گواهی و محصول را تعیین نمایید!");
    }

    @Test
    public void gatewayPaymentGoesOnOncePaid() throws Exception {
        // Put on directly over earlierSteps' state; the instance is kept to show later that the
        // step was rebuilt.
        Fragment payment = open(new PaymentFragment());
        wizard.get().findViewById(IdRes.btn_paymentNext).performClick();
        // The Next click first calls the payment service, so the gateway page starts only after
        // polling.
        until(() -> shadowOf(wizard.get()).peekNextStartedActivity() != null);
        String token = shadowOf(wizard.get()).getNextStartedActivity().getData().getQueryParameter("token");   // the gateway's page
        wizard.newIntent(back(token));   // left unpaid: the payment screen again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof PaymentFragment);
        // The unpaid return puts a new PaymentFragment on the wizard rather than keeping the old
        // one.
        assertNotSame(payment, current());
        // Marking the tracking code paid on the service makes the same return token succeed.
        PaymentService.markPaid(TRACKING);
        wizard.newIntent(back(token));
        shows("تایید فرایند پرداخت با موفقیت انجام شد");
        assertTrue(current() instanceof IssueCertificateFragment);
        // A confirmed payment stores the payment code "1".
        assertEquals("1", StorageHelper.getPaymentCode(app));
    }

    @Test
    public void inAppPaymentGoesOnOncePaid() throws Exception {
        open(new PaymentInfoFragment());
        ((SuccessDialog) ShadowDialog.getLatestDialog()).getContinueButton().performClick();
        // Paired with values by index: four card-number groups, CVV, expiry month and year.
        int[] card = {IdRes.et_pan1, IdRes.et_pan2, IdRes.et_pan3, IdRes.et_pan4, IdRes.et_cvCode, IdRes.et_expDateMonth, IdRes.et_expDateYear};
        String[] values = {"6037", "9911", "2233", "4455", "123", "12", "05"};
        for (int i = 0; i < card.length; i++) {
            type(card[i], values[i]);
        }
        wizard.get().findViewById(IdRes.btnRequestOTP).performClick();
        shows("رمز پویا با موفقیت ارسال شد");
        type(IdRes.et_secondPass, "654321");
        wizard.get().findViewById(IdRes.btn_paymentInfo_next).performClick();
        // The service still answers unpaid here, so the step shows the payment error.
        shows("پرداخت با خطا مواجه شد");
        type(IdRes.et_payment_id, "1");
        wizard.get().findViewById(IdRes.btnValidatePaymentId).performClick();
        // Payment id "1" is refused with the invalid_payment_id string.
        shows(app.getString(R.string.invalid_payment_id));
        PaymentService.markPaid(TRACKING);
        wizard.get().findViewById(IdRes.btn_paymentInfo_next).performClick();
        // The activity is paused, its state saved and stopped while the answer is pending; the
        // success message and the step change must still arrive.
        wizard.pause().saveInstanceState(new Bundle()).stop();   // the user leaves before the answer
        shows("پرداخت با موفقیت انجام شد.");
        assertTrue(current() instanceof IssueCertificateFragment);
        assertEquals("1", StorageHelper.getPaymentCode(app));
    }

    @Test
    public void issueStopsAtTheBlankGetDataHeader() throws Exception {
        tokenWithPin("1234");
        earlierSteps();
        // The same code a confirmed payment stores, as the payment tests check.
        StorageHelper.savePaymentCode("1", app);
        wizard.get().showIssueCertificate();   // as the wizard does after an accepted identity check
        shows("Sara Tehrani");
        wizard.get().findViewById(R.id.btn_issueCert).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.et_pinToVerify)).setText("0000");
        pin.findViewById(R.id.btn_ok).performClick();
        // The PIN dialog stays open after a wrong PIN, so the same field is filled again.
        shows("رمز کاربری وارد شده صحیح نمی باشد. تعداد دفعات مجاز برای وارد کردن رمزکاربری : 4");
        ((TextView) pin.findViewById(R.id.et_pinToVerify)).setText("1234");
        pin.findViewById(R.id.btn_ok).performClick();
        // createCsr reads the token's records with the blank GET DATA header and gets 6A88
        shows("خطا در فرایند تولید کلید!");
        // The PIN dialog closes once the right PIN passes, even though key generation then fails.
        assertFalse(pin.isShowing());
    }

    @Test
    public void cardTapOpensTheCardCertificatesOrCardRecognition() throws Exception {
        // A card whose national id differs from the licence's, inserted before the wizard is
        // started by the tap intent.
        UsbCcidReader.insert(new SimulatedIdCard(DOCTOR + "0012345670", "1234", "87654321"));
        Intent tap = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        IssueCertificateWizardActivity started = Robolectric.buildActivity(IssueCertificateWizardActivity.class, tap).setup().get();
        // Started by a tap, the wizard opens IdinCertificates and finishes itself.
        assertEquals(IdinCertificates.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
        assertTrue(started.isFinishing());

        wizard.newIntent(tap);   // another person's card
        shows("کد ملی ارائه شده هنگام فعالسازی برنامه با کد ملی ثبت شده در کارت هوشمند پزشک تطابق ندارد!");
        SimulatedIdCard card = new SimulatedIdCard(DOCTOR + "0012345679", "1234", "87654321");
        UsbCcidReader.insert(card);
        // With the licence's own national id, the tap moves the wizard to card recognition.
        wizard.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof CardRecognitionFragment);
        Dialog profiles = dialogWith("در حال ارتباط با سرور ...");   // the CA profile query, pinned
        until(() -> !profiles.isShowing());
        assertFalse(profiles.isShowing());

        // The token gets PIN 1111 and the card 1234; the wrong 0000 below costs the card a try, so
        // the PIN is checked against the card.
        tokenWithPin("1111");
        ((CardRecognitionFragment) current()).showPinDialog();   // what the CA profile's answer opens
        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.et_pinToVerify)).setText("0000");
        pin.findViewById(R.id.btn_ok).performClick();
        assertEquals(2, card.pinTries);   // a wrong PIN takes one of the card's three tries
    }

    /** Puts a step on the wizard as the confirmation step does, with the arguments it hands on. */
    private Fragment open(Fragment step) {
        // Stores the earlier steps' state first, because the arguments read it back from storage.
        earlierSteps();
        Bundle arguments = new Bundle();
        arguments.putSerializable("CERTIFICATE_PROFILE", StorageHelper.getCertificateProfile(app));
        arguments.putSerializable("USER_DATA", StorageHelper.getUserData(app));
        arguments.putSerializable("TRACKING_CODE", TRACKING);
        arguments.putString("ORDER_ID_TAG", "gateway.example");
        step.setArguments(arguments);
        // commitNow makes the step current at once, so callers can click its views right away.
        wizard.get().getSupportFragmentManager().beginTransaction().replace(IdRes.issueCertPlaceholder, step).commitNow();
        return step;
    }

    private Fragment current() {
        return wizard.get().getSupportFragmentManager().findFragmentById(IdRes.issueCertPlaceholder);
    }

    /** The wizard's callback intent that the gateway's page opens, its {token} filled and {tokenSignature} left. */
    private static Intent back(String token) {
        // The action is the wizard's class name; PaymentService.gatewayReturn turns the gateway
        // token into the token extra the wizard reads.
        return new Intent(IssueCertificateWizardActivity.class.getName())
                .putExtra("token", PaymentService.gatewayReturn(token)).putExtra("tokenSignature", "{tokenSignature}");
    }

    private void type(int field, String text) {
        ((TextView) wizard.get().findViewById(field)).setText(text);
    }

    /** A token whose files exist (initializeStorage cannot make them: its APDUs are blank), with the PIN. */
    private void tokenWithPin(String pin) throws Exception {
        // Clears the token, creates its seven files, sets the admin key, then sets the PIN through
        // resetPin, which needs that key.
        GidsApplet applet = GidsApplet.getInstance(app);
        applet.processCommand(new ApduCommand(CryptoUtils.fromHex("00DE000000")), null);
        // Indexes 0 to 5 append their digit to the first command and index 6 sends the other one:
        // the same seven commands as DrawerJobsTest's tokenWithAdminKey.
        for (int i = 0; i < 7; i++) {
            applet.processCommand(new ApduCommand(CryptoUtils.fromHex(i < 6 ? "00E000000962078201398302A00" + i : "00E000000962078201188302B080")), null);
        }
        // The 20-byte SHA-1 of "admin" in UTF-16LE fills the first 20 of 24 bytes; the last four
        // stay zero.
        byte[] admin = new byte[24];
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest("admin".getBytes(StandardCharsets.UTF_16LE)), 0, admin, 0, 20);
        applet.setAdminKey(admin);
        applet.resetPin(admin, pin.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first walk that puts each TextView's text in brackets, as in DrawerJobsTest.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append('[').append(((TextView) v).getText()).append(']');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Every text on the wizard and in the dialogs that are showing. */
    private String shown() {
        StringBuilder out = new StringBuilder();
        texts(wizard.get().getWindow().getDecorView(), out);
        // Only showing dialogs count, because dismissed ones stay in the list.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) texts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The last dialog shown with this text. */
    private static Dialog dialogWith(String text) {
        Dialog found = null;
        // Checks every shown dialog and keeps the last match, so a later dialog with the same text
        // wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder out = new StringBuilder();
            texts(d.getWindow().getDecorView(), out);
            if (out.toString().contains(text)) found = d;
        }
        // Fails with the text as the message when no shown dialog had it.
        assertTrue(text, found != null);
        return found;
    }

    /** Lets the web calls answer (up to 20 s) until the condition holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // At most 100 rounds of 200 ms sleep, about 20 s; it returns quietly when time runs out
        // and leaves the check to the caller.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void shows(String text) throws InterruptedException {
        until(() -> shown().contains(text));
        // The failure message is shown() itself, listing what was on screen.
        assertTrue(shown(), shown().contains(text));
    }
}
