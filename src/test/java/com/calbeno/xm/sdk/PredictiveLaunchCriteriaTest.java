/*
 * Checks that Predictive counts launches: a measure with launchCount 2 stays ineligible on the
 * first launch, and its invite is presented on the second. Each launch is an Activity brought up
 * and torn down by Robolectric, followed by five seconds of main-looper time. The invite listener
 * is a dynamic proxy that records each callback's name with the number of eligible measures passed
 * to it.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PredictiveLaunchCriteriaTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is not kept in a field because no test reads from it; starting it points the
        // SDK's endpoints at it.
        StandInServer.start().useAsSdkEndpoints();
    }

    /** Each time the app comes to the front counts as a launch towards the measure's launchCount. */
    @Test
    public void theSecondLaunchMeetsAMeasureNeedingTwo() {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"invite\":{},\"survey\":{},"
                + "\"measures\":[{\"name\":\"twice\",\"surveyId\":\"twice\",\"launchCount\":2}]}");
        List<String> heard = new ArrayList<>();
        Predictive.setInviteListener((DefaultInviteListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DefaultInviteListener.class}, (proxy, method, args) -> {
                    // Every DefaultInviteListener method called here takes the eligible measures
                    // as its first argument; the first launch reports 0 and the second reports 1.
                    EligibleMeasureConfigurations measures = (EligibleMeasureConfigurations) args[0];
                    heard.add(method.getName() + " " + measures.getEligibleMeasureConfigurations().size());
                    return null;
                }));
        for (int launch = 1; launch <= 2; launch++) {
            // setup brings the activity to the resumed state, so the app is in front when the
            // check runs.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            Predictive.checkIfEligibleForSurvey();
            controller.pause().stop().destroy();
            // Five seconds of looper time let any delayed main-thread work from leaving the front
            // run before the next launch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(Arrays.asList("onInviteNotShownWithEligibilityFailed 0", "onInvitePresented 1"), heard);
    }
}
