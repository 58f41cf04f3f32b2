/*
 * Supplies the stored counters, launch dates, significant events and shown invite and survey
 * histories that rule criteria are checked against, and records newly shown invites and surveys
 * with a date.
 */
package com.calbeno.xm.sdk.common.rulesEngine.interfaces;

import com.calbeno.xm.sdk.common.configuration.SignificantEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface CriteriaDataSource {
    Map<String, SignificantEvent> getSignificantEvents();

    HashMap<String, Date> getShownInvites();

    HashMap<String, Date> getShownSurveys();

    int getPageViews();

    Date getFirstLaunchDate();

    Date getLastLaunchDate();

    int getLaunchCount();

    void logInviteShown(String name, Date date);

    void logSurveyShown(String name, Date date);
}
