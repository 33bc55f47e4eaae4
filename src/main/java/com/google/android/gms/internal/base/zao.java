/*
 * Holds the public constant 2 and a private array of 1 and 2.
 */
package com.google.android.gms.internal.base;

public final class zao {
    private static final int[] OooO0O0 = new int[]{1, 2};
    public static final int OooO00o = 2;
}
