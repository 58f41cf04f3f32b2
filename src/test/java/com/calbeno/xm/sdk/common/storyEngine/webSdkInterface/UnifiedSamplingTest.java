/*
 * Tests Core.unifySamplingForWebView from start to finish. An invite shown in the app is pushed
 * into the WebView as a window.postMessage script. Messages the page posts through the JavaScript
 * bridge are stored in UnifiedSamplingStore and reported to the SDK listeners. SDKReady makes the
 * SDK send the custom parameters and every stored event to the page again, and malformed input is
 * ignored. PageView records each script instead of running it. post looks up the bridge object
 * registered under JS_INTERFACE_NAME and calls its postMessage by reflection, just as the page
 * would.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;


import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.WebSdkInterfaceListener;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.persistence.UnifiedSamplingStore;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Unified sampling: Core.unifySamplingForWebView bridges a page's web SDK and the mobile SDK. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSamplingTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Keeps every script the SDK runs in the page. */
    static class PageView extends WebView {
        /**
         * Scripts are kept in the order evaluateJavascript was called, and none are run, so the
         * page never answers on its own.
         */
        final List<String> scripts = new ArrayList<>();

        PageView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }
    }

    /**
     * The bridge is reached by reflection because the test never names its type. The string that
     * postMessage returns is passed back unchanged.
     */
    private static String post(WebView view, String message) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(WebSdkInterface.JS_INTERFACE_NAME);
        return (String) bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
    }

    @Test
    public void bridgesInvitesAndPageEventsAndKeepsThemAcrossRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"invite\":{},\"survey\":{},"
                + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s1\",\"pageViews\":1,\"samplingRate\":100}]}");
        Core.addCPPValue("plan", "gold");
        PageView page = new PageView(app);
        Core.unifySamplingForWebView(page);
        // Runs the main-looper work queued by unifySamplingForWebView before any events are
        // raised.
        shadowOf(Looper.getMainLooper()).idle();
        List<SdkEventType> heard = new ArrayList<>();
        CoreContext.getInstance().registerSdkEventListener(new WebSdkInterfaceListener() {
            @Override public void onStateChangeRequested(SdkEventType type) { heard.add(type); }
            // This callback records Unknown as a marker, so the list shows which of the two
            // callbacks was called and in what order.
            @Override public void onWebSDKEventReceived(SdkEventType type) { heard.add(SdkEventType.Unknown); }
        });

        // An invite shown in the app reaches the page.
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest script is checked, because the invite's message is the last thing sent
        // to the page.
        String last = page.scripts.get(page.scripts.size() - 1);
        assertTrue(last, last.startsWith("window.postMessage(") && last.contains("\"event\":\"InviteShown\"")
                && last.contains("\"surveyId\":\"s1\"") && last.contains("\"origin\":\"mobileSDK\""));

        // The page's event is kept, heard by the listeners and survives a restart.
        String data = post(page, "{\"event\":\"SurveyCompleted\",\"data\":{\"surveyId\":\"w9\"},\"time\":5}");
        assertTrue(data, data.contains("\"surveyId\":\"w9\""));
        // A single page message calls onWebSDKEventReceived first, recorded as Unknown, and then
        // onStateChangeRequested with SurveyCompleted.
        assertEquals(List.of(SdkEventType.Unknown, SdkEventType.SurveyCompleted), heard);
        List<String> kept = new ArrayList<>();
        UnifiedSamplingStore.load(app).getSortedEvents().forEach(e -> kept.add(e.getType() + " " + e.getSurveyId()));
        // The sorted list puts the page's event first and the app's invite second.
        assertEquals(List.of("SurveyCompleted w9", "InviteShown s1"), kept);
        // A new WebSdkInterface built on the application sees both events, so they are read from
        // storage and not from the bridge's own memory.
        assertEquals(2, new WebSdkInterface(app).getEvents().size());

        // SDKReady: the page is sent the custom parameters and every kept event again.
        page.scripts.clear();
        post(page, "{\"event\":\"SDKReady\",\"data\":{},\"time\":6}");
        // Three scripts: one with the custom parameters, then one for each stored event, in the
        // same order getSortedEvents gave above.
        assertEquals(3, page.scripts.size());
        assertTrue(page.scripts.get(0), page.scripts.get(0).contains("\"name\":\"plan\",\"value\":\"gold\""));
        assertTrue(page.scripts.get(1).contains("\"w9\"") && page.scripts.get(2).contains("\"s1\""));

        // A malformed message is ignored: nothing kept, nobody told, the data still answered.
        heard.clear();
        // Both non-JSON text and null get back the same string the SurveyCompleted message
        // returned.
        assertEquals(data, post(page, "{not json"));
        assertEquals(data, post(page, null));
        assertTrue(heard.isEmpty());
        assertEquals(2, UnifiedSamplingStore.load(app).getEvents().size());
    }
}
