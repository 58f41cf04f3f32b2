/*
 * Constant environment: its constructor fills the inherited items from the settings file, and
 * every getter returns a fixed value.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The STAGING environment (region US); its items come from the endpoint settings under "staging".
 */
class StagingEnvironment extends AbstractBaseEnvironment {
    StagingEnvironment() {
        EndpointSettings.fill(items, "staging");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.STAGING;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "staging";
    }

    @Override
    public String getRegion() {
        return "US";
    }
}
