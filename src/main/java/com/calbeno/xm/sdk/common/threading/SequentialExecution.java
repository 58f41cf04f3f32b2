/*
 * The single executor is created when the class loads, and every caller gets the same instance, so
 * work from all callers queues behind each other.
 */
package com.calbeno.xm.sdk.common.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The process-wide executor of SequentialAsyncTask: one background thread, so tasks run one at a
 * time in the order they were executed.
 */
public final class SequentialExecution {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SequentialExecution");
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private SequentialExecution() {
    }

    public static Executor getGlobalSequentialExecutor() {
        return EXECUTOR;
    }
}
