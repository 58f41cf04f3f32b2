/*
 * Runs a subclass's doInBackground once on a background thread, by wrapping it in a Worker and a
 * FutureTask that is handed to the executor from
 * SequentialExecution.getGlobalSequentialExecutor(). The volatile status moves from PENDING to
 * RUNNING in execute and to FINISHED when the FutureTask completes, whether it ran, failed or was
 * cancelled. A RuntimeException from doInBackground is rethrown on the main thread instead of
 * being kept in the future.
 */
package com.calbeno.xm.sdk.common.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SequentialAsyncTask<Param> {

    private static final BlockingQueue<Runnable> WORK_QUEUE;
    private static final ThreadFactory THREAD_FACTORY;
    /**
     * params is filled by execute just before the future is submitted, so call reads the arguments
     * of that one execute.
     */
    private abstract static class Worker<Params> implements Callable {
        Params[] params;
    }
    public enum Status {
        PENDING, RUNNING, FINISHED,
    }

    static{
        WORK_QUEUE = new LinkedBlockingQueue<Runnable>();
        THREAD_FACTORY = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 upward across all tasks, e.g. "SequentialAsyncTask
                // #1", then "#2".
                return new Thread(r, "SequentialAsyncTask #" + threadNumber.getAndIncrement());
            }
        };
    }

    /**
     * Written by the caller of execute and by done() on the worker thread, hence volatile.
     */
    private volatile Status status = Status.PENDING;
    private Worker<Param> worker = new Worker<Param>() {
        // Always returns null, so the future's result carries nothing; only status and side
        // effects matter.
        public Void call() throws Exception {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                doInBackground(params);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are rethrown on the main thread. Errors and checked
                // exceptions stay inside the FutureTask.
                // Rethrow on the main thread so the failure is not swallowed by the executor
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        throw e;
                    }
                });
            }
            return null;
        }
    };

    private FutureTask future = new FutureTask(worker) {
        @Override
        protected void done() {
            status = Status.FINISHED;
        }
    };

    protected abstract void doInBackground(Param... params);

    /**
     * Returns false if the task has already completed or been cancelled. After a cancel, execute
     * finds FINISHED and throws the "already been executed" error.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling before the task starts keeps doInBackground from running. The status then
        // becomes FINISHED.
        return future.cancel(mayInterruptIfRunning);
    }
    /**
     * A task can run only once: a second call, or a call after cancel, throws
     * IllegalArgumentException with a message chosen by the current status.
     */
    public final void execute(Param... params) {
        if (status == Status.PENDING) {
            status = Status.RUNNING;
            worker.params = params;
            SequentialExecution.getGlobalSequentialExecutor().execute(future);
            return;
        }
        String format;
        switch (status) {
            case FINISHED:
                format = "Cannot execute task: the task is has already been executed";
                break;
            case RUNNING:
                format = "Cannot execute task: the task is already running";
                break;
            default:
                format = "Cannot execute task: " + status;
                break;
        }
        throw new IllegalArgumentException(format);
    }
    public final Status getStatus() {
        return status;
    }
}
