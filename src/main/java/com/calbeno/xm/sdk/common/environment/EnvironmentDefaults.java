/*
 * Supplies the SDK version string and the default environment type, which the Environment
 * constructor passes to setEnvironment.
 */
package com.calbeno.xm.sdk.common.environment;

class EnvironmentDefaults {

    public static String getSdkVersion() {
        return "7.7.0";
    }

    public static Environment.EnvTypes getDefaultEnvType() {
        return com.calbeno.xm.sdk.core.CoreSettings.ENV_TYPE;
    }
}
