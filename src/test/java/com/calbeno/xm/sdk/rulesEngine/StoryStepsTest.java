/*
 * Exercises the rules engine one pass at a time. start turns shorthand story strings into a
 * configuration JSON and starts Core with it. pass runs StoryEngineContext.INSTANCE.runStories
 * once. Each outcome is read from the events list that StoryEngineTest.Recorder appends to. Events
 * read as "<event> <story>", with the step index, step type and a failure kind added for step
 * events; stories() collects the story names for one event kind.
 */
package com.calbeno.xm.sdk.rulesEngine;

import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.StoryEngine;
import com.calbeno.xm.sdk.StoryEngineTest;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.standin.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The rules of steps and stories, one engine pass at a time; each test has stories of its own names. */
@RunWith(RobolectricTestRunner.class)
public class StoryStepsTest {

    /**
     * The same list object StoryEngineTest's Recorder appends to. listen clears it before each
     * test, so counts and exact-list checks see only that test's events.
     */
    private static final List<String> events = StoryEngineTest.events;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the returned server is not kept.
        StandInServer.start().useAsSdkEndpoints();
    }

    @Before
    public void listen() {
        events.clear();
        // A fresh Recorder is registered before each test, after the list is cleared.
        StoryEngine.setStoryListener(new StoryEngineTest.Recorder());
    }

    /** Starts Core with stories "name: {'stepType', fields}, ..." or "name: rest of the story", quotes as '. */
    private static void start(String... stories) {
        // Trace for "views: {'checkPageViews', 'value': 1}". split(": ", 2) gives "views" and the
        // rest, and a rest starting with '{' becomes "'steps': [{'checkPageViews', 'value': 1}]".
        // Each story is appended as "{'name': 'views', ...}", with commas between stories. The
        // regex then rewrites "{'checkPageViews'," to "{'type': 'checkPageViews',", and single
        // quotes become double quotes. A rest not starting with '{', such as "'autorun': false,
        // 'steps': [...]", is kept as written.
        StringBuilder json = new StringBuilder();
        for (String story : stories) {
            String[] parts = story.split(": ", 2);
            String body = parts[1].startsWith("{") ? "'steps': [" + parts[1] + "]" : parts[1];
            json.append(json.length() == 0 ? "" : ",").append("{'name': '").append(parts[0]).append("', ").append(body).append("}");
        }
        Core.startWithConfigurationJSON(RuntimeEnvironment.getApplication(),
                ("{'rulesEngine': {'stories': [" + json + "]}}").replaceAll("\\{'(\\w+)',", "{'type': '$1',").replace('\'', '"'));
    }

    private static void pass() {
        StoryEngineContext.INSTANCE.runStories();
    }

    /**
     * Iterates a copy of the list and keeps the second word of each entry starting with the event
     * and a space. "failed retry 0 checkSignificantEvent INSTANT" gives "retry" for "failed". The
     * TreeSet makes the comparison independent of order.
     */
    private static Set<String> stories(String event) {
        Set<String> names = new TreeSet<>();
        for (String e : events.toArray(new String[0])) {
            if (e.startsWith(event + " ")) names.add(e.split(" ")[1]);
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    @Test
    public void criteriaStepsPassOrFailAsTheirValuesSay() {
        start("views: {'checkPageViews', 'comparator': 'greater', 'value': 1}",
                "viewsNot: {'checkPageViews', 'comparator': 'less', 'value': 2}",
                "launches: {'checkLaunchCount', 'comparator': 'is', 'value': 1}",
                "launchesNot: {'checkLaunchCount', 'comparator': 'isNot', 'value': 1}",
                "days: {'CheckDaysElapsedStep', 'since': 'firstLaunch', 'comparator': 'lessEqual', 'value': 0}",
                "daysNot: {'CheckDaysElapsedStep', 'since': 'lastLaunch', 'comparator': 'greater', 'value': 0}",
                "event: {'checkSignificantEvent', 'name': 'buy', 'comparator': 'is', 'value': 3}",
                "eventNot: {'checkSignificantEvent', 'name': 'sell', 'value': 0}",
                "platform: {'platform', 'value': 'Android'}",
                "platformNot: {'platform', 'comparator': 'startsWith', 'value': 'iOS'}",
                "sampled: {'samplingRate', 'value': 100}",
                "sampledNot: {'samplingRate', 'value': 0}",
                "noInvite: {'checkInviteShown', 'comparator': 'none', 'timeframe': '7d'}",
                "inviteNot: {'checkInviteShown', 'comparator': 'any'}",
                "noSurvey: {'surveyShown', 'comparator': 'none'}",
                "surveyNot: {'surveyShown', 'comparator': 'any'}",
                "skipped: {'checkPageViews', 'value': 99, 'status': 'skipped'}");
        // Two page views: "greater than 1" passes and "less than 2" fails.
        StoryEngine.incrementPageViews();
        StoryEngine.incrementPageViews();
        StoryEngine.setSignificantEventCount("buy", 3);
        // One session start gives a launch count of 1, so "is 1" passes, "isNot 1" fails, and no
        // day has passed since the first or last launch.
        TrackingContext.getInstance().sessionStarted();
        pass();
        // A step with status skipped lets its story complete even though 99 page views were never
        // reached. samplingRate 100 passes and 0 fails, and no invite or survey has been shown
        // yet.
        assertEquals(set("days", "event", "launches", "noInvite", "noSurvey", "platform", "sampled", "skipped", "views"),
                stories("completed"));
        assertEquals(set("daysNot", "eventNot", "inviteNot", "launchesNot", "platformNot", "sampledNot", "surveyNot", "viewsNot"),
                stories("failed"));
    }

    @Test
    public void failingInstantStepIsRetriedAndFailingAbortStepStopsTheStory() {
        start("retry: {'checkSignificantEvent', 'name': 'retryKey', 'value': 1}",
                "abort: {'platform', 'value': 'iOS'}, {'platform', 'value': 'Android'}");
        // Both stories fail on their first step: retry's failure is INSTANT and abort's is
        // ABORT_STORY, which also stops the story.
        pass();
        pass();
        assertTrue(events.contains("failed retry 0 checkSignificantEvent INSTANT"));
        assertTrue(events.contains("failed abort 0 platform ABORT_STORY"));
        assertTrue(events.contains("stopped abort"));

        // Once the counted event reaches 1, the same failing step now passes on a later pass.
        StoryEngine.setSignificantEventCount("retryKey", 1);
        pass();
        pass();
        assertTrue(events.contains("completed retry"));
        // The retried step is re-evaluated without a second stepStarted event. The stopped story
        // is never started again, and its second step never starts.
        assertEquals(1, frequency(events, "stepStarted retry 0 checkSignificantEvent"));
        assertEquals(1, frequency(events, "started abort"));
        assertFalse(events.contains("stepStarted abort 1 platform"));
    }

    @Test
    public void repeatAfterStartsAFinishedStoryOverOnceItHasElapsed() throws InterruptedException {
        start("again: 'repeatAfter': '1s', 'steps': [{'platform', 'value': 'Android'}]",
                "once: {'platform', 'value': 'Android'}");
        // Two passes within the second still give one completion of each story.
        pass();
        pass();
        assertEquals(1, frequency(events, "completed again"));
        // A real 1.1 s wait, longer than the 1s repeatAfter, so the next pass starts "again" over
        // while "once", which has no repeatAfter, stays finished.
        Thread.sleep(1100);
        pass();
        assertEquals(2, frequency(events, "completed again"));
        assertEquals(1, frequency(events, "completed once"));
    }

    @Test
    public void runStoryRunsTheNamedStoryEachTimeItIsAsked() {
        // autorun false keeps the story out of normal passes until runStory asks for it.
        start("manual: 'autorun': false, 'steps': [{'platform', 'value': 'Android'}]");
        pass();
        assertTrue(events.isEmpty());
        StoryEngine.runStory("manual");
        // An unknown name adds no events, so the exact list below holds only the manual story's
        // four events.
        StoryEngine.runStory("unknown");
        pass();
        pass();
        assertEquals(Arrays.asList("started manual", "stepStarted manual 0 platform", "succeeded manual 0 platform",
                "completed manual"), events);
        // Asking again after completion runs the story a second time.
        StoryEngine.runStory("manual");
        pass();
        assertEquals(2, frequency(events, "completed manual"));
    }

    @Test
    public void checkPropertyStepsPassOrFailAsThePropertiesSetByStepsSay() {
        // Every story here runs in the same single pass. The checks see the values that the first
        // story's setProperty steps stored, and the value is still readable through getProperty
        // afterwards.
        start("set: {'setProperty', 'name': 'plan', 'value': 'gold'},"
                        + " {'setProperty', 'name': 'visits', 'value': 3}, {'setProperty', 'name': 'vip', 'value': true}",
                "plan: {'checkProperty', 'name': 'plan', 'value': 'gold'}",
                "planNot: {'checkProperty', 'name': 'plan', 'value': 'silver'}",
                "planIn: {'checkProperty', 'name': 'plan', 'comparator': 'in', 'value': ['silver', 'gold']}",
                "visits: {'checkProperty', 'name': 'visits', 'comparator': 'greater', 'value': 2}",
                "visitsNot: {'checkProperty', 'name': 'visits', 'comparator': 'less', 'value': 3}",
                "vip: {'checkProperty', 'name': 'vip', 'comparator': 'isNot', 'value': false}",
                "unset: {'checkProperty', 'name': 'nothing', 'value': 1}",
                "mismatch: {'checkProperty', 'name': 'visits', 'value': '3'}");
        pass();
        assertEquals("gold", StoryEngine.getProperty("plan"));
        assertEquals(set("plan", "planIn", "set", "visits", "vip"), stories("completed"));
        // An unset property fails, as does "less than 3" for the stored 3. A number compared
        // against the string '3' disables the story instead of failing it.
        assertEquals(set("planNot", "unset", "visitsNot"), stories("failed"));
        assertEquals(set("mismatch"), stories("disabled"));
    }
}
