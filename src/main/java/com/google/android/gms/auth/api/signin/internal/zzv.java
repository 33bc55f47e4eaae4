/*
 * Handles two sign-in service calls, each of which first checks that the calling UID is Google
 * Play services and throws SecurityException if it is not, before reading or clearing the stored
 * sign-in data.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.util.UidVerifier;

public final class zzv extends zzs {
    private final Context OooO00o;

    public zzv(Context context) {
        this.OooO00o = context;
    }

    // Only Google Play services may call into this service.
    private final void OooO0Oo() {
        if (!UidVerifier.OooO00o(this.OooO00o, Binder.getCallingUid())) {
            int callingUid = Binder.getCallingUid();
            StringBuilder stringBuilder = new StringBuilder(52);
            stringBuilder.append("Calling UID ");
            stringBuilder.append(callingUid);
            stringBuilder.append(" is not Google Play services.");
            throw new SecurityException(stringBuilder.toString());
        }
    }

    @Override
    public final void OooOOO0() {
        OooO0Oo();
        Storage storage = Storage.OooO0O0(this.OooO00o);
        GoogleSignInAccount account = storage.OooO0OO();
        // Stored options are read only when an account exists, so with no account the default
        // options OooOo0 are used.
        GoogleSignInOptions googleSignInOptions = GoogleSignInOptions.OooOo0;
        if (account != null) {
            googleSignInOptions = storage.OooO0Oo();
        }
        GoogleSignInClient client = GoogleSignIn.OooO00o(this.OooO00o, googleSignInOptions);
        // The presence of a stored account decides which client call runs: OooOOO0 when there is
        // one, OooOOO when there is none.
        if (account != null) {
            client.OooOOO0();
        } else {
            client.OooOOO();
        }
    }

    @Override
    public final void Oooo() {
        OooO0Oo();
        // Clears both the stored and the cached account and options through the shared zzq
        // instance.
        zzq.OooO0OO(this.OooO00o).OooO00o();
    }
}
