/*
 * Overrides only the survey navigation bar title: a non-null surveyNavigationBarTitleOverride is
 * returned as is, and otherwise the Survey_NavBarTitle resource lookup from DefaultValuesProvider
 * applies.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;

public class RESurveyValuesProvider extends DefaultValuesProvider
{
    public String surveyNavigationBarTitleOverride = null;

    public RESurveyValuesProvider(Application application)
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

}
