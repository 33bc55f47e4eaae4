/*
 * Gives typed access to the views of the duplicate-certificate revocation layout: a cancel button,
 * a revoke button and four text labels. bind fetches the six children in a fixed order and returns
 * a binding only if none is missing; otherwise it throws, naming the id that failed. inflate
 * creates the layout from R.layout.fragment_duplicate_cert_revokation and then binds it.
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

public final class RevokeCertificateBinding {
    public final AppCompatButton cancelRevokeButton;
    public final TextView cnLabel;
    public final TextView expDateLabel;
    public final TextView issuerLabel;
    public final AppCompatButton revokeButton;
    public final TextView serialLabel;
    /**
     * This is the top-level view of the layout. bind casts the given view to FrameLayout, so a
     * root of a different type raises a ClassCastException.
     */
    private final FrameLayout root;

    /**
     * Parameter order matters: the first button becomes cancelRevokeButton and the second becomes
     * revokeButton, matching the order in which bind looks them up.
     */
    private RevokeCertificateBinding(FrameLayout frameLayout, AppCompatButton aButton, AppCompatButton aButton2, TextView textView, TextView textView2, TextView textView3, TextView textView4) {
        this.root = frameLayout;
        this.cancelRevokeButton = aButton;
        this.revokeButton = aButton2;
        this.cnLabel = textView;
        this.expDateLabel = textView2;
        this.issuerLabel = textView3;
        this.serialLabel = textView4;
    }

    public static RevokeCertificateBinding bind(View view) {
        // Each lookup sets i before it runs, so on failure i names the first view that returned
        // null, and the later ids are never tried.
        int i = IdRes.btn_cancelRevokeCert;
        AppCompatButton aButton = (AppCompatButton) ViewLookup.findChildViewById(view, i);
        if (aButton != null) {
            i = IdRes.btn_revokeCert;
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
                                return new RevokeCertificateBinding((FrameLayout) view, aButton, aButton2, textView, textView2, textView3, textView4);
                            }
                        }
                    }
                }
            }
        }
        // For example, a layout that lacks btn_revokeCert stops at the second check and reports
        // that id's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static RevokeCertificateBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflating with attachToRoot set to false lets viewGroup supply layout parameters without
        // attaching the view. When z is true, the view is then added explicitly.
        View inflate = layoutInflater.inflate(R.layout.fragment_duplicate_cert_revokation, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public FrameLayout getRoot() {
        return this.root;
    }
}
