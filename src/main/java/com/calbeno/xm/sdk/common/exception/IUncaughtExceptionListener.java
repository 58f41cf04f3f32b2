/*
 * Single callback that receives the failing thread and the throwable it left uncaught.
 */
package com.calbeno.xm.sdk.common.exception;

/**
 * Told by UncaughtExceptionHandler of an uncaught throwable, before the previous default handler
 * gets it.
 */
public interface IUncaughtExceptionListener {
    void onApplicationCrash(Thread thread, Throwable throwable);
}
