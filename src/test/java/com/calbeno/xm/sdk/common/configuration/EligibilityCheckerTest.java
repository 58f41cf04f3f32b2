/*
 * Exercises MeasureConfigurationInternal.isEligible, whose arguments are, in the order used here:
 * page views, first launch date, last launch date, significant event counts by name, and launch
 * count. The first test sets one threshold at a time and checks that it is met exactly at its
 * value and not one below. The second puts criteria objects into the combined criteria list, where
 * every threshold of a criteria object must hold. daysAgo and events build the date and map
 * arguments.
 */
package com.calbeno.xm.sdk.common.configuration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EligibilityCheckerTest {

    @Test
    public void eachThresholdIsMetWhenItsCountReachesItAndDisabledOnesAreNeverMet() {
        MeasureConfigurationInternal measure = new MeasureConfigurationInternal();
        // A fresh measure has no threshold set, so even large counts and old dates are not
        // eligible.
        assertFalse(measure.isEligible(100, daysAgo(100), daysAgo(100), events("buy", 100), 100));

        measure.setMaxLaunchCount(3);
        assertFalse(measure.isEligible(0, null, null, null, 2));
        // Launch count 2 is one below the threshold of 3 and fails; 3 meets it. Null dates and
        // events are accepted when their thresholds are unset.
        assertTrue(measure.isEligible(0, null, null, null, 3));

        measure = new MeasureConfigurationInternal();
        measure.setMaxDaysSinceFirstLaunch(7);
        assertFalse(measure.isEligible(0, daysAgo(6), null, null, 0));
        // A first launch six days back misses the seven-day threshold; exactly seven days back
        // meets it.
        assertTrue(measure.isEligible(0, daysAgo(7), null, null, 0));

        measure = new MeasureConfigurationInternal();
        measure.setMaxDaysSinceLastLaunch(2);
        assertFalse(measure.isEligible(0, null, daysAgo(1), null, 0));
        // The last-launch threshold follows the same rule: one day back misses 2, two days back
        // meets it.
        assertTrue(measure.isEligible(0, null, daysAgo(2), null, 0));

        measure = new MeasureConfigurationInternal();
        measure.setMaxPageViews(5);
        assertFalse(measure.isEligible(4, null, null, null, 0));
        assertTrue(measure.isEligible(5, null, null, null, 0));

        measure = new MeasureConfigurationInternal().addSignificantEventThreshold("buy", 2);
        assertFalse(measure.isEligible(0, null, null, events("buy", 1), 0));
        // A count of 2 under another event name does not satisfy the buy threshold.
        assertFalse(measure.isEligible(0, null, null, events("other", 2), 0));
        assertTrue(measure.isEligible(0, null, null, events("buy", 2), 0));
    }

    @Test
    public void combinedCriteriaAreMetOnlyWhenEveryThresholdOfOneIsMet() {
        MeasureConfigurationInternal criteria = new MeasureConfigurationInternal().addSignificantEventThreshold("buy", 1);
        criteria.setMaxLaunchCount(5);
        MeasureConfigurationInternal measure = new MeasureConfigurationInternal();
        measure.setCombinedCriteria(new ArrayList<>(Collections.singletonList(criteria)));

        // Both thresholds must hold. buy 1 with launch count 4 fails on launches, buy 0 with 5
        // fails on the event, and buy 1 with 5 passes.
        assertFalse(measure.isEligible(0, null, null, events("buy", 1), 4));
        assertFalse(measure.isEligible(0, null, null, events("buy", 0), 5));
        assertTrue(measure.isEligible(0, null, null, events("buy", 1), 5));

        measure.setCombinedCriteria(new ArrayList<>(Collections.singletonList(new MeasureConfigurationInternal())));
        // A criteria object with no thresholds is never met, so the measure is ineligible whatever
        // the counts.
        assertFalse(measure.isEligible(100, daysAgo(100), daysAgo(100), events("buy", 100), 100));
    }

    private static Date daysAgo(int days) {
        // Uses the current clock, so N days means exactly N times 24 hours before the call.
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    private static Map<String, SignificantEvent> events(String name, int count) {
        return Collections.singletonMap(name, new SignificantEvent(name, count));
    }
}
