/*
 * Runs a three-story rulesEngine configuration end to end. The invite story waits for two page
 * views and shows the invite screen, ask is started by hand and shows a survey, and probe never
 * passes. Story and presentation callbacks go into the static events list through Recorder.
 * waitFor polls that list while giving the main looper time, since the stories run on a loop of
 * their own. After the invite is accepted, the same configuration is started again to check that a
 * completed story is not started again while the others keep running.
 */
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The story engine's job: a rulesEngine story runs every second while the app is in front, shows
 * its invite after two page views, is heard by the listeners, and stays done across a restart.
 * Accepting the invite opens no survey: the next story's showSurvey step shows its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEngineTest {

    /**
     * Single quotes keep the JSON readable and are swapped for double quotes; %s receives the
     * server's base URL through String.format.
     */
    private static final String CONFIG = ("{'rulesEngine': {'stories': ["
            + "{'name': 'invite', 'steps': [{'type': 'checkPageViews', 'comparator': 'greaterEqual', 'value': 2},"
            + " {'type': 'showInvite', 'title': 'Tell us'}]},"
            + " {'name': 'ask', 'autorun': false, 'steps': [{'type': 'showSurvey', 'url': '%s/survey/s1'}]},"
            + " {'name': 'probe', 'steps': [{'type': 'checkPageViews', 'value': 100}]}]}, 'invite': {}, 'survey': {}}")
            .replace('\'', '"');

    /**
     * Static and synchronized because the run loop's thread writes it while the test thread reads
     * it; it is cleared only before the restart.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @Test
    public void storyShowsInviteAfterTwoPageViewsAndKeepsItsStateAcrossARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoryEngine.setStoryListener(new Recorder());
        StoryEngine.setPresentationListener(new Recorder());
        String config = String.format(CONFIG, server.getBaseUrl());
        Core.startWithConfigurationJSON(app, config);
        // A resumed activity puts the app in front, which the run loop needs before it runs
        // stories.
        Robolectric.buildActivity(Activity.class).setup();

        StoryEngine.incrementPageViews();
        // With one page view the checkPageViews step fails with reason INSTANT, which shows that
        // the story has run.
        waitFor(() -> events.contains("failed invite 0 checkPageViews INSTANT"));
        Thread.sleep(1200);
        // After more than a second further runs have come, yet the invite story is heard as
        // started only once.
        assertEquals(1, Collections.frequency(events, "started invite"));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        StoryEngine.incrementPageViews();
        // The second view meets greaterEqual 2, and the run loop then requests the invite screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertTrue(events.contains("stepStarted invite 1 showInvite"));
        // The story stays incomplete while its invite is on screen.
        assertFalse(events.contains("completed invite"));

        ActivityController<InviteActivity> inviteActivity = Robolectric.buildActivity(InviteActivity.class, invite).setup();
        // Clicking EXP_button_one finishes the invite activity; tearing the activity down
        // afterwards lets the story complete.
        inviteActivity.get().findViewById(R.id.EXP_button_one).performClick();
        assertTrue(inviteActivity.get().isFinishing());
        inviteActivity.pause().stop().destroy();
        waitFor(() -> events.contains("completed invite"));
        assertTrue(events.toString(), events.contains("willPresent")
                && events.indexOf("willPresent") < events.indexOf("didPresent")
                && events.indexOf("didPresent") < events.indexOf("didStopPresenting"));
        assertTrue(events.contains("succeeded invite 0 checkPageViews"));
        assertTrue(events.contains("succeeded invite 1 showInvite"));

        // ask has autorun false, so it runs only on this call; its showSurvey step opens the
        // survey with the story name in the URL.
        StoryEngine.runStory("ask");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent survey = shadowOf(app).getNextStartedActivity();
        Activity surveyActivity = Robolectric.buildActivity(
                Class.forName(survey.getComponent().getClassName()).asSubclass(Activity.class), survey).setup().get();
        // Reuses the WebView search of SurveyManagementTest to find the page the survey loaded.
        String url = shadowOf(SurveyManagementTest.findWebView(surveyActivity.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/survey/s1?") && url.contains("fs_storyName=ask"));

        // A restart builds the stories again from the configuration; the done story stays done
        // while the never-passing probe story shows the run loop going on.
        events.clear();
        // A new start with the same configuration rebuilds the stories, while the kept state still
        // marks invite as done.
        Core.startWithConfigurationJSON(app, config);
        // probe fails on every run against a value of 100, so hearing it start proves the loop is
        // running again.
        waitFor(() -> events.contains("started probe"));
        // More than a second later, long enough for another run, invite has still not been
        // started.
        Thread.sleep(1200);
        assertFalse(events.toString(), events.contains("started invite"));
    }

    /** Waits for the run loop (a thread of its own), letting the main looper run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits eight seconds at most; each round runs 50 ms of main-looper time and then sleeps
        // 50 ms so the loop's thread can move on.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            // The failure message includes every recorded event, to show how far the story got.
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * One class serves both listener interfaces; each callback adds a space-separated line of its
     * name and arguments to events.
     */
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
