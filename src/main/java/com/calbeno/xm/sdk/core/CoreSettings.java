/*
 * Holds only static constants; the private constructor keeps the class from being instantiated.
 */
package com.calbeno.xm.sdk.core;

import com.calbeno.xm.sdk.common.environment.Environment;

/**
 * Settings the SDK is built with.
 */
public final class CoreSettings {
    /**
     * The environment the SDK starts in; a launch argument can select another.
     */
    public static final Environment.EnvTypes ENV_TYPE = Environment.EnvTypes.PROD;

    private CoreSettings() {
    }
}
