/*
 * Constant environment whose constructor loads the inherited items from the settings file; the
 * getters only return fixed values.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The EU_PROD environment (region EU); its items come from the endpoint settings under "eu-prod".
 */
class EuProdEnvironment extends AbstractBaseEnvironment {
    EuProdEnvironment() {
        EndpointSettings.fill(items, "eu-prod");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.EU_PROD;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "eu-prod";
    }

    @Override
    public String getRegion() {
        return "EU";
    }
}
