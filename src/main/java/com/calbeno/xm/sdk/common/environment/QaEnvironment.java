/*
 * Constant environment: its constructor fills the inherited items from the settings file, and
 * every getter returns a fixed value.
 */
package com.calbeno.xm.sdk.common.environment;

/**
 * The QA environment (region US); its items come from the endpoint settings under "qa".
 */
class QaEnvironment extends AbstractBaseEnvironment {
    QaEnvironment() {
        EndpointSettings.fill(items, "qa");
    }

    @Override
    public Environment.EnvTypes getEnvType() {
        return Environment.EnvTypes.QA;
    }

    @Override
    public String getPrefix() {
        // Matches the settings key passed to fill.
        return "qa";
    }

    @Override
    public String getRegion() {
        return "US";
    }
}
