/*
 * Sign-in service calls, each taking the callbacks to report through and the options to use; zzw
 * sends them as codes 101 to 103.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface zzt extends IInterface {
    void Oooo000(zzr callbacks, GoogleSignInOptions googleSignInOptions);

    void o000000o(zzr callbacks, GoogleSignInOptions googleSignInOptions);

    void Ooooooo(zzr callbacks, GoogleSignInOptions googleSignInOptions);
}
