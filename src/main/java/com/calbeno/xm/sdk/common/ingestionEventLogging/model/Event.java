/*
 * A concrete ingestion event whose type is one EventType constant. It also provides the fixed
 * strings used as reason texts and as data or property keys. The constructor calls initialize
 * before setting the type and a fixed appId. So every Event has a timestamp, random id and session
 * id before callers add anything. Gson writes the type under the JSON key name, using each
 * constant's SerializedName string rather than the Java constant name.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Event extends BaseEvent
{
    /**
     * Gson maps each constant to and from its SerializedName value. Renaming a Java constant keeps
     * the wire string, but editing an annotation string changes what is sent for that type.
     */
    public enum EventType
    {
        /**
         * SDK_STARTED is the one type BaseEvent.invalidInJobQueue matches. So EventLogger drops it
         * whenever the SERVICE_NAME system property is set.
         */
        @SerializedName("fs_sdkStarted")
        SDK_STARTED,
        @SerializedName("fs_sdkNotStarted")
        SDK_NOT_STARTED,

        @SerializedName("fs_inviteShown")
        INVITE_SHOWN,
        @SerializedName("fs_inviteFailedToShow")
        INVITE_FAILED_TO_SHOW,
        @SerializedName("fs_inviteAccepted")
        INVITE_ACCEPTED,
        @SerializedName("fs_inviteDeclined")
        INVITE_DECLINED,
        @SerializedName("fs_invitePageShown")
        INVITE_PAGE_SHOWN,
        @SerializedName("fs_inviteRequested")
        INVITE_REQUESTED,
        @SerializedName("fs_inviteMeasureNotFound")
        INVITE_MEASURE_NOT_FOUND,
        @SerializedName("fs_sessionStarted")
        SESSION_STARTED,
        @SerializedName("fs_sessionClosed")
        SESSION_CLOSED,

        @SerializedName("fs_qualifierShown")
        QUALIFIER_SHOWN,
        @SerializedName("fs_qualifierAccepted")
        QUALIFIER_ACCEPTED,

        @SerializedName("fs_showSurveyForLocalNotification")
        NOTIFICATION_SURVEY_SHOWN,
        @SerializedName("fs_surveyRequested")
        SURVEY_REQUESTED,
        @SerializedName("fs_surveyFailedToShow")
        SURVEY_FAILED_TO_SHOW,
        @SerializedName("fs_surveyFailedToSubmit")
        SURVEY_FAILED_TO_SUBMIT,
        @SerializedName("fs_surveyAbandoned")
        SURVEY_ABANDONED,
        @SerializedName("fs_surveyClosed")
        SURVEY_CLOSED,

        @SerializedName("fs_inviteAbandoned")
        INVITE_ABANDONED,
        @SerializedName("fs_cancelShown")
        CANCEL_SHOWN,

        /**
         * Every constant from here on is serialized the same way as those above: only the
         * annotation string reaches the JSON.
         */
        @SerializedName("fs_timer")
        TIMER,
        @SerializedName("fs_purchase")
        PURCHASE,
        @SerializedName("fs_items")
        ITEMS,
        @SerializedName("fs_currency")
        CURRENCY,
        @SerializedName("fs_amount")
        AMOUNT,

        @SerializedName("fs_eligibilityCheckRequested")
        ELIGIBILITY_CHECK_REQUESTED,
        @SerializedName("fs_eligibilityMet")
        ELIGIBILITY_MET,
        @SerializedName("fs_eligibilityFailed")
        ELIGIBILITY_FAILED,
        @SerializedName("fs_eligibilityFailedWithNetworkError")
        ELIGIBILITY_FAILED_WITH_NETWORK_ERROR,
        @SerializedName("fs_userInSamplingPool")
        USER_IN_SAMPLING_POOL,
        @SerializedName("fs_userNotInSamplingPool")
        USER_NOT_IN_SAMPLING_POOL,

        @SerializedName("fs_debug")
        DEBUG,
        @SerializedName("fs_unknownError")
        UNKNOWN_ERROR,
        /**
         * ExceptionEvent picks between UNHANDLED_EXCEPTION and HANDLED_EXCEPTION from its handled
         * flag. The uncaught handler always passes false, so crashes it sees arrive as
         * UNHANDLED_EXCEPTION.
         */
        @SerializedName("fs_unhandledException")
        UNHANDLED_EXCEPTION,
        @SerializedName("fs_handledException")
        HANDLED_EXCEPTION,
        @SerializedName("fs_databaseOverflow")
        DATABASE_OVERFLOW,
        @SerializedName("fs_location")
        LOCATION,

        @SerializedName("fs_feedback_badge_shown")
        DIGITAL_BADGE_SHOWN,
        @SerializedName("fs_feedback_survey_shown")
        DIGITAL_SURVEY_SHOWN,
        @SerializedName("fs_feedback_abandoned")
        DIGITAL_ABANDONED,
        @SerializedName("fs_feedback_submitted")
        DIGITAL_SUBMITTED,
        @SerializedName("fs_feedback_thankyou_shown")
        DIGITAL_THANKYOU_SHOWN,
        @SerializedName("fs_feedback_server_error")
        DIGITAL_SERVER_ERROR,
        @SerializedName("fs_feature")
        FEATURE,
        @SerializedName("fs_configUpdated")
        CONFIG_UPDATED,
        @SerializedName("fs_forceShowInviteForSurveyID")
        FORCE_SHOW_INVITE,

        @SerializedName("fs_forceShowSurveyForSurveyID")
        FORCE_SHOW_SURVEY,
        @SerializedName("fs_setContactDetails")
        SET_CONTACT_DETAILS,
        @SerializedName("fs_setSkipPoolingCheck")
        SKIP_POOLING_CHECK,
        @SerializedName("fs_setInviteHandler")
        SET_CUSTOM_INVITE,
        @SerializedName("fs_setInviteDelegate")
        SET_INVITE_LISTENER,
        @SerializedName("fs_customInviteAccepted")
        CUSTOM_INVITE_ACCEPTED,
        @SerializedName("fs_customInviteAcceptedWithContactDetails")
        CUSTOM_INVITE_ACCEPTED_WITH_CONTACT,
        @SerializedName("fs_customInviteDeclined")
        CUSTOM_INVITE_DECLINED,
        @SerializedName("fs_trackerReset")
        TRACKER_RESET,
        @SerializedName("fs_trackerError")
        TRACKER_ERROR,
        @SerializedName("fs_customCPPSetFromArray")
        CUSTOM_CPP_SET_FROM_ARRAY,
        @SerializedName("fs_customCPPAppended")
        CUSTOM_CPP_APPENDED,
        @SerializedName("fs_inviteStyle")
        INVITE_STYLE,
        @SerializedName("fs_contactTypeSelected")
        CONTACT_TYPE_SELECTED,
        @SerializedName("fs_contactClientError")
        CONTACT_CLIENT_ERROR,
        @SerializedName("fs_invalidContactEntered")
        INVALID_CONTACT_ENTERED,
        @SerializedName("fs_feedback_initiated")
        DIGITAL_SURVEY_INITIATED,
        @SerializedName("fs_feedback_not_presented")
        DIGITAL_SURVEY_NOT_PRESENTED,
        @SerializedName("fs_feedback_abandoned")
        DIGITAL_SURVEY_ABANDONED,
        @SerializedName("fs_feedback_submitted")
        DIGITAL_SURVEY_SUBMITTED,
        /**
         * Constants here put the annotation and constant on one line. Gson reads them the same way
         * as the two-line form above.
         */
        @SerializedName("fs_externalLinkOpened") EXTERNAL_LINK_OPENED,
        @SerializedName("fs_startWithCachedConfig") START_WITH_CACHED_CONFIG,
        @SerializedName("fs_startWithRemoteConfig") START_WITH_REMOTE_CONFIG,
        @SerializedName("fs_startWithRemoteConfigFailure") START_WITH_REMOTE_CONFIG_FAILURE,
        @SerializedName("fs_approachingDiskSpaceLimit") APPROACHING_DISK_SPACE_LIMIT,
        @SerializedName("fs_removedIndecipherableEvents") REMOVED_INDECIPHERABLE_EVENTS,
        @SerializedName("fs_databaseTableCleared") DATABASE_TABLE_CLEARED,
        @SerializedName("fs_storageExhausted") STORAGE_EXHAUSTED,
        @SerializedName("fs_forbiddenKeyboardDetected") FORBIDDEN_KEYBOARD_DETECTED,
        @SerializedName("fs_pendingInviteCancelled") PENDING_INVITE_CANCELLED,
        @SerializedName("fs_inviteRequiredValuesNotSet") INVITE_REQUIRED_VALUES_NOT_SET,
        @SerializedName("fs_refreshPendingInvite") REFRESH_PENDING_INVITE,
        @SerializedName("fs_notificationDismissed")
        NOTIFICATION_DISMISSED,
    }

    /**
     * The reason texts below are fixed strings. Editing one changes the value reported wherever it
     * is used.
     */
    public static final String REASON_REMOTE_CONFIG_ERROR = "Couldn't retrieve remote config";

    public static final String REASON_SDK_RESTARTED = "SDK restarted";

    public static final String REASON_PRIVACY_POLICY_CLICKED = "Privacy policy clicked";

    public static final String REASON_OS_LEVEL = "OS version not supported";

    public static final String REASON_NO_NETWORK = "No network";

    public static final String REASON_CONFIG_ERROR = "Invalid configuration";

    public static final String REASON_DISABLED = "Disabled";

    public static final String REASON_SERVER_ERROR = "Server error code: ";

    public static final String REASON_USER_ABORTED = "User aborted";

    public static final String REASON_HYPERLINK_CLICKED = "Hyperlink clicked";

    public static final String REASON_INVALID_PATH = "Invalid path";

    public static final String REASON_FORBIDDEN_KEYBOARD_DETECTED = "Forbidden keyboard";

    /**
     * These keys share the fs_ prefix with BaseEvent.KEY_SESSION_ID. Since data and metrics are
     * plain maps, a key reused within one event replaces its earlier value.
     */
    public static final String KEY_DIGITAL_ID = "fs_feedbackId";

    public static final String KEY_CAMPAIGN_ID = "fs_campaignId";

    public static final String KEY_MODE = "fs_mode";

    public static final String KEY_GROUP_ID = "fs_groupId";

    public static final String KEY_PROJECT_ID = "fs_projectId";

    public static final String KEY_RESPONDENT_ID = "fs_respondentId";

    public static final String KEY_SURVEY_ID = "fs_surveyId";

    public static final String KEY_REASON = "fs_reason";

    public static final String KEY_QUANTITY = "fs_quantity";

    public static final String KEY_COUNT = "fs_count";

    public static final String KEY_NUM_MEASURES = "fs_measureCount";

    public static final String KEY_CUSTOM_COLOR_PRESENT = "fs_customColorPresent";

    public static final String KEY_CUSTOM_LOGO_PRESENT = "fs_customLogoPresent";

    public static final String KEY_CUSTOM_BANNER_PRESENT = "fs_customBannerPresent";

    public static final String KEY_NOTIFICATION_TYPE = "fs_notificationType";

    public static final String KEY_NOTIFICATION_PERMISSION = "fs_notificationPermission";

    public static final String KEY_CONFIGURATION_METHOD = "fs_configurationMethod";

    /**
     * Called eventType in Java but written as name in JSON. It is private, so subclasses read it
     * through getEventType.
     */
    @SerializedName("name")
    private EventType eventType;

    public Event(final EventType eventType)
    {
        // Running first puts the session id in data before any subclass adds entries. A later put
        // with KEY_SESSION_ID would replace it.
        initialize();
        this.eventType = eventType;
        // Every Event and subclass gets this same appId unless a subclass assigns another after
        // calling super.
        this.appId = "funcxm";
    }

    /**
     * Narrows BaseEvent's Object return type to EventType, so callers get the enum without a cast.
     */
    public EventType getEventType()
    {
        return eventType;
    }

}
