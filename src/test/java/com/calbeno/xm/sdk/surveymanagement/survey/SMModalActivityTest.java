/*
 * Opens a MODAL survey twice and closes it with the X button each time. The first close comes on
 * an ordinary survey page and the second on a thank-you page. openAndLoad shows the survey and
 * builds the started SMModalActivity. It then finishes the page and hands the JavaScript result
 * callback a JSON-encoded HTML document, standing in for the page content. The test checks the
 * tracking state each close leaves behind: INVITE_DECLINED before the thank-you page and
 * SURVEY_COMPLETED after it.
 */
package com.calbeno.xm.sdk.surveymanagement.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.SurveyManagement;
import com.calbeno.xm.sdk.SurveyManagementTest;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.core.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.standin.StandInServer;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMModalActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints(); // its threads are daemons
    }

    @Test
    public void closeAbortsBeforeTheThankYouPageAndCompletesAfterIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The survey URL points at the StandInServer, and presentationMode MODAL makes
        // showSurveyForName start SMModalActivity.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"surveyManagement\":{\"surveys\":["
                + "{\"name\":\"Feedback\",\"url\":\"" + server.getBaseUrl() + "/s/feedback\",\"presentationMode\":\"MODAL\"}]}}");
        // Lets startup work queued on the main looper finish before the first show.
        shadowOf(Looper.getMainLooper()).idle();

        // A page whose hidden CurrentPageId is Page1 is not the thank-you page, so closing it
        // counts as declining.
        SMModalActivity aborted = openAndLoad("<html><body><input type=\"hidden\" name=\"CurrentPageId\" value=\"Page1\"></body></html>");
        aborted.findViewById(R.id.EXP_button_x).performClick();
        assertTrue(aborted.isFinishing());
        assertEquals(TrackingStates.INVITE_DECLINED, TrackingContext.getInstance().getTrackerState().getType());

        // A hidden CurrentPageId of Submit inside a form marks the thank-you page. The activity
        // stays open until X is pressed, and the close then counts as a completion.
        SMModalActivity completed = openAndLoad("<html><body><form><input value=\"Submit\" name=\"CurrentPageId\" "
                + "id=\"CurrentPageId\" type=\"hidden\"></form></body></html>");
        assertFalse(completed.isFinishing());
        completed.findViewById(R.id.EXP_button_x).performClick();
        assertTrue(completed.isFinishing());
        assertEquals(TrackingStates.SURVEY_COMPLETED, TrackingContext.getInstance().getTrackerState().getType());
    }

    /** Opens the survey and has its web view finish a page whose document is this HTML. */
    private static SMModalActivity openAndLoad(String html) {
        // Both calls reuse the survey set up by the test, and each builds the activity from the
        // next started intent.
        SurveyManagement.showSurveyForName("Feedback");
        SMModalActivity activity = Robolectric.buildActivity(SMModalActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        WebView webView = SurveyManagementTest.findWebView(activity.getWindow().getDecorView());
        // Finishing the page must make the client evaluate JavaScript; the next line reads that
        // evaluation's callback.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // evaluateJavascript results arrive JSON-encoded, so the HTML is passed as a JSON string
        // literal.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson(html));
        return activity;
    }
}
