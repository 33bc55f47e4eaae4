/*
 * Runs under Robolectric so that a real Activity can inflate the certificate-activation layout,
 * then checks that the bound button and label carry the ids from IdRes and that binding a bare
 * FrameLayout fails.
 */
package smartcard.ui.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ir.co.quaberex.dastine.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The binding finds its views under the layout root; a layout without them is refused by name. */
@RunWith(RobolectricTestRunner.class)
public class CertificateActivationBindingTest {

    @Test
    public void bindsTheLayoutAndRefusesOneWithoutItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CertificateActivationBinding binding = CertificateActivationBinding.inflate(LayoutInflater.from(activity), null, false);
        assertEquals(IdRes.btn_ActivateCert, binding.activateButton.getId());
        assertEquals(IdRes.lblSn, binding.serialLabel.getId());
        try {
            CertificateActivationBinding.bind(new FrameLayout(activity));
            // This is reached only if bind accepted a layout with no views, which fails the test.
            throw new AssertionError("bound an empty layout");
        } catch (NullPointerException e) {
            // The message must end with btn_ActivateCert, the id name of the missing button.
            assertTrue(e.getMessage().endsWith("btn_ActivateCert"));
        }
    }
}
