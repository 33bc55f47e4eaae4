/*
 * Caches the signed-in account and its options, loaded from Storage, in one lazily created
 * instance per process. Clearing empties Storage and then the cached fields, and saving writes to
 * Storage and then updates them. Every method is synchronized.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

// Process-wide holder of the stored sign-in account and options.
public final class zzq {
    private static zzq OooO0Oo;

    private Storage OooO00o;
    private GoogleSignInAccount OooO0O0;
    private GoogleSignInOptions OooO0OO;

    private zzq(Context context) {
        this.OooO00o = Storage.OooO0O0(context);
        this.OooO0O0 = this.OooO00o.OooO0OO();
        this.OooO0OO = this.OooO00o.OooO0Oo();
    }

    /**
     * Hands on the application context so the long-lived instance keeps no shorter-lived context.
     * Any context passed after the instance exists is ignored.
     */
    public static synchronized zzq OooO0OO(Context context) {
        return OooO0Oo(context.getApplicationContext());
    }

    private static synchronized zzq OooO0Oo(Context context) {
        if (OooO0Oo != null) {
            return OooO0Oo;
        }
        OooO0Oo = new zzq(context);
        return OooO0Oo;
    }

    public final synchronized void OooO00o() {
        this.OooO00o.OooO00o();
        this.OooO0O0 = null;
        this.OooO0OO = null;
    }

    /**
     * Storage takes the account before the options, the reverse of this method's parameter order.
     */
    public final synchronized void OooO0O0(GoogleSignInOptions options, GoogleSignInAccount account) {
        this.OooO00o.OooO0o(account, options);
        this.OooO0O0 = account;
        this.OooO0OO = options;
    }
}
