/*
 * Records a caught or uncaught throwable as an Event of type HANDLED_EXCEPTION or
 * UNHANDLED_EXCEPTION. It stores the throwable's class name as a property and its printed stack
 * trace as data.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionEvent extends Event
{
    public static final String KEY_EXCEPTION_CLASS = "fs_exceptionClass";

    public static final String KEY_EXCEPTION_TRACE = "fs_exceptionTrace";

    /**
     * An argument typed as Exception selects this overload at compile time. Both constructors end
     * in the same recording.
     */
    public ExceptionEvent(Exception exception, boolean handled)
    {
        super(handled ? EventType.HANDLED_EXCEPTION : EventType.UNHANDLED_EXCEPTION);
        recordException(exception);
    }

    public ExceptionEvent(Throwable throwable, boolean handled)
    {
        super(handled ? EventType.HANDLED_EXCEPTION : EventType.UNHANDLED_EXCEPTION);
        recordException(throwable);
    }

    /**
     * Generic over any object. The instanceof checks send Exception and other Throwable values to
     * printStackTrace, and any other type leaves the trace empty.
     */
    private <T extends Object> void recordException(T exceptionContainer)
    {
        // getName gives the binary name, so a nested class appears as Outer$Inner.
        addProperty(KEY_EXCEPTION_CLASS, exceptionContainer.getClass().getName());
        StringWriter exceptionStringWriter = new StringWriter();
        PrintWriter exceptionWriter = new PrintWriter(exceptionStringWriter);
        if (exceptionContainer instanceof Exception)
        {
            ((Exception) exceptionContainer).printStackTrace(exceptionWriter);
        }
        else if (exceptionContainer instanceof Throwable)
        {
            ((Throwable) exceptionContainer).printStackTrace(exceptionWriter);
        }
        // printStackTrace includes causes and suppressed throwables, so this data entry can be
        // long.
        addData(KEY_EXCEPTION_TRACE, exceptionStringWriter.toString());
    }
}
