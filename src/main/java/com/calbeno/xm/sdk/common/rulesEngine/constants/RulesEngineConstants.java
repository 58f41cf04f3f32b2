/*
 * Shared string constants for the rules engine: the status text for a skipped step, identifiers of
 * criteria steps, the platform and sampling-rate configuration keys, and the names of action steps
 * such as showing an invite or setting a property.
 */
package com.calbeno.xm.sdk.common.rulesEngine.constants;

public final class RulesEngineConstants {
    public static final String STATUS_SKIPPED = "skipped";

    public static final String STEP_CHECK_DAYS_ELAPSED = "CheckDaysElapsedStep";
    public static final String STEP_CHECK_LAUNCH_COUNT = "checkLaunchCount";
    public static final String STEP_CHECK_PAGE_VIEWS = "checkPageViews";
    public static final String STEP_CHECK_SIGNIFICANT_EVENT = "checkSignificantEvent";

    public static final String PLATFORM_KEY = "platform";
    public static final String SAMPLING_RATE_KEY = "samplingRate";
    public static final String STEP_CHECK_INVITE_SHOWN = "checkInviteShown";
    public static final String STEP_SURVEY_SHOWN = "surveyShown";

    public static final String ACTION_SHOW_INVITE = "showInvite";
    public static final String ACTION_SHOW_CONTACT_INVITE = "showContactInvite";
    public static final String ACTION_SHOW_SURVEY = "showSurvey";
    public static final String ACTION_SHOW_MODAL_VIEW = "showModalView";
    public static final String ACTION_SEND_SURVEY_NOTIFICATION = "sendSurveyNotification";
    public static final String ACTION_SET_PROPERTY = "setProperty";
    public static final String ACTION_CHECK_PROPERTY = "checkProperty";

    /**
     * The constructor is private, so INSTANCE is the only object ever created. Every member is
     * static, so the instance carries no state of its own.
     */
    public static final RulesEngineConstants INSTANCE = new RulesEngineConstants();

    private RulesEngineConstants() {
    }
}
