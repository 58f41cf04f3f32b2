/*
 * Checks that opening and then stopping an activity drives StateManager's session and background
 * callbacks in a fixed order, and that every new session counts as a launch in TrackingContext's
 * PersistedState. A StandInServer is started once for the class, set as the SDK's endpoints and
 * stopped after the test. The test starts Core from a configuration JSON, then registers an
 * observer and a listener that both append to one list. Because they share that list, its order
 * shows how session and background events interleave. A second activity then checks that launch
 * counts and dates update, both in memory and in stored state.
 */
package com.calbeno.xm.sdk.common.stateTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.ApplicationEventListener;
import com.calbeno.xm.sdk.common.session.SessionEventObserver;
import com.calbeno.xm.sdk.predictive.tracker.PersistedState;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void activitiesStartAndEndSessionsAndEachSessionIsALaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session observer and the application listener are added only after Core has started.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"customerId\":\"c1\","
                + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s\",\"pageViews\":3,\"samplingRate\":100}]}");
        List<String> calls = new ArrayList<>();
        SessionEventObserver observer = new SessionEventObserver() {
            @Override public void sessionStarted() { calls.add("session started"); }
            @Override public void sessionEnded() { calls.add("session ended"); }
        };
        StateManager.getInstance().addSessionEventObserver(observer);
        StateManager.getInstance().setApplicationEventListener(new ApplicationEventListener() {
            @Override public void onApplicationStarted() { }
            @Override public void onApplicationStopped() { calls.add("app background"); }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // Stopping the only activity reports the session start, then the app going to the
        // background, then the session end, all before this assertion.
        assertEquals(List.of("session started", "app background", "session ended"), calls);
        // The same object is read again after the second activity, so the later assertions expect
        // it to be updated in place.
        PersistedState criteria = TrackingContext.getInstance().getState();
        assertEquals(1, criteria.getLaunchCount());
        Date firstLaunch = criteria.getFirstLaunchDate();
        Date lastLaunch = criteria.getLastLaunchDate();

        // The 5 ms pause makes the second launch time strictly later than the first, so after()
        // does not fail when both fall in the same millisecond.
        Thread.sleep(5);
        Robolectric.buildActivity(Activity.class).setup();
        // Index 3 is the first entry after the three that the first activity produced.
        assertEquals("session started", calls.get(3));
        assertEquals(2, criteria.getLaunchCount());
        assertEquals(firstLaunch, criteria.getFirstLaunchDate());
        assertTrue(criteria.getLastLaunchDate().after(lastLaunch));
        // Loading from the application reads the stored state, so this shows the count of 2 was
        // saved and is not held only in memory.
        assertEquals(2, PersistedState.load(app).getLaunchCount());
    }
}
