/*
 * Assigns each device to one of several named tests using a random sample from 1 to 100 that is
 * saved once in shared preferences and reused on later calls. Callers register tests with addTest,
 * then call getSelectedTestName. That call loads or creates the sample and walks the tests, adding
 * up their percentages until the running total reaches the sample. Selection works only when the
 * registered percentages add up to exactly 100; otherwise it returns null. The tests take their
 * ranges in HashMap iteration order.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ABTestManager {
    private static final String PREFS_NAME = "configuration_prefs";
    private static final String SAVED_PERCENTAGE_KEY = "ab_saved_test_percentage";
    private static final int MAX_PERCENTAGE = 100;
    /**
     * Maps each test name to its percentage share; adding the same name again replaces its earlier
     * percentage.
     */
    private final Map<String, Number> testPercentages = new HashMap<String, Number>();

    /**
     * Rejects a percentage outside 0..100 or a blank name with a warning and leaves the map
     * unchanged.
     */
    public void addTest(String testName, int samplePercentage) {
        if (samplePercentage < 0 || samplePercentage > MAX_PERCENTAGE) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG,
                    String.format("Invalid sample percentage. Expected a value [0, %d]. Received=[%d]", MAX_PERCENTAGE, samplePercentage));
            return;
        }

        if (Util.isBlank(testName)) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG,
                    "Test name cannot be null or empty");
            return;
        }

        testPercentages.put(testName, samplePercentage);
    }

    boolean validatePercentages() {
        int totalPercentage = getTotalPercentage();
        if (totalPercentage != MAX_PERCENTAGE) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG,
                    String.format("Invalid ABTests configuration. Expect values to total %d%%. Received=[%d]", MAX_PERCENTAGE, totalPercentage));
            return false;
        }
        return true;
    }

    public String getSelectedTestName(Context context) {
        int percentage = getOrCreateSamplePercentage(context);
        return selectTestForSample(percentage);
    }

    int getSavedPercentage(Context context) {
        // -1 means "no saved sample" and is also the result when the context or preferences are
        // null.
        int percentage = -1;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                percentage = prefs.getInt(SAVED_PERCENTAGE_KEY, -1);
            }
        }
        return percentage;
    }

    /**
     * Example: tests A=30 and B=70, iterated as A then B, with sample 45: end becomes 30, 45 > 30
     * so it continues; end becomes 100 and B is chosen. Sample 30 chooses A, because only a
     * strictly greater sample skips a test.
     */
    String selectTestForSample(int sample) {
        if (!validatePercentages()) {
            return null;
        }

        // Picks the first test whose cumulative percentage reaches the sample
        int end = 0;
        // Stays empty only if the sample exceeds the running total of every test.
        String result = "";
        for (String name : testPercentages.keySet()) {
            end += testPercentages.get(name).intValue();
            if (sample > end) {
                continue;
            }
            result = name;
            break;
        }

        Logging.alwaysLog(Logging.LogLevel.INFO, LogTags.CONFIG,
                String.format("A/B tests sample value: %d. Test \"%s\" is selected.", sample, result));
        return result;
    }

    int getTotalPercentage() {
        int percentage = 0;
        for (Number samplePercentage : testPercentages.values()) {
            percentage += samplePercentage.intValue();
        }
        return percentage;
    }

    int getOrCreateSamplePercentage(Context context) {
        int samplePercentage = getSavedPercentage(context);
        // Any saved value of 0 or below, including the -1 "missing" marker, causes a new draw.
        if (samplePercentage <= 0) {
            // nextInt(100) + 1 gives 1..100, which matches the cumulative ranges built in
            // selectTestForSample.
            samplePercentage = new Random().nextInt(MAX_PERCENTAGE) + 1;
            savePercentage(context, samplePercentage);
        }
        return samplePercentage;
    }

    /**
     * The context must be non-null here; apply() writes to disk asynchronously.
     */
    void savePercentage(Context context, int percentage) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SAVED_PERCENTAGE_KEY, percentage);
        editor.apply();
    }
}
