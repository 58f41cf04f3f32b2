/*
 * Serves as the single process-wide handler for uncaught exceptions. It writes the stack trace to
 * the log, records an unhandled-exception event and notifies each registered listener. It then
 * passes the throwable to the handler that was the default when the singleton was first built. It
 * does not install itself; the handler it passes to is whatever was the default at the moment
 * getInstance first ran.
 */
package com.calbeno.xm.sdk.common.exception;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.ExceptionEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * The default captured at construction. When it is null, the chain ends after the listeners.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private List<IUncaughtExceptionListener> listeners;

    private UncaughtExceptionHandler()
    {
        listeners = new ArrayList<>();
        // Read once, so a default installed after the first getInstance call is never called from
        // here.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Volatile so that a thread seeing a non-null instance in the unlocked check also sees its
     * fully built fields.
     */
    private static volatile UncaughtExceptionHandler instance;

    private static final Object instanceLock = new Object();

    public static UncaughtExceptionHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (instanceLock)
            {
                // This second check, under the lock, stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null)
                {
                    instance = new UncaughtExceptionHandler();
                }
            }
        }
        return instance;
    }

    public void registerListener(IUncaughtExceptionListener listener)
    {
        // Listeners run in registration order. One registered twice is called twice.
        listeners.add(listener);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // Prints the full trace into a string so it is logged as a single message.
        e.printStackTrace(pw);
        Logging.alwaysLog(Logging.LogLevel.INFO, LogTags.CAPTURE, String.format("Uncaught:\n%s", sw.toString()));

        // The handled flag is false, so the event type is UNHANDLED_EXCEPTION.
        EventLogger.logEvent(new ExceptionEvent(e, false));

        for (IUncaughtExceptionListener listener : listeners)
        {
            listener.onApplicationCrash(t, e);
        }

        if (defaultHandler != null)
        {
            // Runs after logging and listeners, so the platform's own handling comes last.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
