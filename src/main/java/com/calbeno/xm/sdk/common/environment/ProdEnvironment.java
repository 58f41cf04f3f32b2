/*
 * Constant environment: its constructor fills the inherited items from the settings file, and
 * every getter returns a fixed value.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The PROD environment (region US); its items come from the endpoint settings under "prod".
 */
class ProdEnvironment extends AbstractBaseEnvironment {
    ProdEnvironment() {
        EndpointSettings.fill(items, "prod");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.PROD;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "prod";
    }

    @Override
    public String getRegion() {
        return "US";
    }
}
