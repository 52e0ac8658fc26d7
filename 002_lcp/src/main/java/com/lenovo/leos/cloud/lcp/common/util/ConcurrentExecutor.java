package com.lenovo.leos.cloud.lcp.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on the SDK's shared pool of threads. */
public final class ConcurrentExecutor {
    /**
     * A cached pool creates threads as needed and reuses idle ones, with no upper bound.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private ConcurrentExecutor() {
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
