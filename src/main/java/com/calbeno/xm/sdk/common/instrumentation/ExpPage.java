/*
 * Declares the single naming hook that instrumentation reads from a screen.
 */
package com.calbeno.xm.sdk.common.instrumentation;

/**
 * A screen of the SDK's own UI that can name itself for instrumentation; null means unnamed.
 */
public interface ExpPage {
    String expPageName();
}
