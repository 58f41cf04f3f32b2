/*
 * Checks the StoryEngine property store and the properties sent with a story's survey. Scalar
 * properties are set, overwritten, incremented and removed, and multi-value string properties
 * collect into a list. A call whose type or flags differ from the stored property throws
 * ConfigurationMismatch, and an increment on a non-int or missing key throws
 * InvalidIncrementTarget; both leave the old value in place. The last test starts a configuration
 * with one non-autorun story whose showSurvey step points at the server, runs it, builds the
 * survey activity that was started and reads the URL its WebView loaded.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calbeno.xm.sdk.rulesEngine.StoryEngineContext;
import com.calbeno.xm.sdk.rulesEngine.properties.PropertyException;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The properties API of StoryEngine: set, get, increment, remove, multiple values, the refusals,
 * and the transmitted properties going with a story's survey. Each test uses keys of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEnginePropertiesTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the last test uses the server, through its base URL; it is started once for the
        // class.
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @Test
    public void propertiesAreSetReadIncrementedAndRemoved() throws Exception {
        StoryEngine.setIntProperty("visits", 1);
        StoryEngine.incrementIntProperty("visits");
        // 1, plus 1, plus 5 gives the 7 read below.
        StoryEngine.incrementIntProperty("visits", 5);
        StoryEngine.setStringProperty("plan", "gold");
        // A second set of the same type overwrites the first, so plan reads silver.
        StoryEngine.setStringProperty("plan", "silver");
        StoryEngine.setBoolProperty("vip", true);
        assertEquals(7, StoryEngine.getProperty("visits"));
        assertEquals("silver", StoryEngine.getProperty("plan"));
        assertEquals(true, StoryEngine.getProperty("vip"));

        StoryEngine.removeProperty("visits");
        assertNull(StoryEngine.getProperty("visits"));
    }

    @Test
    public void multipleValuesAccumulateAndMismatchesAndBadIncrementsAreRefused() throws Exception {
        StoryEngine.setStringProperty("tags", "a", true);
        StoryEngine.setStringProperty("tags", "b", true);
        // Values set with the multi-value flag come back as a list in the order they were added.
        assertEquals(Arrays.asList("a", "b"), StoryEngine.getProperty("tags"));

        StoryEngine.setIntProperty("count", 1);
        // Once count holds a single int, a string value, a multi-value int and the four-argument
        // form with the last flag false are all refused, so count stays 1.
        assertThrows(PropertyException.ConfigurationMismatch.class, () -> StoryEngine.setStringProperty("count", "2"));
        assertThrows(PropertyException.ConfigurationMismatch.class, () -> StoryEngine.setIntProperty("count", 2, true));
        assertThrows(PropertyException.ConfigurationMismatch.class, () -> StoryEngine.setIntProperty("count", 2, false, false));
        assertEquals(1, StoryEngine.getProperty("count"));

        StoryEngine.setStringProperty("name", "x");
        assertThrows(PropertyException.InvalidIncrementTarget.class, () -> StoryEngine.incrementIntProperty("name"));
        // tags is a string list and none does not exist; both are refused the same way as a plain
        // string.
        assertThrows(PropertyException.InvalidIncrementTarget.class, () -> StoryEngine.incrementIntProperty("tags"));
        assertThrows(PropertyException.InvalidIncrementTarget.class, () -> StoryEngine.incrementIntProperty("none"));
        assertEquals("x", StoryEngine.getProperty("name"));
    }

    @Test
    public void transmittedPropertiesAreSentWithTheStorysSurvey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"rulesEngine\": {\"stories\": [{\"name\": \"ask\", \"autorun\": false,"
                + " \"steps\": [{\"type\": \"showSurvey\", \"url\": \"" + server.getBaseUrl() + "/survey/s1\"}]}]}}");
        StoryEngine.setStringProperty("tier", "gold");
        StoryEngine.setStringProperty("colors", "red", true);
        StoryEngine.setStringProperty("colors", "blue", true);
        // With the last flag false this property is kept out of the survey URL, as the final
        // assertion checks.
        StoryEngine.setIntProperty("secret", 7, false, false);

        // runStories is called directly, so the started activity is there without waiting for the
        // run loop.
        StoryEngine.runStory("ask");
        StoryEngineContext.INSTANCE.runStories();
        Intent survey = shadowOf(app).getNextStartedActivity();
        // The intent names the activity class only as a string, so the class is loaded by name and
        // built with that intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(survey.getComponent().getClassName()).asSubclass(Activity.class), survey).setup().get();
        String url = shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();

        assertTrue(url, url.startsWith(server.getBaseUrl() + "/survey/s1?"));
        // The multi-value property is sent joined by a comma, percent-encoded as %2C, and the
        // story name is sent as fs_storyName.
        assertTrue(url, url.contains("tier=gold") && url.contains("colors=red%2Cblue") && url.contains("fs_storyName=ask"));
        assertFalse(url, url.contains("secret"));
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree that returns the first WebView found, or null if
        // there is none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
