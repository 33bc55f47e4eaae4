/*
 * Builds an ExecutorService from a thread count, a ThreadFactory and one further int.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface zal {
    ExecutorService OooO00o(int i, ThreadFactory threadFactory, int i2);
}
