/*
 * Wraps internal measures as MeasureConfiguration views for invite listeners. Every wrapper is
 * built once, in the constructor: the eligible ones as a list in input order, the chosen one on
 * its own.
 */
package com.calbeno.xm.sdk.common.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * What invite listeners receive: the measures whose criteria were met, and the one chosen for the
 * invite.
 */
public class EligibleMeasureConfigurations {
    private final List<MeasureConfiguration> eligibleMeasureConfigurations = new ArrayList<MeasureConfiguration>();
    private final MeasureConfiguration chosenEligibleMeasureConfiguration;

    /**
     * A null chosen measure gives a null chosen configuration.
     */
    public EligibleMeasureConfigurations(List<MeasureConfigurationInternal> eligibleMeasures,
                                         MeasureConfigurationInternal chosenMeasure) {
        // Keeps input order; eligibleMeasures must not be null, because the loop reads it
        // directly.
        for (MeasureConfigurationInternal measure : eligibleMeasures) {
            eligibleMeasureConfigurations.add(new MeasureConfiguration(measure));
        }
        // The chosen measure gets its own wrapper, so it is never the same object as a list entry;
        // compare by survey id, not by identity.
        chosenEligibleMeasureConfiguration = chosenMeasure != null ? new MeasureConfiguration(chosenMeasure) : null;
    }

    public List<MeasureConfiguration> getEligibleMeasureConfigurations() {
        return eligibleMeasureConfigurations;
    }

    public MeasureConfiguration getChosenEligibleMeasureConfiguration() {
        return chosenEligibleMeasureConfiguration;
    }
}
