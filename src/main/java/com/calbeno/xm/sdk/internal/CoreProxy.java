/*
 * Holds no state and only forwards the chosen environment type to the Environment singleton.
 */
package com.calbeno.xm.sdk.internal;

import com.calbeno.xm.sdk.common.environment.Environment;

/**
 * Core's settings that are not part of its public API, for the SDK's own tools (launch arguments).
 */
public final class CoreProxy {
    private CoreProxy() {
    }

    public static void setEnvironment(Environment.EnvTypes envType) {
        Environment.instance().setEnvironment(envType);
    }
}
