/*
 * Checks the local start paths of Core: from an asset file, from a JSON string, and the default
 * Core.start, with the listener's callbacks recorded as strings. VALID and listen are shared with
 * the other test classes in this package, which start the SDK with VALID and read the same labels.
 * Refused inputs must fail without starting the core. A refused configuration that follows a good
 * one leaves the good one in force.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.internal.BaseProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {
    /**
     * Holds one measure with a surveyId, pageViews of 2 and samplingRate of 100, plus the
     * notificationType, invite and survey sections; getRawJSON must return this text unchanged.
     */
    static final String VALID = "{\"notificationType\":\"IN_SESSION\",\"appName\":\"Demo\",\"invite\":{},\"survey\":{},"
            + "\"measures\":[{\"surveyId\":\"s1\",\"pageViews\":2,\"samplingRate\":100}]}";

    /** Records the listener's callbacks as "started", "started:ERROR" or "failed:ERROR". */
    static List<String> listen() {
        List<String> heard = new ArrayList<>();
        // Replaces any listener set before, so each call hears only the starts that follow it.
        Core.setSDKListener(new Core.CalbenoSDKListener() {
            @Override public void onSDKStarted() { heard.add("started"); }
            @Override public void onSDKStarted(Core.CalbenoError error, String message) { heard.add("started:" + error); }
            @Override public void onSDKFailedToStart(Core.CalbenoError error, String message) { heard.add("failed:" + error); }
        });
        return heard;
    }

    @Test
    public void refusedConfigurationsFailAndGoodOnesStartFromAssetsAndFromJson() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = listen();

        Core.startWithConfiguration(app, "missing.json");
        // Cut-off JSON and a top-level array both fail as INVALID_CONFIGURATION, the same as a
        // configuration that no product accepts.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",");
        Core.startWithConfigurationJSON(app, "[1]");
        // Base section present, but the only product section (Predictive) lacks its surveyId.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"measures\":[{}]}");
        assertEquals(Arrays.asList("failed:CONFIGURATION_FILE_NOT_FOUND", "failed:INVALID_CONFIGURATION",
                "failed:INVALID_CONFIGURATION", "failed:INVALID_CONFIGURATION"), heard);
        assertEquals(false, BaseProduct.isCoreStarted());

        heard.clear();
        // With no configuration argument the start loads the app's default configuration, whose
        // customer id is checked below.
        Core.start(app);
        assertEquals(Arrays.asList("started"), heard);
        assertTrue(BaseProduct.isCoreStarted());
        assertEquals("example-customer", CoreContext.getInstance().getConfiguration().getCustomerId());

        heard.clear();
        Core.startWithConfigurationJSON(app, VALID);
        // An empty object fails and does not replace the configuration loaded from VALID.
        Core.startWithConfigurationJSON(app, "{}");
        assertEquals(Arrays.asList("started", "failed:INVALID_CONFIGURATION"), heard);
        assertEquals(VALID, CoreContext.getInstance().getConfiguration().getRawJSON());
    }
}
