/*
 * Rebuilds a SignInConfiguration from a SafeParcel by walking its fields one header at a time
 * until the recorded end position.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzx implements Parcelable.Creator {
    // Field 2 holds the string, field 5 the sign-in options; others are skipped.
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position where this object's data stops, and the loop reads field
        // headers until it gets there.
        int end = SafeParcelReader.Oooo00O(parcel);
        String str = null;
        GoogleSignInOptions googleSignInOptions = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.OooOoO0(parcel);
            int fieldId = SafeParcelReader.OooOo0(header);
            // A field missing from the parcel leaves str or the options null. If a field id
            // repeats, the last value read wins.
            if (fieldId != 2) {
                if (fieldId != 5) {
                    SafeParcelReader.Oooo000(parcel, header);
                } else {
                    googleSignInOptions = (GoogleSignInOptions) SafeParcelReader.OooOOO(parcel, header, GoogleSignInOptions.CREATOR);
                }
            } else {
                str = SafeParcelReader.OooOOOO(parcel, header);
            }
        }
        SafeParcelReader.OooOo00(parcel, end);
        return new SignInConfiguration(str, googleSignInOptions);
    }

    @Override
    public final Object[] newArray(int i) {
        // Sized for Parcelable array creation, and its elements start out null.
        return new SignInConfiguration[i];
    }
}
