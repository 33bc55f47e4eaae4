/*
 * Sends sign-in service calls over a binder under the ISignInService descriptor. Each method
 * starts a request with OooO0O0, writes the callbacks and then the options, and sends it with
 * OooO0Oo under its own code. The reply that OooO0Oo returns is not used.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.internal.auth_api.zzd;
import com.google.android.gms.internal.auth_api.zzf;

public final class zzw extends zzd implements zzt {
    zzw(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    @Override
    public final void Oooo000(zzr callbacks, GoogleSignInOptions googleSignInOptions) {
        Parcel parcel = OooO0O0();
        zzf.OooO0O0(parcel, callbacks);
        zzf.OooO0OO(parcel, googleSignInOptions);
        // Code 103 here; Ooooooo sends 102 and o000000o sends 101.
        OooO0Oo(103, parcel);
    }

    @Override
    public final void Ooooooo(zzr callbacks, GoogleSignInOptions googleSignInOptions) {
        Parcel parcel = OooO0O0();
        zzf.OooO0O0(parcel, callbacks);
        zzf.OooO0OO(parcel, googleSignInOptions);
        OooO0Oo(102, parcel);
    }

    @Override
    public final void o000000o(zzr callbacks, GoogleSignInOptions googleSignInOptions) {
        Parcel parcel = OooO0O0();
        zzf.OooO0O0(parcel, callbacks);
        zzf.OooO0OO(parcel, googleSignInOptions);
        OooO0Oo(101, parcel);
    }
}
