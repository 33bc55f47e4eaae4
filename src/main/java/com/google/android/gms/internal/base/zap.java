/*
 * Default zal, which builds fixed-size thread pools.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zap implements zal {
    zap() {
    }

    // Fixed-size pool whose idle core threads time out after 60 seconds.
    @Override
    public final ExecutorService OooO00o(int i, ThreadFactory threadFactory, int i2) {
        // Core and maximum sizes are both i, and the queue is unbounded, so extra tasks wait
        // rather than adding threads. An i below 1 makes the constructor throw
        // IllegalArgumentException.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The wrapper hides the ThreadPoolExecutor, so callers cannot cast it back and resize it.
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }
}
