/*
 * Stand-in for the app's shared thread pools.
 */
package com.bytedance.common.utility.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TTExecutors {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool();
    private static final ExecutorService NORMAL_POOL = Executors.newFixedThreadPool(2);

    public static ExecutorService getIOThreadPool() {
        return IO_POOL;
    }

    public static ExecutorService getNormalExecutor() {
        return NORMAL_POOL;
    }
}
