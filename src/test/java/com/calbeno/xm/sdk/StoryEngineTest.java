package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calbeno.xm.sdk.common.rulesEngine.events.PresentationItem;
import com.calbeno.xm.sdk.common.rulesEngine.listeners.PresentationEventListener;
import com.calbeno.xm.sdk.common.rulesEngine.listeners.StoryEventListener;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The story engine's job: a rulesEngine story runs every second while the app is in front, shows
 * its invite after two page views, is heard by the listeners, and stays done across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEngineTest {

    static final String CONFIG = ("{'rulesEngine': {'stories': ["
            + "{'name': 'invite', 'steps': [{'type': 'checkPageViews', 'comparator': 'greaterEqual', 'value': 2},"
            + " {'type': 'showInvite', 'title': 'Tell us'}]},"
            + " {'name': 'probe', 'steps': [{'type': 'checkPageViews', 'value': 100}]}]}, 'invite': {}, 'survey': {}}")
            .replace('\'', '"');

    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start().useAsSdkEndpoints();
    }

    @Test
    public void storyShowsInviteAfterTwoPageViewsAndKeepsItsStateAcrossARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoryEngine.setStoryListener(new Recorder());
        StoryEngine.setPresentationListener(new Recorder());
        Core.startWithConfigurationJSON(app, CONFIG);
        Robolectric.buildActivity(Activity.class).setup();

        StoryEngine.incrementPageViews();
        waitFor(() -> events.contains("failed invite 0 checkPageViews INSTANT"));
        Thread.sleep(1200);
        assertEquals(1, Collections.frequency(events, "started invite"));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        StoryEngine.incrementPageViews();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertTrue(events.contains("stepStarted invite 1 showInvite"));
        assertFalse(events.contains("completed invite"));

        Activity inviteActivity = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        inviteActivity.findViewById(R.id.EXP_button_one).performClick();
        waitFor(() -> events.contains("completed invite"));
        assertTrue(events.toString(), events.contains("willPresent")
                && events.indexOf("willPresent") < events.indexOf("didPresent")
                && events.indexOf("didPresent") < events.indexOf("didStopPresenting"));
        assertTrue(events.contains("succeeded invite 0 checkPageViews"));
        assertTrue(events.contains("succeeded invite 1 showInvite"));

        // A restart builds the stories again from the configuration; the done story stays done
        // while the never-passing probe story shows the run loop going on.
        events.clear();
        Core.startWithConfigurationJSON(app, CONFIG);
        waitFor(() -> events.contains("started probe"));
        Thread.sleep(1200);
        assertFalse(events.toString(), events.contains("started invite"));
    }

    /** Waits for the run loop (a thread of its own), letting the main looper run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static class Recorder implements StoryEventListener, PresentationEventListener {
        @Override public void storyStarted(String id) { events.add("started " + id); }
        @Override public void stepStartedInStory(String id, int i, String step) { events.add("stepStarted " + id + " " + i + " " + step); }
        @Override public void stepSucceededInStory(String id, int i, String step) { events.add("succeeded " + id + " " + i + " " + step); }
        @Override public void stepFailedInStory(String id, int i, String step, String reason) { events.add("failed " + id + " " + i + " " + step + " " + reason); }
        @Override public void storyStopped(String id) { events.add("stopped " + id); }
        @Override public void storyCompleted(String id) { events.add("completed " + id); }
        @Override public void storyDisabled(String id) { events.add("disabled " + id); }
        @Override public void storyError(String id, String message) { events.add("error " + id + " " + message); }
        @Override public void willPresent(PresentationItem item) { events.add("willPresent"); }
        @Override public void didPresent(PresentationItem item) { events.add("didPresent"); }
        @Override public void didStopPresenting(PresentationItem item) { events.add("didStopPresenting"); }
    }
}
