/*
 * Builds an ingestion Event of a given type from one measure's identifiers. The survey id is
 * always copied, and each other id or the mode is copied only when the measure has one.
 */
package com.calbeno.xm.sdk.predictive.tracker.network;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;

/**
 * An event about one measure: it carries the measure's survey id, its campaign, group and project
 * ids, and its presentation mode.
 */
public class SurveyEvent extends Event {

    public SurveyEvent(final EventType eventType, final MeasureConfigurationInternal measureConfiguration) {
        super(eventType);
        // A null measure gives an event that carries only its type.
        if (measureConfiguration != null) {
            addProperty(KEY_SURVEY_ID, measureConfiguration.getLocalizedOrDefaultSurveyId());
            // Each optional id is added only when it is set, so a missing id is left out of the
            // event rather than stored as null.
            if (measureConfiguration.getCampaignId() != null) {
                addProperty(KEY_CAMPAIGN_ID, measureConfiguration.getCampaignId());
            }
            if (measureConfiguration.getGroupId() != null) {
                addProperty(KEY_GROUP_ID, measureConfiguration.getGroupId());
            }
            if (measureConfiguration.getProjectId() != null) {
                addProperty(KEY_PROJECT_ID, measureConfiguration.getProjectId());
            }
            if (measureConfiguration.getPresentationMode() != null) {
                // The mode is stored as its toString text, not as the enum value.
                addProperty(KEY_MODE, measureConfiguration.getPresentationMode().toString());
            }
        }
    }
}
