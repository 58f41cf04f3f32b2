/*
 * Holds one survey's configuration as read by Gson, including locale-specific survey IDs,
 * presentation and style settings, a sampling rate, launch and page-view limits, event thresholds,
 * and nested combined criteria of the same type. Each limit defaults to DISABLED, which toString
 * treats as not set. The survey ID is resolved from the application's current locale; the
 * application comes from setContext or is fetched lazily from CoreContext. Eligibility is decided
 * by EligibilityChecker, and equality uses only four of the fields.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.app.Application;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.constants.Values;
import com.calbeno.xm.sdk.common.storyEngine.enums.PresentationModes;
import com.calbeno.xm.sdk.common.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MeasureConfigurationInternal implements Serializable {
    /**
     * Sentinel for a limit that is not configured; toString leaves out any limit equal to it.
     */
    public static final int DISABLED = Integer.MAX_VALUE;

    @SerializedName("localization")
    private Map<String, String> localizedSurveyIds = new HashMap<String, String>();
    @SerializedName("paginationType")
    private String paginationType = "";
    @SerializedName("surveyId")
    private String defaultSurveyId = "";
    @SerializedName("campaignId")
    protected String campaignId;
    @SerializedName("projectId")
    protected String projectId;
    @SerializedName("groupId")
    protected String groupId;
    @SerializedName("presentationMode")
    protected PresentationModes presentationMode = PresentationModes.FULLSCREEN;
    @SerializedName("autoCloseDelay")
    protected int autoCloseDelay = Values.DEFAULT_AUTOCLOSE_DELAY_SECONDS;
    @SerializedName("name")
    protected String name = "";
    @SerializedName("url")
    protected String url = "";
    @SerializedName("samplingRate")
    protected int samplingRate = 100;
    @SerializedName("launchCount")
    protected int maxLaunchCount = DISABLED;
    @SerializedName("daysSinceFirstLaunch")
    protected int maxDaysSinceFirstLaunch = DISABLED;
    @SerializedName("daysSinceLastLaunch")
    protected int maxDaysSinceLastLaunch = DISABLED;
    @SerializedName("pageViews")
    protected int maxPageViews = DISABLED;
    @SerializedName("significantEventThresholds")
    protected Map<String, Integer> significantEventThresholds = new HashMap<String, Integer>();
    @SerializedName("combinedCriteria")
    protected ArrayList<MeasureConfigurationInternal> combinedCriteria = new ArrayList<MeasureConfigurationInternal>();
    @SerializedName("surveyStyle")
    protected String surveyStyle = "";
    @SerializedName("surveyType")
    protected String surveyType = "";
    @SerializedName("notificationType")
    protected IConfiguration.NotificationType notificationType;

    /**
     * Transient, so Java serialization and Gson skip it; after deserialization it is empty until
     * setContext runs or getCurrentLocale fills it in.
     */
    private transient Application application;

    public MeasureConfigurationInternal() {
    }

    private CoreContext getContext() {
        // Prefers the CoreContext bound to this application and falls back to the shared instance.
        return application != null ? CoreContext.getInstance(application) : CoreContext.getInstance();
    }

    /**
     * As a side effect, stores the CoreContext's application in the field, so later calls skip the
     * lookup; returns null when no application is available.
     */
    private String getCurrentLocale() {
        if (application == null) {
            CoreContext context = CoreContext.getInstance();
            if (context != null) {
                application = context.getApplication();
            }
        }
        if (application == null) {
            return null;
        }
        // Locale.toString() gives a value such as "en_US", which the caller lowercases.
        return application.getResources().getConfiguration().locale.toString();
    }

    private String getPagination() {
        return paginationType;
    }

    protected MeasureConfigurationInternal(String defaultSurveyId) {
        this.defaultSurveyId = defaultSurveyId;
    }

    private boolean hasLocalizedSurveys() {
        return localizedSurveyIds != null && !localizedSurveyIds.isEmpty();
    }

    /**
     * Returns this so several thresholds can be added in a chain.
     */
    MeasureConfigurationInternal addSignificantEventThreshold(String event, int threshold) {
        this.significantEventThresholds.put(event, threshold);
        return this;
    }

    public int getAutoCloseDelay() {
        return autoCloseDelay;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public ArrayList<MeasureConfigurationInternal> getCombinedCriteria() {
        return combinedCriteria;
    }

    public Class<?> getContactInfoTextViewClass() {
        return null;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Example: the locale is "fr_CA" and the map holds only "surveyid_fr" -> "S2". The full key
     * "surveyid_fr_ca" is missing, the language key "surveyid_fr" matches, and "S2" is returned.
     * With no map entries or no locale, the default ID is used.
     */
    public String getLocalizedOrDefaultSurveyId() {
        if (!hasLocalizedSurveys()) {
            return defaultSurveyId;
        }
        String currentLocale = getCurrentLocale();
        if (currentLocale != null) {
            currentLocale = currentLocale.toLowerCase();
            // Try the full locale first (e.g. "en_us"), then only the language part
            String localeKey = "surveyid_" + currentLocale;
            if (localizedSurveyIds.containsKey(localeKey)) {
                return localizedSurveyIds.get(localeKey);
            }
            String[] termsInLocale = currentLocale.split("_");
            if (termsInLocale.length > 0) {
                localeKey = "surveyid_" + termsInLocale[0];
                if (localizedSurveyIds.containsKey(localeKey)) {
                    return localizedSurveyIds.get(localeKey);
                }
            }
        }
        return defaultSurveyId;
    }

    public int getMaxDaysSinceFirstLaunch() {
        return maxDaysSinceFirstLaunch;
    }

    public int getMaxDaysSinceLastLaunch() {
        return maxDaysSinceLastLaunch;
    }

    public int getMaxLaunchCount() {
        return maxLaunchCount;
    }

    public int getMaxPageViews() {
        return maxPageViews;
    }

    public String getName() {
        return name;
    }

    public Class<?> getNotificationWorkerClass() {
        return null;
    }

    public IConfiguration.NotificationType getNotificationType() {
        // A per-survey value overrides the notification type from the global configuration.
        return this.notificationType == null
                ? getContext().getConfiguration().getNotificationType() : this.notificationType;
    }

    public PaginationType getPaginationType() {
        return PaginationType.getPaginationTypeForString(getPagination());
    }

    /**
     * Returns a new empty map on every call.
     */
    public Map<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    public PresentationModes getPresentationMode() {
        return presentationMode;
    }

    public String getProjectId() {
        return projectId;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    /**
     * Events without a threshold give 0.
     */
    int getSignificantEventThreshold(String eventName) {
        if (this.significantEventThresholds.containsKey(eventName)) {
            return this.significantEventThresholds.get(eventName);
        }
        return 0;
    }

    public Map<String, Integer> getSignificantEventThresholds() {
        return significantEventThresholds;
    }

    public Class<?> getSurveyActivityClass() {
        return null;
    }

    public String getSurveyStyle() {
        return surveyStyle;
    }

    public SurveyStyle getSurveyStyleType() {
        return SurveyStyle.getStyleForString(getSurveyStyle());
    }

    public String getSurveyType() {
        return surveyType;
    }

    public SurveyType getSurveyTypeType() {
        return SurveyType.getTypeForString(getSurveyType());
    }

    public String getSurveyUrl() {
        return url;
    }

    public String getURLEncodedSID() {
        // URL-encodes the locale-resolved survey ID, not the default ID.
        return Util.encode(getLocalizedOrDefaultSurveyId());
    }

    /**
     * The LEGACY style gives an empty string, so no style value is encoded.
     */
    public String getURLEncodedSurveyStyle() {
        String result = getSurveyStyleType().toString();
        if (getSurveyStyleType() == SurveyStyle.LEGACY) {
            return "";
        }

        return Util.encode(result);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The checker takes lastLaunch as its last argument, after launchCount, so the order here
     * differs from this method's parameters.
     */
    public boolean isEligible(int sample,
                              Date firstLaunch,
                              Date lastLaunch,
                              Map<String, SignificantEvent> significantEvents,
                              int launchCount) {
        return new EligibilityChecker(this,
                sample,
                firstLaunch,
                significantEvents,
                launchCount,
                lastLaunch).check();
    }

    /**
     * Returns false when no context or global configuration is available.
     */
    public boolean isEmailOnly() {
        CoreContext context = getContext();
        if (context != null && context.getConfiguration() != null) {
            return context.getConfiguration().isEmailOnlyContactNotification();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only maxDaysSinceFirstLaunch, maxLaunchCount, significantEventThresholds and
        // defaultSurveyId, so configurations that differ in other fields count as equal.
        // defaultSurveyId must be non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeasureConfigurationInternal that = (MeasureConfigurationInternal) o;

        if (maxDaysSinceFirstLaunch != that.maxDaysSinceFirstLaunch) return false;
        if (maxLaunchCount != that.maxLaunchCount) return false;
        if (significantEventThresholds != null ? !significantEventThresholds.equals(that.significantEventThresholds) : that.significantEventThresholds != null)
            return false;
        if (!defaultSurveyId.equals(that.defaultSurveyId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals; keep the two methods in step.
        int result = maxLaunchCount;
        result = 31 * result + maxDaysSinceFirstLaunch;
        result = 31 * result + defaultSurveyId.hashCode();
        result = 31 * result + (significantEventThresholds != null ? significantEventThresholds.hashCode() : 0);
        return result;
    }

    public void setAutoCloseDelay(int autoCloseDelay) {
        this.autoCloseDelay = autoCloseDelay;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    void setCombinedCriteria(ArrayList<MeasureConfigurationInternal> criteria) {
        this.combinedCriteria = criteria;
    }

    public void setContext(Application application) {
        this.application = application;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    void setLocalizedSurveyIds(Map<String, String> localizedSurveyIds) {
        this.localizedSurveyIds = localizedSurveyIds;
    }

    void setMaxDaysSinceFirstLaunch(int daysCount) {
        maxDaysSinceFirstLaunch = daysCount;
    }

    void setMaxDaysSinceLastLaunch(int daysCount) {
        maxDaysSinceLastLaunch = daysCount;
    }

    void setMaxLaunchCount(int launchCount) {
        maxLaunchCount = launchCount;
    }

    void setMaxPageViews(int maxPageViews) {
        this.maxPageViews = maxPageViews;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationType(String notificationType) {
        if (notificationType != null) {
            // Null leaves the current value unchanged; a name that matches no NotificationType
            // constant makes valueOf throw IllegalArgumentException.
            this.notificationType = IConfiguration.NotificationType.valueOf(notificationType);
        }
    }

    public void setPagination(String paginationType) {
        this.paginationType = paginationType;
    }

    public void setPresentationMode(String mode) {
        // The match ignores case because the input is uppercased first; a null mode throws.
        this.presentationMode = PresentationModes.valueOf(mode.toUpperCase());
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    void setSignificantEventThresholds(Map<String, Integer> thresholds) {
        this.significantEventThresholds = thresholds;
    }

    void setSurveyId(String surveyId) {
        this.defaultSurveyId = surveyId;
    }

    void setSurveyStyle(String surveyStyle) {
        this.surveyStyle = surveyStyle;
    }

    void setSurveyType(String surveyType) {
        this.surveyType = surveyType;
    }

    /**
     * Stores the enum's string form, which getSurveyTypeType parses back.
     */
    public void setType(SurveyType type) { this.surveyType = type.toString(); }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The name is used as the label, and the encoded survey ID is used when the name is empty.
        String surveyId = this.getName();
        if (surveyId == null || surveyId.isEmpty()) {
            surveyId = this.getURLEncodedSID();
        }
        builder.append("Measure:" + "\n");
        builder.append("\u00A0\u00A0" + "surveyId: " + surveyId + ",\n");
        // Each limit line appears only when its value is not DISABLED.
        builder.append(this.getMaxLaunchCount() != DISABLED
                ? "\u00A0\u00A0" + "launchCount: "
                + this.getMaxLaunchCount() + ",\n" : "");
        builder.append(this.getMaxDaysSinceFirstLaunch() != DISABLED
                ? "\u00A0\u00A0" + "daysSinceLaunch: "
                + this.getMaxDaysSinceFirstLaunch() + ",\n" : "");
        builder.append(this.getMaxDaysSinceLastLaunch() != DISABLED
                ? "\u00A0\u00A0" + "daysSinceLastLaunch: "
                + this.getMaxDaysSinceLastLaunch() + ",\n" : "");
        builder.append(this.getMaxPageViews() != DISABLED
                ? "\u00A0\u00A0" + "pageView: " + this.getMaxPageViews() + ",\n" : "");
        builder.append("\u00A0\u00A0surveyStyle: "
                + this.getURLEncodedSurveyStyle() + ",\n");

        if (this.getSignificantEventThresholds() != null && this.getSignificantEventThresholds().size() > 0) {
            builder.append("\u00A0\u00A0" + "significantEventThresholds:\n");
            Map<String, Integer> thresholds = this.getSignificantEventThresholds();
            Iterator<String> iterator = thresholds.keySet().iterator();
            while (iterator.hasNext()) {
                String event = iterator.next();
                // Every entry except the last ends with a comma.
                builder.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0" + event
                        + ": " + thresholds.get(event) + (iterator.hasNext() ? ", \n" : "\n"));
            }
        }

        if (this.getCombinedCriteria() != null && this.getCombinedCriteria().size() > 0) {
            builder.append("\u00A0\u00A0" + "combinedCriteria:\n");
            // Prints nested criteria one level deep; their own survey IDs and nested criteria are
            // not printed.
            for (MeasureConfigurationInternal criteria : this.getCombinedCriteria()) {
                builder.append(criteria.getMaxLaunchCount() != DISABLED
                        ? "\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"
                        + "launchCount: " + criteria.getMaxLaunchCount() + ",\n" : "");
                builder.append(criteria.getMaxDaysSinceFirstLaunch() != DISABLED
                        ? "\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"
                        + "daysSinceLaunch: " + criteria.getMaxDaysSinceFirstLaunch()
                        + ",\n" : "");
                builder.append(criteria.getMaxDaysSinceLastLaunch() != DISABLED
                        ? "\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"
                        + "daysSinceLastLaunch: " + criteria.getMaxDaysSinceLastLaunch()
                        + ", \n" : "");
                builder.append(criteria.getMaxPageViews() != DISABLED
                        ? "\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0"
                        + "pageView: " + criteria.getMaxPageViews() + ",\n" : "");
                if (criteria.getSignificantEventThresholds() != null && criteria.getSignificantEventThresholds().size() > 0) {
                    builder.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0" + "significantEventThresholds:\n");
                    Map<String, Integer> thresholds = criteria.getSignificantEventThresholds();
                    Iterator<String> iterator = thresholds.keySet().iterator();
                    while (iterator.hasNext()) {
                        String event = iterator.next();
                        builder.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0" + "\u00A0\u00A0\u00A0\u00A0"
                                + event + ": " + thresholds.get(event) + (iterator.hasNext() ? ", \n" : "\n"));
                    }
                }
            }
        }
        // Adds a trailing newline after the block.
        return builder.append("\n").toString();
    }
}
