/*
 * Client side of a binder interface. OooO0O0 starts a request that carries the interface token,
 * and the other methods send it and either wait for a reply or return at once. Every send recycles
 * the request parcel, so callers must not reuse it afterward.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab implements IInterface {
    private final IBinder OooO00o;
    private final String OooO0O0;

    protected zab(IBinder iBinder, String str) {
        this.OooO00o = iBinder;
        this.OooO0O0 = str;
    }

    @Override
    public IBinder asBinder() {
        return this.OooO00o;
    }

    protected final Parcel OooO0O0() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.OooO0O0);
        return obtain;
    }

    /**
     * A synchronous call in which readException rethrows any exception the service sent back. The
     * reply comes back unrecycled, so the caller owns it and must recycle it; on a
     * RuntimeException it is recycled here before being rethrown.
     */
    protected final Parcel OooO0Oo(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.OooO00o.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Works like OooO0Oo but discards the reply, recycling both parcels whatever the outcome.
     */
    protected final void OooO0o0(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.OooO00o.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    // One-way transaction without a reply.
    protected final void OooO0oo(int i, Parcel parcel) throws RemoteException {
        try {
            // Flag 1 makes the call one-way.
            this.OooO00o.transact(i, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }
}
