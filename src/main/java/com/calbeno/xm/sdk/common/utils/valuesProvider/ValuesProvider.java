/*
 * Declares the display strings and auto-close delay that a provider must supply.
 * DefaultValuesProvider implements every method through Android string resources, and the RE*
 * subclasses replace single getters with caller-set values. The methods are grouped by use: common
 * invite, thank-you and error texts, then contact email, contact text message and exit survey,
 * followed by the delay and a lookup by key.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

public interface ValuesProvider {

    /**
     * DefaultValuesProvider returns a constant "" here, outside both the resource lookup and the
     * debug flag.
     */
    String getEmptyString();

    // Common
    String getAppName();
    String getBrandName();
    String getTermsUrl();
    String getClientPrivacyPolicyURL();
    /**
     * In DefaultValuesProvider each string getter yields the resource text, the key itself under
     * DebugFlags.showStringKeys, or RESOURCE NOT FOUND when no resource matches.
     */
    String getAcceptButtonText();
    String getDeclineButtonText();
    String getSurveyInvitationScreenDescription();
    String getInviteTitle();
    String getInSessionInviteText();
    String getAttributionText();
    String getThankYouText();
    String getReachOutText();
    String getReturnToAppText();
    String getCloseThisWindowText();
    String getThankYouScreenDescription();
    String getProgressMessage();
    String getCustomLogoDescription();
    String getCalbenoLogoDescription();
    String getAlertDialogTitle();
    String getAlertButtonText();
    String getTermsLinkText();
    String getSurveyNotLoadedTitle();
    String getSurveyNotLoadedMessage();
    String getSurveyRequestNotSentTitle();
    String getSurveyRequestNotSentMessage();
    String getPageNotLoadedTitle();
    String getPageNotLoadedMessage();
    String getSurveyNavigationBarTitle();
    String getNotificationChannelName();
    String getNotificationChannelDescription();
    String getLocalNotificationInviteTitle();
    String getLocalNotificationInviteText();
    String getLocalNotificationInviteBigText();
    String getLocalNotificationSurveyLinkText();
    String getLocalNotificationSurveyLinkTitle();
    String getLocalNotificationSurveyInviteText();
    String getLocalNotificationSurveyLinkBigText();
    String getContactInviteTitle();
    String getContactInviteText();
    String getContactEmailOnlyInviteText();
    // Contact E-mail
    String getContactSubmitEmail();
    String getContactCancelEmail();
    String getContactEmailTypeText();
    String getContactDetailsEmailHintText();
    String getEmptyEmailMessage();
    String getInvalidEmailFormatMessage();
    // Contact Text
    String getContactSubmitText();
    String getCountryCodeLabelText();
    String getContactDetailsTextHintText();
    String getContactCancelText();
    String getContactTextTypeText();
    String getMessageDisclaimerText();
    String getEmailMeSurveyText();
    String getTextMeSurveyText();
    String getContactInformationScreenDescription();
    String getEmptyPhoneNumberMessage();
    String getInvalidPhoneNumberFormatMessage();
    // Exit Survey
    String getExitSurveyAcceptButtonText();
    String getExitSurveyDeclineButtonText();
    String getExitSurveyInviteTitle();
    String getExitSurveyInviteText();

    // General
    Integer getAutoCloseDelay();

    /**
     * For keys without a dedicated getter; DefaultValuesProvider resolves EXP_ + key first, then
     * the bare key, and otherwise returns the not-found text.
     */
    String getStringByKey(String key);
}
