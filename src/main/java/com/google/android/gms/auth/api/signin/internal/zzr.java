/*
 * Callbacks that a sign-in call reports to: one with an account and a status, two with a status
 * only; zzu delivers them from codes 101 to 103.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface zzr extends IInterface {
    void OoooOOO(Status status);

    void oo0o0Oo(GoogleSignInAccount googleSignInAccount, Status status);

    void OooOo0O(Status status);
}
