/*
 * Decides one measure's eligibility from a snapshot of counts and dates given to the constructor;
 * apart from that snapshot, check reads only the clock. check tries the measure's own thresholds
 * as alternatives first, then each combined criterion as a conjunction, and stops at the first
 * success, logging at debug level which rule fired. Both paths compare through met, so a DISABLED
 * threshold drops out the same way in each.
 */
package com.calbeno.xm.sdk.common.configuration;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Checks a measure's criteria against what the tracker counted. Each threshold is met when the
 * count reaches it; a threshold left at MeasureConfigurationInternal.DISABLED is not checked. The
 * measure is eligible when any one of its own thresholds is met, or when every threshold of one of
 * its combined criteria is met. A measure, or a combined criterion, with no threshold set is never
 * met.
 */
class EligibilityChecker {
    private final MeasureConfigurationInternal measure;
    private final int pageViews;
    private final Date firstLaunch;
    private final Map<String, SignificantEvent> significantEvents;
    private final int launchCount;
    private final Date lastLaunch;

    /**
     * pageViews is the page view count that MeasureConfigurationInternal.isEligible passes as its
     * sample. Null dates and a null map count as nothing recorded.
     */
    EligibilityChecker(MeasureConfigurationInternal measure,
                       int pageViews,
                       Date firstLaunch,
                       Map<String, SignificantEvent> significantEvents,
                       int launchCount,
                       Date lastLaunch) {
        this.measure = measure;
        this.pageViews = pageViews;
        this.firstLaunch = firstLaunch;
        this.significantEvents = significantEvents;
        this.launchCount = launchCount;
        this.lastLaunch = lastLaunch;
    }

    boolean check() {
        // For example, with maxLaunchCount 5 and maxPageViews 10, a device with 3 launches and 12
        // page views fails on launches but passes on page views, so the measure is eligible.
        if (anyThresholdMet(measure)) {
            return true;
        }
        // Combined criteria are reached only when no single threshold was met; a null list means
        // there are none.
        if (measure.getCombinedCriteria() != null) {
            for (MeasureConfigurationInternal criteria : measure.getCombinedCriteria()) {
                if (allThresholdsMet(criteria)) {
                    Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE,
                            "Combined criteria met for measure " + measure.getName());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean anyThresholdMet(MeasureConfigurationInternal criteria) {
        // The order is fixed: launches, days since first launch, days since last launch, page
        // views, then significant events. Only the first match is logged.
        if (met(criteria.getMaxLaunchCount(), launchCount)) {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Launch count criteria met: " + launchCount);
            return true;
        }
        if (met(criteria.getMaxDaysSinceFirstLaunch(), daysSince(firstLaunch))) {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Days since first launch criteria met");
            return true;
        }
        if (met(criteria.getMaxDaysSinceLastLaunch(), daysSince(lastLaunch))) {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Days since last launch criteria met");
            return true;
        }
        if (met(criteria.getMaxPageViews(), pageViews)) {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Page views criteria met: " + pageViews);
            return true;
        }
        Map<String, Integer> thresholds = criteria.getSignificantEventThresholds();
        if (thresholds != null) {
            // Only events named in the thresholds map are checked, and recorded events without a
            // threshold are ignored. Each value comes from getSignificantEventThreshold, not
            // straight from the map.
            for (String event : thresholds.keySet()) {
                if (met(criteria.getSignificantEventThreshold(event), eventCount(event))) {
                    Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Significant event criteria met: " + event);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean allThresholdsMet(MeasureConfigurationInternal criteria) {
        // Stays false until some threshold is set, so a criterion whose thresholds are all
        // DISABLED is refused rather than passing vacuously.
        boolean anySet = false;
        // Each row pairs a threshold with its measured value. For example, launches 3 against 3
        // pass, but page views 4 against 5 fail, which refuses the whole criterion.
        int[][] thresholdsAndValues = {
                {criteria.getMaxLaunchCount(), launchCount},
                {criteria.getMaxDaysSinceFirstLaunch(), daysSince(firstLaunch)},
                {criteria.getMaxDaysSinceLastLaunch(), daysSince(lastLaunch)},
                {criteria.getMaxPageViews(), pageViews}};
        for (int[] thresholdAndValue : thresholdsAndValues) {
            if (thresholdAndValue[0] != MeasureConfigurationInternal.DISABLED) {
                anySet = true;
                if (!met(thresholdAndValue[0], thresholdAndValue[1])) {
                    return false;
                }
            }
        }
        Map<String, Integer> thresholds = criteria.getSignificantEventThresholds();
        if (thresholds != null) {
            for (String event : thresholds.keySet()) {
                int threshold = criteria.getSignificantEventThreshold(event);
                if (threshold != MeasureConfigurationInternal.DISABLED) {
                    anySet = true;
                    if (!met(threshold, eventCount(event))) {
                        return false;
                    }
                }
            }
        }
        return anySet;
    }

    private static boolean met(int threshold, int value) {
        // For example, a threshold of 3 is met by 3 or more. A DISABLED threshold is never met,
        // whatever the value.
        return threshold != MeasureConfigurationInternal.DISABLED && value >= threshold;
    }

    /**
     * Whole days elapsed since the date; -1 when there is no date, which meets no threshold.
     */
    private static int daysSince(Date date) {
        if (date == null) {
            return -1;
        }
        // toDays truncates, so a date 47 hours ago gives 1 day.
        return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
    }

    private int eventCount(String event) {
        // An event that was never recorded, or a null map, counts as 0.
        if (significantEvents == null || !significantEvents.containsKey(event)) {
            return 0;
        }
        return significantEvents.get(event).getCount();
    }
}
