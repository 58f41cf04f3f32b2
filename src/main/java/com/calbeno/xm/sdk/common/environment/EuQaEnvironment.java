/*
 * Constant environment whose constructor loads the inherited items from the settings file; the
 * getters only return fixed values.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The EU_QA environment (region EU); its items come from the endpoint settings under "eu-qa".
 */
class EuQaEnvironment extends AbstractBaseEnvironment {
    EuQaEnvironment() {
        EndpointSettings.fill(items, "eu-qa");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.EU_QA;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "eu-qa";
    }

    @Override
    public String getRegion() {
        return "EU";
    }
}
