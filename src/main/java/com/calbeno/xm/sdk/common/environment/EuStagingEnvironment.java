/*
 * Constant environment whose constructor loads the inherited items from the settings file; the
 * getters only return fixed values.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The EU_STAGING environment (region EU); its items come from the endpoint settings under "eu-staging".
 */
class EuStagingEnvironment extends AbstractBaseEnvironment {
    EuStagingEnvironment() {
        EndpointSettings.fill(items, "eu-staging");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.EU_STAGING;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill, hyphen included.
        return "eu-staging";
    }

    @Override
    public String getRegion() {
        return "EU";
    }
}
