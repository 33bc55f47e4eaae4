/*
 * Holds the shared zal, a zap by default; the field is volatile, so every thread reads the latest
 * value.
 */
package com.google.android.gms.internal.base;

public final class zan {
    private static final zal OooO00o = new zap();
    private static volatile zal OooO0O0 = OooO00o;

    public static zal OooO00o() {
        return OooO0O0;
    }
}
