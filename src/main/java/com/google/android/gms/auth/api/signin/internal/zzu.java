/*
 * Receives sign-in callback transactions and turns each into a zzr call, passing the
 * ISignInCallbacks descriptor to zzc.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.auth_api.zzc;
import com.google.android.gms.internal.auth_api.zzf;

public abstract class zzu extends zzc implements zzr {
    public zzu() {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
    }

    // Dispatches incoming callback transactions by code.
    @Override
    protected final boolean OooO0O0(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Code 101 reads an account and then a status from the same parcel, so the read order
        // matters; 102 and 103 read only a status. Unknown codes return false and write no reply.
        switch (i) {
            case 101:
                oo0o0Oo((GoogleSignInAccount) zzf.OooO00o(parcel, GoogleSignInAccount.CREATOR), (Status) zzf.OooO00o(parcel, Status.CREATOR));
                break;
            case 102:
                OooOo0O((Status) zzf.OooO00o(parcel, Status.CREATOR));
                break;
            case 103:
                OoooOOO((Status) zzf.OooO00o(parcel, Status.CREATOR));
                break;
            default:
                return false;
        }
        // Marking the reply as free of exceptions lets the caller's readException return normally.
        parcel2.writeNoException();
        return true;
    }
}
