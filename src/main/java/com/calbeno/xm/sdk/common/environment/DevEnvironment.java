/*
 * Constant environment: its constructor fills the inherited items from the settings file, and
 * every getter returns a fixed value.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The DEV environment (region US); its items come from the endpoint settings under "dev".
 */
class DevEnvironment extends AbstractBaseEnvironment {
    DevEnvironment() {
        EndpointSettings.fill(items, "dev");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.DEV;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "dev";
    }

    @Override
    public String getRegion() {
        return "US";
    }
}
