/*
 * Gives the rest of the SDK one typed view of the parsed configuration: getters for measures,
 * invite, survey, region and app values, plus setter pairs for contact details and the preferred
 * contact type. Gson fills REConfiguration straight from the "rulesEngine" key, and every other
 * value comes through a subclass getter. Both measure lists hold MeasureConfigurationInternal,
 * which EligibleMeasureConfigurations and MeasureConfiguration wrap before listeners see them.
 */
package com.calbeno.xm.sdk.common.configuration;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.rulesEngine.configuration.RulesEngineConfiguration;

import java.util.List;
import java.util.Map;

/**
 * The SDK's configuration, read from the configuration JSON. Contact details and the preferred
 * contact type may change while the app runs. An abstract class rather than an interface so that
 * the story engine's section can be a field, which Kotlin reads as REConfiguration.
 */
public abstract class IConfiguration {

    /**
     * How an invite reaches the user: on screen during the session, as a notification once the app
     * goes to the background, a survey when the app is left, or a request for contact details.
     */
    public enum NotificationType {
        IN_SESSION,
        EXIT_INVITE,
        EXIT_SURVEY,
        CONTACT
    }

    /**
     * The "rulesEngine" section; null when the JSON has no story engine.
     */
    @SerializedName("rulesEngine")
    public RulesEngineConfiguration REConfiguration;

    /**
     * The JSON the configuration was built from.
     */
    public abstract String getRawJSON();

    /**
     * The Predictive measures, or the Survey Management surveys when there are no measures.
     */
    public abstract List<MeasureConfigurationInternal> getMeasureConfigs();

    /**
     * The Survey Management surveys, empty when there is no "surveyManagement" section.
     */
    public abstract List<MeasureConfigurationInternal> getSurveyManagementSurveys();

    /**
     * Invite.getBaseColorCode on the result falls back to a default colour when the configured one
     * is missing or invalid.
     */
    public abstract Invite getInvite();

    public abstract Survey getSurvey();

    /**
     * Supplies the default country and the dialling codes that a contact invite offers.
     */
    public abstract ICountryCodesConfiguration getCountryCodesConfiguration();

    /**
     * Picks among IN_SESSION, EXIT_INVITE, EXIT_SURVEY and CONTACT for the invite's path.
     */
    public abstract NotificationType getNotificationType();

    public abstract String getAppName();

    public abstract boolean getSupportLandscape();

    /**
     * "EU" moves the SDK to the EU environments.
     */
    public abstract String getDatacenter();

    public abstract String getCustomerId();

    public abstract boolean isEmailOnlyContactNotification();

    /**
     * The custom parameters set through Core, sent with surveys and contact requests.
     */
    public abstract Map<String, String> getCpps();

    /**
     * Keyed by ContactType, the same key type as the map from getAllContactDetails.
     */
    public abstract String getContactDetails(ContactType contactType);

    public abstract void setContactDetails(ContactType contactType, String contactDetails);

    public abstract Map<ContactType, String> getAllContactDetails();

    public abstract ContactType getPreferredContactType();

    public abstract void setPreferredContactType(ContactType contactType);
}
