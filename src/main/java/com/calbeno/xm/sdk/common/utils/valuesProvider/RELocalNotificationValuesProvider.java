/*
 * Lets a caller replace the survey navigation bar title and the three local-notification invite
 * strings (title, text and big text) with fixed values. Each getter returns its public field when
 * non-null and otherwise falls back to the resource lookup inherited from DefaultValuesProvider.
 * The other notification getters, such as the survey link texts and the channel name, are not
 * overridden here and come from resources.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;

public class RELocalNotificationValuesProvider extends DefaultValuesProvider
{
    /**
     * Same name as the field in RESurveyValuesProvider, but the classes are siblings, so each
     * instance keeps its own value.
     */
    public String surveyNavigationBarTitleOverride = null;
    public String localNotificationInviteTitleOverride = null;
    public String localNotificationInviteTextOverride = null;
    public String localNotificationInviteBigTextOverride = null;

    public RELocalNotificationValuesProvider(Application application)
    {
        super(application);
    }

    @Override
    public String getSurveyNavigationBarTitle() {
        if (this.surveyNavigationBarTitleOverride != null) {
            return this.surveyNavigationBarTitleOverride;
        } else {
            return super.getSurveyNavigationBarTitle();
        }
    }

    @Override
    public String getLocalNotificationInviteTitle() {
        if (this.localNotificationInviteTitleOverride != null) {
            return this.localNotificationInviteTitleOverride;
        } else {
            return super.getLocalNotificationInviteTitle();
        }
    }

    @Override
    public String getLocalNotificationInviteText() {
        if (this.localNotificationInviteTextOverride != null) {
            return this.localNotificationInviteTextOverride;
        } else {
            return super.getLocalNotificationInviteText();
        }
    }

    @Override
    public String getLocalNotificationInviteBigText() {
        if (this.localNotificationInviteBigTextOverride != null) {
            return this.localNotificationInviteBigTextOverride;
        } else {
            return super.getLocalNotificationInviteBigText();
        }
    }

}
