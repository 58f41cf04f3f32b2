package com.calbeno.xm.sdk.common.utils;

/**
 * Switches for inspecting the SDK while developing it. All are off in a shipped SDK.
 */
public class DebugFlags {
    /**
     * When true, the values providers show each string's key instead of its text.
     */
    public static boolean showStringKeys = false;
}
