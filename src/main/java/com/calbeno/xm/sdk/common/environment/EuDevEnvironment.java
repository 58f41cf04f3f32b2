/*
 * Constant environment whose constructor loads the inherited items from the settings file; the
 * getters only return fixed values.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The EU_DEV environment (region EU); its items come from the endpoint settings under "eu-dev".
 */
class EuDevEnvironment extends AbstractBaseEnvironment {
    EuDevEnvironment() {
        EndpointSettings.fill(items, "eu-dev");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.EU_DEV;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "eu-dev";
    }

    @Override
    public String getRegion() {
        return "EU";
    }
}
