/*
 * One test rebuilds what ActivationActivity leaves for SMSVerifyActivity and runs it against
 * ReplacementServices. It steps the main looper by virtual time to follow the resend countdown.
 * Server replies come on another thread, so waitFor sleeps and idles until their text shows.
 */
package ir.co.quaberex.dastine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.co.quaberex.dastine.model.webservice.ActivationBody;
import ir.co.quaberex.dastine.model.webservice.ActivationOtpRequest;
import ir.co.quaberex.dastine.model.webservice.Body;
import ir.co.quaberex.dastine.util.AppPreferences;
import ir.co.quaberex.dastine.util.SignerProfile;
import ir.co.quaberex.dastine.util.StorageHelper;

import java.security.PublicKey;
import java.time.Duration;

import services.ReplacementServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SMS code screen, opened as ActivationActivity opens it after a verified licence reply: an
 * empty code is caught on the phone, a typed code and a resend reach the licence server, which
 * refuses; the resend countdown runs and Back returns to the activation form.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSVerifyActivityTest {

    @After
    public void stopServices() {
        // The replacement servers are started inside the test, so they are stopped after it.
        ReplacementServices.stop();
    }

    @Test
    public void codeAndResendAreRefusedCountdownRunsAndBackReturns() throws Exception {
        Application app = AndroidHost.install();
        ReplacementServices.start();
        AppPreferences.setAutoPlayHint(app, false);
        // What ActivationActivity leaves behind a verified licence reply: its RSA_MASTER key, the
        // stored licence body and the extras of openSmsVerify (the Retrofit path).
        PublicKey publicKey = Robolectric.buildActivity(ActivationActivity.class).get().getOrCreateKeyPair();
        // The stored licence holds national id 0010350829 and mobile 09121234567, which the server
        // refusals name.
        StorageHelper.saveLicense(new Body("", "", "", "", "0010350829", "09121234567", "L-1001", "sys"), app);
        Bundle extras = new Bundle();
        extras.putSerializable("license", "L-1001");
        extras.putSerializable("email", "");
        extras.putSerializable("customerCode", SignerProfile.Companion.getSignerIdNumber());
        extras.putSerializable("url", "https://activation.vendor.example/api/activation/xmlrequest");
        extras.putSerializable("activationInfo", null);
        extras.putSerializable("activationBody", new ActivationOtpRequest(SignerProfile.Companion.getSignerTypeCode(), "activation",
                SignerProfile.Companion.getSignerIdNumber(), new ActivationBody("", "sys", "fcm", "g-1",
                ActivationActivity.encodePublicKey(publicKey), "0010350829", "09121234567", "", "True")));
        SMSVerifyActivity screen = Robolectric.buildActivity(SMSVerifyActivity.class,
                new Intent(app, SMSVerifyActivity.class).putExtras(extras)).setup().get();
        View root = screen.getWindow().getDecorView();
        TextView resend = screen.findViewById(R.id.btn_resend);
        // The label shows the mobile number masked, with only its first four and last two digits
        // visible.
        assertTrue(((TextView) screen.findViewById(R.id.lblEnterCode)).getText().toString().contains("67****0912"));

        // One second in, the countdown has started; its seconds are read by stripping everything
        // but ASCII digits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int left = Integer.parseInt(resend.getText().toString().replaceAll("\\D", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Sixty more seconds take exactly 60 off, so it ticks once per second: a reading of 89
        // becomes 29.
        assertEquals("درخواست مجدد کد فعالسازی " + (left - 60) + " ثانیه", resend.getText().toString());
        assertFalse(resend.isEnabled());

        View confirm = find(root, screen.getString(R.string.confirm));
        confirm.performClick();
        // With the code field empty, the screen asks for the code.
        waitFor(root, "لطفا\u064c کد تأیید را وارد نمایید");
        ((EditText) screen.findViewById(R.id.txtConfirmationCode2)).setText("۱۲۳۴۵");
        // The code typed in Persian digits goes to the server, whose reply names the licence as
        // not active.
        confirm.performClick();
        waitFor(root, "Refused (activationotpconfirm): licence L-1001 is not active");

        // Another 60 s ends the countdown, and the button shows the resend prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("> درخواست مجدد کد فعالسازی", resend.getText().toString());
        resend.performClick();
        waitFor(root, "Refused (activation): national id 0010350829, mobile 09121234567 holds no licence");
        // Even after the refusal the countdown restarts, leaving the button disabled a second
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(resend.isEnabled());

        screen.onBackPressed();
        assertEquals(ActivationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Runs the main looper until a view shows the text (replies come on the client's thread). */
    private static void waitFor(View root, String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s: the sleep lets the client thread answer, and idle
        // runs what it posted.
        for (int i = 0; i < 200 && find(root, text) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the missing text if it never appeared.
        assertTrue("not shown: " + text, find(root, text) != null);
    }

    private static View find(View view, String text) {
        // Depth-first search; the whole text must equal the given string, and the first such view
        // is returned, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
