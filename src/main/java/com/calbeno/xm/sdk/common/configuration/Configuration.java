/*
 * Holds one parsed configuration. Gson fills the annotated fields; it skips the transient fields,
 * which fromJson sets afterwards. fromJson keeps the raw text, parses the surveyManagement section
 * again with a Gson that creates its measures as SMSurveyConfigurationInternal, and picks where
 * country codes come from. getMeasureConfigs falls back to the Survey Management surveys when no
 * measures were given. Contact details and the preferred type can change after parsing, and CPPs
 * are read from storage on each call rather than from the JSON.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.surveymanagement.configuration.SMSurveyConfigurationInternal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration built from the configuration JSON with Gson (fromJson). Sections the JSON
 * leaves out keep their defaults: no measures, a default invite and survey.
 */
public class Configuration extends IConfiguration {

    /**
     * Gson matches enum values by constant name; a name that NotificationType lacks leaves this
     * null instead of failing the parse.
     */
    @SerializedName("notificationType")
    private NotificationType notificationType;
    @SerializedName("appName")
    private String appName;
    @SerializedName("customerId")
    private String customerId;
    @SerializedName("datacenter")
    private String datacenter;
    @SerializedName("supportLandscape")
    private boolean supportLandscape = false;
    @SerializedName("emailOnlyContactNotification")
    private boolean emailOnlyContactNotification = false;
    /**
     * Gson builds Configuration through its no-argument constructor, so these initializers run,
     * and a section absent from the JSON keeps its default. An explicit JSON null replaces the
     * default with null.
     */
    @SerializedName("measures")
    private List<MeasureConfigurationInternal> measures = new ArrayList<MeasureConfigurationInternal>();
    @SerializedName("invite")
    private Invite invite = new Invite();
    @SerializedName("survey")
    private Survey survey = new Survey();
    @SerializedName("contactDetails")
    private Map<ContactType, String> contactDetails = new HashMap<ContactType, String>();
    /**
     * This can still become null from the JSON; getPreferredContactType then answers PhoneNumber.
     */
    @SerializedName("preferredContactType")
    private ContactType preferredContactType = ContactType.PhoneNumber;
    /**
     * Test name to the percentage of devices that get it; the percentages add up to 100.
     */
    @SerializedName("abTests")
    private Map<String, Integer> abTests = new HashMap<String, Integer>();
    /**
     * Test name to the values and overrides that test applies.
     */
    @SerializedName("configMaps")
    private Map<String, ConfigMaps> configMaps = new HashMap<String, ConfigMaps>();

    /**
     * Parsed on its own in fromJson, so that its surveys are Survey Management surveys.
     */
    private transient SurveyManagementConfiguration surveyManagement;
    /**
     * Every successful fromJson run replaces this, so the default only serves instances not built
     * through fromJson.
     */
    private transient ICountryCodesConfiguration countryCodesConfiguration = new DefaultCountryCodesConfiguration();
    private transient String rawJSON;

    /**
     * Built once and shared, since a Gson is thread-safe after it is built. The InstanceCreator
     * makes every MeasureConfigurationInternal in the section an SMSurveyConfigurationInternal
     * instance.
     */
    private static final Gson SURVEY_MANAGEMENT_GSON = new GsonBuilder()
            .registerTypeAdapter(MeasureConfigurationInternal.class, new InstanceCreator<MeasureConfigurationInternal>() {
                @Override
                public MeasureConfigurationInternal createInstance(Type type) {
                    return new SMSurveyConfigurationInternal();
                }
            })
            .create();

    /**
     * Builds the configuration from its JSON. Returns null, with the reason logged, when the text
     * is not a JSON object or does not fit the configuration's fields. Country codes come from the
     * Survey Management section when there is one, otherwise from "phoneCodes" and
     * "defaultPhoneCode" at the top level.
     */
    public static Configuration fromJson(String json) {
        if (json == null) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Configuration JSON is null.");
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Configuration JSON is not an object.");
                return null;
            }
            // Gson skips transient fields, so this pass ignores the surveyManagement section,
            // which is handled below.
            Configuration configuration = new Gson().fromJson(root, Configuration.class);
            configuration.rawJSON = json;
            JsonElement surveyManagement = root.getAsJsonObject().get("surveyManagement");
            if (surveyManagement != null && surveyManagement.isJsonObject()) {
                configuration.surveyManagement = SURVEY_MANAGEMENT_GSON.fromJson(surveyManagement, SurveyManagementConfiguration.class);
                // The parsed Survey Management section serves as the country-code source itself.
                configuration.countryCodesConfiguration = configuration.surveyManagement;
            } else {
                // A surveyManagement value that is not an object, such as an array, also comes
                // here and is ignored as a section.
                configuration.countryCodesConfiguration = new DefaultCountryCodesConfiguration(root);
            }
            return configuration;
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Unable to parse the configuration JSON: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getRawJSON() {
        return rawJSON;
    }

    @Override
    public List<MeasureConfigurationInternal> getMeasureConfigs() {
        // For example, with measures [] and a surveyManagement section holding two surveys, those
        // two are returned. With one measure, that measure is returned and the surveys are
        // ignored.
        if ((measures == null || measures.isEmpty()) && surveyManagement != null) {
            return surveyManagement.getSurveys();
        }
        return measures;
    }

    @Override
    public List<MeasureConfigurationInternal> getSurveyManagementSurveys() {
        // Without a section, a new empty list is returned, never null.
        return surveyManagement != null ? surveyManagement.getSurveys() : new ArrayList<MeasureConfigurationInternal>();
    }

    @Override
    public Invite getInvite() {
        return invite;
    }

    @Override
    public Survey getSurvey() {
        return survey;
    }

    @Override
    public ICountryCodesConfiguration getCountryCodesConfiguration() {
        return countryCodesConfiguration;
    }

    @Override
    public NotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public boolean getSupportLandscape() {
        return supportLandscape;
    }

    @Override
    public String getDatacenter() {
        return datacenter;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public boolean isEmailOnlyContactNotification() {
        return emailOnlyContactNotification;
    }

    /**
     * The CPPs set through Core, kept by PersistedCpps; empty while Core has no application.
     */
    @Override
    public Map<String, String> getCpps() {
        Application application = CoreContext.getInstance().getApplication();
        // Loaded from storage on every call, so CPPs set after parsing are included.
        return application != null ? PersistedCpps.load(application).getPersistedCPPs() : new HashMap<String, String>();
    }

    @Override
    public String getContactDetails(ContactType contactType) {
        // Null for a type that was never set.
        return contactDetails.get(contactType);
    }

    /**
     * Null details remove the entry; a null type is ignored.
     */
    @Override
    public void setContactDetails(ContactType contactType, String contactDetails) {
        if (contactType == null) {
            return;
        }
        if (contactDetails == null) {
            this.contactDetails.remove(contactType);
        } else {
            this.contactDetails.put(contactType, contactDetails);
        }
    }

    @Override
    public Map<ContactType, String> getAllContactDetails() {
        // A copy, so callers cannot change the stored details through it.
        return new HashMap<ContactType, String>(contactDetails);
    }

    /**
     * PhoneNumber unless another type was chosen.
     */
    @Override
    public ContactType getPreferredContactType() {
        return preferredContactType != null ? preferredContactType : ContactType.PhoneNumber;
    }

    @Override
    public void setPreferredContactType(ContactType contactType) {
        // Null is stored as given; the getter maps it to PhoneNumber.
        this.preferredContactType = contactType;
    }

    /**
     * The values and overrides of the A/B test this device belongs to (ABTestManager keeps the
     * device's draw), or null when the configuration has no A/B tests or their percentages do not
     * add up to 100.
     */
    public ConfigMaps getABTestConfigMaps(Context context) {
        // An empty map returns before any ABTestManager is created.
        if (abTests.isEmpty()) {
            return null;
        }
        ABTestManager manager = new ABTestManager();
        for (Map.Entry<String, Integer> test : abTests.entrySet()) {
            manager.addTest(test.getKey(), test.getValue());
        }
        // HashMap.get answers null when no test is selected or the selected name has no configMaps
        // entry.
        return configMaps.get(manager.getSelectedTestName(context));
    }
}
