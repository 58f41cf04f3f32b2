/*
 * Extends the inherited request body rather than building its own: whatever the parent puts in is
 * kept, and the three ids are added beside it.
 */
package com.calbeno.xm.sdk.surveymanagement.services;

import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.service.ExitSurveyServiceClient;
import com.google.gson.JsonObject;

/**
 * The contact service client of Survey Management. A Survey Management contact survey is known to
 * the service by its group, project and campaign ids (SMConfigurationValidator requires them), so
 * they go into the request beside the contact details.
 */
public class SurveyExitServiceClient extends ExitSurveyServiceClient {

    @Override
    protected JsonObject buildRequestBody(String contact, ContactType type, String countryCode,
                                          TrackingContext trackingContext, MeasureConfigurationInternal measure) {
        JsonObject body = super.buildRequestBody(contact, type, countryCode, trackingContext, measure);
        // With a null measure the parent's body is sent unchanged; Gson's addProperty stores a
        // null id as JSON null.
        if (measure != null) {
            body.addProperty("groupId", measure.getGroupId());
            body.addProperty("projectId", measure.getProjectId());
            body.addProperty("campaignId", measure.getCampaignId());
        }
        return body;
    }
}
