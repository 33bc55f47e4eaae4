/*
 * Binder base for a service interface. It registers itself under a descriptor so that callers in
 * the same process get this object back, and sends incoming transactions to o000Ooo, which returns
 * false unless a subclass overrides it.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa extends Binder implements IInterface {
    protected zaa(String str) {
        attachInterface(this, str);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected boolean o000Ooo(int i, Parcel parcel, Parcel parcel2, int i2) {
        return false;
    }

    // Codes above the user range go to Binder first; user codes must carry this interface's token.
    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i > 16777215) {
            // A system code that Binder does not handle still falls through to o000Ooo.
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the caller's interface token does not
            // match this descriptor.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return o000Ooo(i, parcel, parcel2, i2);
    }
}
