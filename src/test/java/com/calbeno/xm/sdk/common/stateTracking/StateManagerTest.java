/*
 * Exercises StateManager as the application's activity lifecycle callbacks under Robolectric. The
 * tests cover a configuration change that must not background the app, a background check that is
 * delayed after a stop during a configuration change, and time spent on each network type. Before
 * each test, setUp resets the singleton, registers the new instance with the application and adds
 * an observer and a listener that append to calls. advance moves the shadow clock and then runs
 * the main-looper tasks that have fallen due. setNetwork replaces the active network info reported
 * by ConnectivityManager.
 */
package com.calbeno.xm.sdk.common.stateTracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.ApplicationEventListener;
import com.calbeno.xm.sdk.common.session.SessionEventObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * instrumentedPackages makes Robolectric instrument the classes of this package as well as the
 * test code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calbeno.xm.sdk.common.stateTracking")
public class StateManagerTest {
    private final List<String> calls = new ArrayList<>();
    private final SessionEventObserver observer = new SessionEventObserver() {
        @Override public void sessionStarted() { calls.add("session started"); }
        @Override public void sessionEnded() { calls.add("session ended"); }
    };
    private Application app;

    /**
     * Lets a test choose what isChangingConfigurations reports, so that a normal stop can pass for
     * a stop caused by a configuration change.
     */
    public static class ChangingActivity extends Activity {
        boolean changing;
        @Override public boolean isChangingConfigurations() { return changing; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreContext.getInstance().setApplication(app);
        // The reset comes before getInstance, so the instance registered below is a new one and no
        // state or observers carry over from an earlier test.
        StateManager.reset();
        StateManager stateManager = StateManager.getInstance();
        app.registerActivityLifecycleCallbacks(stateManager);
        stateManager.addSessionEventObserver(observer);
        stateManager.setApplicationEventListener(new ApplicationEventListener() {
            @Override public void onApplicationStarted() { }
            @Override public void onApplicationStopped() { calls.add("app stopped"); }
        });
    }

    /**
     * The clock moves first and the looper idles second, so delayed posts whose time has now
     * passed run within this call.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void configurationChangeDoesNotBackgroundTheApp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // recreate stops and destroys the activity and then builds a new one. After 3000 ms the
        // list holds only the session start, so the change was not treated as leaving the app.
        controller.recreate();
        advance(3000);
        assertEquals(List.of("session started"), calls);

        controller.pause().stop();
        assertEquals(List.of("session started", "app stopped", "session ended"), calls);
    }

    @Test
    public void delayedCheckBackgroundsOnceWhenNoActivityCameBack() {
        // The only activity stops while changing configurations and nothing replaces it.
        ActivityController<ChangingActivity> controller = Robolectric.buildActivity(ChangingActivity.class).setup();
        controller.get().changing = true;
        controller.pause().stop();
        // Moving 1999 ms and then 1 ms shows that the posted check runs exactly 2000 ms after the
        // stop and not one millisecond earlier.
        advance(1999);
        assertEquals(List.of("session started"), calls);
        advance(1);
        assertEquals(List.of("session started", "app stopped", "session ended"), calls);

        // The top one of two activities stops (check posted), then the other: backgrounded at
        // once, and the posted check must not background it a second time.
        calls.clear();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        second.pause().stop();
        first.pause().stop();
        // The 3000 ms covers the check the second activity posted. The expected list still holds
        // one background and one session end, so that check adds nothing once the app is already
        // backgrounded.
        advance(3000);
        assertEquals(List.of("session started", "app stopped", "session ended"), calls);
    }

    @Test
    public void networkTimeIsSharedByType() {
        // The network is set before the activity starts, so the first stretch of time is counted
        // as WIFI.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        advance(30_000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Each pause and resume comes right after a network switch, and the test relies on that
        // pair for the switch to be counted.
        controller.pause().resume();
        advance(10_000);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        controller.pause().resume();

        // The run spends 30 s on WIFI and 10 s on MOBILE, with no time disabled. These come out as
        // HIGH, LOW and NONE, and MOBILE is reported under the key CELLULAR.
        assertEquals("{\"WIFI\":\"HIGH\",\"CELLULAR\":\"LOW\",\"DISABLED\":\"NONE\"}",
                StateManager.getInstance().getNetworkTypeJSONObject().toString());
    }
}
