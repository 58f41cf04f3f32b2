/*
 * Resolves the SDK's display strings from the host app's Android string resources, plus a fixed
 * auto-close delay, behind the ValuesProvider interface. Every string getter passes one hard-coded
 * key to lookupString, which hands it to lookupStringWithFallback. That method tries the key with
 * the EXP_ prefix first, then the bare key with a deprecation warning, and returns a not-found
 * marker when neither exists. When DebugFlags.showStringKeys is set, every lookup returns the key
 * itself instead, and the constructor logs a warning about it. The RE* subclasses override single
 * getters to return caller-set values before falling back to these lookups.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;
import android.content.res.Resources;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.constants.Values;
import com.calbeno.xm.sdk.common.utils.DebugFlags;

import java.util.MissingResourceException;

public class DefaultValuesProvider implements ValuesProvider {

    /**
     * Exact text that isPlaceholderString compares against; the match is whole-string and
     * case-sensitive.
     */
    private static final String PLACEHOLDER_VALUE = "[PLACEHOLDER]";
    /**
     * Prepended for the preferred lookup, so the key Misc_AppName is first searched as the string
     * resource EXP_Misc_AppName.
     */
    private final String keyPrefix = "EXP_";
    /**
     * Returned by a lookup that matches no resource, so a miss yields this marker text instead of
     * throwing.
     */
    private final String notFoundText = "RESOURCE NOT FOUND";
    /**
     * Supplies the package name and Resources for every lookup; when it is null, every lookup
     * returns notFoundText unless the debug flag is on.
     */
    private Application application;

    /**
     * The Application is stored unchecked. The warning is logged only when
     * DebugFlags.showStringKeys is already true at construction, while the flag itself is read
     * again on every lookup.
     */
    public DefaultValuesProvider(Application app) {
        application = app;
        if (DebugFlags.showStringKeys) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.SDK_COMMON, "DebugFlags.showStringKeys => true; showing string keys");
        }
    }

    /**
     * Single-key lookup used by all the getters below; it passes no fallback key, so only the
     * EXP_-prefixed and bare forms of key are tried.
     */
    private String lookupString(String key) {
        return this.lookupStringWithFallback(key, null);
    }

    @Override
    public String getStringByKey(String key) {
        // Exposes the same resolution for arbitrary keys: getStringByKey("Misc_AppName") returns
        // exactly what getAppName returns.
        return this.lookupString(key);
    }

    public static boolean isPlaceholderString(String value) {
        // Calling equals on the constant makes this null-tolerant: isPlaceholderString(null) is
        // false.
        return PLACEHOLDER_VALUE.equals(value);
    }

    @Override
    public String getEmptyString() {
        // A constant rather than a resource lookup, so neither the debug flag nor a null
        // Application changes it.
        return "";
    }

    /**
     * From here on each getter maps one interface method to one fixed resource key, and the key,
     * not the method name, picks the resource: getAppName reads EXP_Misc_AppName, then
     * Misc_AppName.
     */
    @Override
    public String getAppName() {
        return lookupString("Misc_AppName");
    }

    @Override
    public String getBrandName() {
        return lookupString("Misc_BrandName");
    }

    @Override
    public String getTermsUrl() {
        return lookupString("Misc_TermsUrl");
    }

    @Override
    public String getClientPrivacyPolicyURL() {
        return lookupString("Misc_ClientPrivacyPolicyURL");
    }

    @Override
    public String getAcceptButtonText() {
        return lookupString("Invite_InSession_AcceptButton");
    }

    @Override
    public String getDeclineButtonText() {
        return lookupString("Invite_InSession_DeclineButton");
    }

    @Override
    public String getSurveyInvitationScreenDescription() {
        return lookupString("Invite_Description");
    }

    @Override
    public String getInviteTitle() {
        return lookupString("Invite_InSession_InvitePage_Title");
    }

    @Override
    public String getInSessionInviteText() {
        return lookupString("Invite_InSession_InvitePage_Body");
    }

    @Override
    public String getAttributionText() {
        return lookupString("Misc_Attribution");
    }

    @Override
    public String getThankYouText() {
        return lookupString("Invite_ThankYouPage_ThankYou");
    }

    @Override
    public String getReachOutText() {
        return lookupString("Invite_ThankYouPage_ReachOut");
    }

    @Override
    public String getReturnToAppText() {
        return lookupString("Invite_ThankYouPage_ReturnToApp");
    }

    @Override
    public String getCloseThisWindowText() {
        return lookupString("Invite_ThankYouPage_CloseThisWindow");
    }

    @Override
    public String getThankYouScreenDescription() {
        return lookupString("Invite_ThankYouPage_Description");
    }

    @Override
    public String getCustomLogoDescription() {
        return lookupString("Misc_CustomLogoDescription");
    }

    @Override
    public String getCalbenoLogoDescription() {
        return lookupString("Misc_CalbenoLogoDescription");
    }

    @Override
    public String getProgressMessage() {
        return lookupString("Misc_ProgressMessage");
    }

    @Override
    public String getAlertDialogTitle() {
        // The alert title and button come from the error dialog keys, so the resource read here is
        // EXP_Misc_ErrorDialogTitle.
        return lookupString("Misc_ErrorDialogTitle");
    }

    @Override
    public String getAlertButtonText() {
        return lookupString("Misc_ErrorDialogButton");
    }

    @Override
    public String getTermsLinkText() {
        // The terms link text is read from the Misc_PrivacyPolicy key, not a Terms key, so a
        // resource rename must follow this string.
        return lookupString("Misc_PrivacyPolicy");
    }

    @Override
    public String getSurveyNotLoadedTitle() {
        return lookupString("Survey_LoadErrorTitle");
    }

    @Override
    public String getSurveyNotLoadedMessage() {
        return lookupString("Survey_LoadErrorMessage");
    }

    @Override
    public String getSurveyRequestNotSentTitle() {
        return lookupString("Survey_RequestNotSentErrorTitle");
    }

    @Override
    public String getSurveyRequestNotSentMessage() {
        return lookupString("Survey_RequestNotSentErrorMessage");
    }

    @Override
    public String getPageNotLoadedTitle() {
        // These two keys carry no group prefix such as Survey_ or Misc_, so the resources looked
        // up are EXP_WebLoadErrorTitle and EXP_WebLoadErrorMessage.
        return lookupString("WebLoadErrorTitle");
    }

    @Override
    public String getPageNotLoadedMessage() {
        return lookupString("WebLoadErrorMessage");
    }

    @Override
    public String getSurveyNavigationBarTitle() {
        return lookupString("Survey_NavBarTitle");
    }

    @Override
    public String getNotificationChannelName() {
        return lookupString("Notification_NotificationChannelName");
    }

    @Override
    public String getNotificationChannelDescription() {
        return lookupString("Notification_NotificationChannelDescription");
    }

    @Override
    public String getLocalNotificationInviteTitle() {
        return lookupString("Notification_Invite_Title");
    }

    @Override
    public String getLocalNotificationInviteText() {
        return lookupString("Notification_Invite_Text");
    }

    @Override
    public String getLocalNotificationInviteBigText() {
        return lookupString("Notification_Invite_BigText");
    }

    @Override
    public String getLocalNotificationSurveyLinkText() {
        return lookupString("Notification_Survey_LinkText");
    }

    @Override
    public String getLocalNotificationSurveyLinkTitle() {
        return lookupString("Notification_Survey_LinkTitle");
    }

    @Override
    public String getLocalNotificationSurveyInviteText() {
        return lookupString("Notification_Survey_InviteText");
    }

    @Override
    public String getLocalNotificationSurveyLinkBigText() {
        try {
            return lookupString("Notification_Survey_LinkBigText");
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Override
    public String getContactInviteTitle() {
        return lookupString("Invite_Contact_InvitePage_Title");
    }

    @Override
    public String getContactInviteText() {
        return lookupString("Invite_Contact_InvitePage_Body");
    }

    @Override
    public String getContactEmailOnlyInviteText() {
        return lookupString("Invite_Contact_EmailOnlyInvitePage_Body");
    }

    @Override
    public String getContactSubmitEmail() {
        return lookupString("Invite_Contact_EmailPage_Submit");
    }

    @Override
    public String getContactCancelEmail() {
        return lookupString("Invite_Contact_EmailPage_Cancel");
    }

    @Override
    public String getContactEmailTypeText() {
        return lookupString("Invite_Contact_EmailPage_EmailType");
    }

    @Override
    public String getContactDetailsEmailHintText() {
        return lookupString("Invite_Contact_EmailPage_EmailHint");
    }

    @Override
    public String getContactSubmitText() {
        return lookupString("Invite_Contact_TextPage_Submit");
    }

    @Override
    public String getCountryCodeLabelText() {
        return lookupString("Invite_Contact_CountryCode_Label");
    }

    @Override
    public String getContactDetailsTextHintText() {
        return lookupString("Invite_Contact_TextPage_TextHint");
    }

    @Override
    public String getContactCancelText() {
        return lookupString("Invite_Contact_TextPage_Cancel");
    }

    @Override
    public String getContactInformationScreenDescription() {
        return lookupString("Invite_Contact_Description");
    }

    @Override
    public String getEmptyEmailMessage() {
        return lookupString("Invite_Contact_EmailPage_EmptyEmailError");
    }

    @Override
    public String getInvalidEmailFormatMessage() {
        return lookupString("Invite_Contact_EmailPage_InvalidEmailInputError");
    }

    @Override
    public String getContactTextTypeText() {
        return lookupString("Invite_Contact_TextPage_TextType");
    }

    @Override
    public String getMessageDisclaimerText() {
        return lookupString("Invite_Contact_TextPage_Disclaimer");
    }

    @Override
    public String getEmailMeSurveyText() {
        return lookupString("Invite_Contact_InvitePage_EmailMeSurvey");
    }

    @Override
    public String getTextMeSurveyText() {
        return lookupString("Invite_Contact_InvitePage_TextMeSurvey");
    }

    @Override
    public String getEmptyPhoneNumberMessage() {
        return lookupString("Invite_Contact_TextPage_EmptyPhoneNumberError");
    }

    @Override
    public String getInvalidPhoneNumberFormatMessage() {
        return lookupString("Invite_Contact_TextPage_InvalidPhoneNumberInputError");
    }

    @Override
    public String getExitSurveyAcceptButtonText() {
        return lookupString("Invite_ExitSurvey_AcceptButton");
    }

    @Override
    public String getExitSurveyDeclineButtonText() {
        return lookupString("Invite_ExitSurvey_DeclineButton");
    }

    @Override
    public String getExitSurveyInviteTitle() {
        return lookupString("Invite_ExitSurvey_InvitePage_Title");
    }

    @Override
    public String getExitSurveyInviteText() {
        return lookupString("Invite_ExitSurvey_InvitePage_Body");
    }

    @Override
    public Integer getAutoCloseDelay() {
        // The only non-string value. It is a constant rather than a resource, so neither the debug
        // flag nor the Application affects it, and REModalViewValuesProvider seeds its own
        // settable copy from it.
        return Values.DEFAULT_AUTOCLOSE_DELAY_SECONDS;
    }

    /**
     * Tries EXP_ + key, then key, then fallbackKey when that is non-null, and stops at the first
     * string resource found in the app's package; the last two forms log a deprecation warning.
     * For Invite_Description it tries EXP_Invite_Description, then Invite_Description, and returns
     * RESOURCE NOT FOUND if both are absent.
     */
    private String lookupStringWithFallback(String key, String fallbackKey) {

        String fullStringKey;
        // Starts as the not-found marker, so every path that finds nothing, including a null
        // application, returns it unchanged.
        String resultString = notFoundText;
        String packageName;
        Resources res;
        int resId;

        // Debug only: show the string keys instead of their values
        if (DebugFlags.showStringKeys)
        {
            // Checked before the Application, so the raw key comes back even when application is
            // null, and without the EXP_ prefix.
            return key;
        }

        if (this.application != null)
        {
            fullStringKey = keyPrefix + key;
            // Resources are resolved under the host app's own package name, so the strings must
            // exist under that package.
            packageName = this.application.getPackageName();
            res = this.application.getResources();
            // getIdentifier returns 0 when no string resource has that name, and the branches
            // below treat 0 as not found.
            resId = res.getIdentifier(fullStringKey,"string", packageName);
            if (resId != 0)
            {
                resultString = res.getString(resId);
            } else {
                // deprecated key without the prefix
                resId = res.getIdentifier(key,"string", packageName);
                // The bare key still resolves, but the warning naming the EXP_ form is logged on
                // every such lookup, not just once.
                if (resId != 0) {
                    Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.SDK_COMMON, "String resource '" + key + "' is deprecated, Please use " + keyPrefix + key + " instead");
                    resultString = res.getString(resId);
                }
                else if (fallbackKey != null) {
                    // deprecated fallback key
                    resId = res.getIdentifier(fallbackKey,"string", packageName);
                    // Reached only when fallbackKey is non-null and neither form of key exists.
                    if (resId != 0) {
                        Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.SDK_COMMON, "String resource '" + fallbackKey + "' is deprecated, Please use \" + RESOURCE_PRIFIX + key + \" instead");
                        resultString = res.getString(resId);
                    }
                }
            }
        }
        // Holds the resource text, or notFoundText when every attempt returned 0.
        return resultString;
    }

}
