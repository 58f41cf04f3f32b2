package com.calbeno.xm.sdk.common.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide executor of SequentialAsyncTask: one background thread, so tasks run one at a
 * time in the order they were executed.
 */
public final class SequentialExecution {
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SequentialExecution #" + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

    private SequentialExecution() {
    }

    public static Executor getGlobalSequentialExecutor() {
        return EXECUTOR;
    }
}
