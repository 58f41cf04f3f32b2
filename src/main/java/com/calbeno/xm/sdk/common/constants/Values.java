package com.calbeno.xm.sdk.common.constants;

/**
 * Constants shared by the configuration and the values providers.
 */
public class Values {
    /** Seconds a thank-you screen stays before it closes itself; a negative delay keeps it open. */
    public static final int DEFAULT_AUTOCLOSE_DELAY_SECONDS = 3;
}
