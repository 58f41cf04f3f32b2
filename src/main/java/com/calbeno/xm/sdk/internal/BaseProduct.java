/*
 * Keeps process-wide static state for every Product. Submitted runnables are queued until
 * onCoreStarted sets isCoreStarted and drains the queue; after that they run at once on the
 * caller's thread. config and isCoreStarted are volatile, so readers on any thread see the latest
 * start. stopProduct only logs, naming the concrete subclass.
 */
package com.calbeno.xm.sdk.internal;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.product.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by all products: the configuration of the current start, whether Core has started,
 * and the calls made before it had, which run in order once it has.
 */
public abstract class BaseProduct implements Product {
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK; holds the runnables in the order they were submitted.
     */
    private static final List<Runnable> pendingRunnables = new ArrayList<>();

    /**
     * The configuration of the current start; Core sets it before it prepares or updates the
     * products. Null before the first start.
     */
    protected static volatile IConfiguration config;

    /**
     * True once a start has prepared the products.
     */
    protected static volatile boolean isCoreStarted;

    /**
     * Runs the runnable on the calling thread when Core has started; otherwise keeps it until the
     * start.
     */
    public static void submitRunnableOrAddToQueueIfSdkNotStarted(Runnable runnable) {
        // The flag is checked and the runnable queued under the same lock onCoreStarted uses, so a
        // runnable is never queued after the queue has been drained.
        synchronized (LOCK) {
            if (!isCoreStarted) {
                pendingRunnables.add(runnable);
                return;
            }
        }
        // Runs outside the lock, so a long runnable does not block other submitters.
        runnable.run();
    }

    public static boolean isCoreStarted() {
        return isCoreStarted;
    }

    public static void setConfig(IConfiguration configuration) {
        config = configuration;
    }

    /**
     * Marks Core started and runs, in order, the calls queued before.
     */
    public static void onCoreStarted() {
        List<Runnable> queued;
        synchronized (LOCK) {
            isCoreStarted = true;
            // The queue is copied and cleared inside the lock and run outside it; a second call
            // finds it empty and runs nothing.
            queued = new ArrayList<>(pendingRunnables);
            pendingRunnables.clear();
        }
        for (Runnable runnable : queued) {
            runnable.run();
        }
    }

    @Override
    public void stopProduct() {
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "Stopping " + getClass().getSimpleName());
    }
}
