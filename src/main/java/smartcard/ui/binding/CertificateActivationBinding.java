/*
 * Holds typed references to the views of the certificate activation layout, which are two buttons
 * and four text labels. inflate builds the layout and hands it to bind. bind looks up every
 * required child and creates the binding only when all six exist; otherwise it throws, naming the
 * first id it could not find. Callers read the public fields and use getRoot to place the layout
 * on screen.
 */
package smartcard.ui.binding;

import viewutil.ViewLookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import ir.co.quaberex.dastine.IdRes;
import ir.co.quaberex.dastine.R;

public final class CertificateActivationBinding {
    public final AppCompatButton activateButton;
    public final AppCompatButton cancelActivationButton;
    public final TextView cnLabel;
    public final TextView expDateLabel;
    public final TextView issuerLabel;
    public final TextView serialLabel;
    /**
     * This is the layout's top-level view. bind casts the bound view to FrameLayout, so any other
     * root type fails with a ClassCastException.
     */
    private final FrameLayout root;

    private CertificateActivationBinding(FrameLayout root, AppCompatButton aButton, AppCompatButton aButton2, TextView textView, TextView textView2, TextView textView3, TextView textView4) {
        this.root = root;
        this.activateButton = aButton;
        this.cancelActivationButton = aButton2;
        this.cnLabel = textView;
        this.expDateLabel = textView2;
        this.issuerLabel = textView3;
        this.serialLabel = textView4;
    }

    public static CertificateActivationBinding bind(View view) {
        // i always holds the id that was looked up last, so the exception after the nested checks
        // reports exactly the view that was not found.
        int i = IdRes.btn_ActivateCert;
        AppCompatButton aButton = (AppCompatButton) ViewLookup.findChildViewById(view, i);
        if (aButton != null) {
            i = IdRes.btn_cancelCertActivation;
            AppCompatButton aButton2 = (AppCompatButton) ViewLookup.findChildViewById(view, i);
            if (aButton2 != null) {
                i = IdRes.lblCn;
                TextView textView = (TextView) ViewLookup.findChildViewById(view, i);
                if (textView != null) {
                    i = IdRes.lblExpDate;
                    TextView textView2 = (TextView) ViewLookup.findChildViewById(view, i);
                    if (textView2 != null) {
                        i = IdRes.lblIssuer;
                        TextView textView3 = (TextView) ViewLookup.findChildViewById(view, i);
                        if (textView3 != null) {
                            i = IdRes.lblSn;
                            TextView textView4 = (TextView) ViewLookup.findChildViewById(view, i);
                            if (textView4 != null) {
                                // Reached only when all six lookups are non-null.
                                return new CertificateActivationBinding((FrameLayout) view, aButton, aButton2, textView, textView2, textView3, textView4);
                            }
                        }
                    }
                }
            }
        }
        // For example, if lblIssuer is missing, i equals IdRes.lblIssuer here and its resource
        // name appears in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public FrameLayout getRoot() {
        return this.root;
    }

    public static CertificateActivationBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot is false, so the parent only supplies layout parameters. When z is true the
        // view is added explicitly, which needs a non-null viewGroup.
        View inflate = layoutInflater.inflate(R.layout.fragment_certificate_activation, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
