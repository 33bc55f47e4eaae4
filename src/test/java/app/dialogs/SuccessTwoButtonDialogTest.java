/*
 * Checks that the OK button runs the action given to the second button and leaves the dialog open.
 * The cancel button still closes it.
 */
package app.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** A button closes the dialog until the caller gives it its own action, which then runs instead. */
@RunWith(RobolectricTestRunner.class)
public class SuccessTwoButtonDialogTest {

    @Test
    public void buttonsCloseOrCallBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SuccessTwoButtonDialog dialog = new SuccessTwoButtonDialog(activity, "title", "message", "no", "yes");
        AtomicBoolean confirmed = new AtomicBoolean();
        // The action is set through getSecondButton but triggered through getOkButton, so both
        // getters must reach the same button.
        dialog.getSecondButton().setOnClickListener(v -> confirmed.set(true));
        dialog.show();
        dialog.getOkButton().performClick();
        assertTrue(confirmed.get());
        // A custom action replaces the closing behaviour, so the dialog stays up.
        assertTrue(dialog.isShowing());
        dialog.getCancelButton().performClick();
        assertFalse(dialog.isShowing());
    }
}
