/*
 * Each test builds a fresh React context and takes the package's first native module. It then
 * calls the module the way JS would and reads the events the context's device event emitter
 * recorded, flattened to name and survey id. One StandInServer answers the SDK's endpoints for all
 * tests. Events and the invite launch are posted to the main looper, so tests idle it before
 * asserting.
 */
package com.calbeno.xm.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.WebSdkInterface;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.standin.StandInServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The React Native module, called as the JS side calls it; its events read as JS receives them. */
@RunWith(RobolectricTestRunner.class)
public class CalbenoXMSdkModuleTest {
    /**
     * Started once for the whole class and stopped after the last test.
     */
    private static StandInServer server;
    private Application app;
    private ReactApplicationContext context;
    private CalbenoXMSdkModule module;
    /**
     * Values handed to promise-style callbacks, in call order; resolved::add serves as the
     * callback, so index n is the n-th answer.
     */
    private final List<Object> resolved = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void buildModule() {
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        module = (CalbenoXMSdkModule) new CalbenoXMSdkPackage().createNativeModules(context).get(0);
    }

    /**
     * The emitter's live list of recorded events; clearing it drops what earlier steps emitted.
     */
    private List<RCTDeviceEventEmitter.Event> emitted() {
        return context.getJSModule(RCTDeviceEventEmitter.class).emitted;
    }

    /** The emitted events as "name surveyId". */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (RCTDeviceEventEmitter.Event e : emitted()) {
            // Example: an onInvitePresented event with surveyId rn becomes onInvitePresented rn,
            // while an event without surveyId, such as onStarted, is just its name.
            Object surveyId = ((WritableMap) e.data()).toHashMap().get("surveyId");
            names.add(e.eventName() + (surveyId == null ? "" : " " + surveyId));
        }
        return names;
    }

    private static String config(String type) {
        // One measure with survey id rn, eligible after a single page view and sampled at 100%, so
        // one incrementPageViews followed by checkEligibility presents its invite.
        return "{\"notificationType\":\"" + type + "\",\"invite\":{},\"survey\":{},"
                + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"rn\",\"pageViews\":1,\"samplingRate\":100}]}";
    }

    @Test
    public void jsStartsSetsAndReadsCppsAndHearsEligibility() {
        module.start();
        module.setCPP("plan", "gold");
        module.getCPP("plan", resolved::add);
        module.getAllCPPs(resolved::add);
        module.resetState();
        // Checked right after resetState with no page views yet, so eligibility fails; three page
        // views later the checkout_survey measure of the plain start's configuration is presented.
        module.checkEligibility();
        for (int visit = 1; visit <= 3; visit++) {
            module.incrementPageViews();
        }
        module.checkEligibility();
        // Runs the posted work so the events reach the emitter before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("gold", resolved.get(0));
        assertEquals("gold", ((WritableMap) resolved.get(1)).toHashMap().get("plan"));
        // Only three events are expected: setting and reading CPPs and resetState emit nothing.
        assertEquals(List.of("onStarted", "onInviteNotShownWithEligibilityFailed", "onInvitePresented checkout_survey"), events());
    }

    @Test
    public void customInvitesOfEachTypeGoToJsAndOtherTypesOrDisablingGetTheSdkInvite() {
        for (String type : new String[]{"CONTACT", "EXIT_SURVEY", "IN_SESSION"}) {
            module.startWithConfigurationJson(config(type));
            // Clears the previous round's state, so one page view again makes the user eligible.
            module.resetState();
            module.setCustomInviteEnabled(true, type);
            emitted().clear();
            module.incrementPageViews();
            module.checkEligibility();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type, List.of("shouldShowCustomInvite rn", "onInvitePresented rn"), events());
            module.customInviteDeclined();
            // Declining the custom invite adds a third event for the same survey.
            assertEquals(type, "onInviteCompleteWithDecline rn", events().get(2));
        }
        // A contact listener shows contact invites only; an in-session one gets the SDK's invite.
        for (boolean contactEnabled : new boolean[]{true, false}) {
            // The configuration is still IN_SESSION from the last round. Enabling CONTACT replaces
            // the earlier IN_SESSION setting, and disabling removes it, so both rounds show the
            // SDK's invite with no shouldShowCustomInvite.
            module.setCustomInviteEnabled(contactEnabled, "CONTACT");
            module.resetState();
            emitted().clear();
            module.incrementPageViews();
            module.checkEligibility();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("onInvitePresented rn"), events());
        }
    }

    @Test
    public void contactSentWithoutANetworkReachesJsAsACancelledInvite() {
        module.startWithConfigurationJson(config("CONTACT"));
        module.resetState();
        module.incrementPageViews();
        module.checkEligibility();
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK's invite starts InviteActivity; its intent is built into a real activity so the
        // test can click through it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        invite.findViewById(R.id.EXP_button_two).performClick(); // email
        // Advances the main looper clock one second so delayed work from the email choice runs
        // before the form is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Removing the active network after choosing email but before submitting makes the send
        // fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TextView) invite.findViewById(R.id.EXP_edittext_contact_details)).setText("ann@example.com");
        emitted().clear();
        invite.findViewById(R.id.EXP_button_one).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onInviteCancelledWithNetworkError rn"), events());
    }

    @Test
    public void contactTypesCrossTheBridge() {
        module.startWithConfigurationJson(config("CONTACT"));
        module.setContactDetails("a@example.org", "email");
        module.setContactDetails("+15550100", "phone");
        module.setPreferredContactType("phone");
        module.getContactDetails("email", resolved::add);
        // Types are matched case-sensitively on the bridge: Email resolves to null while email
        // finds the address.
        module.getContactDetails("Email", resolved::add);
        module.getPreferredContactType(resolved::add);
        module.getAllContactDetails(resolved::add);

        assertEquals("a@example.org", resolved.get(0));
        assertNull(resolved.get(1));
        assertEquals("phone", resolved.get(2));
        // All details come back keyed by the lower case type names.
        assertEquals(Map.of("email", "a@example.org", "phone", "+15550100"),
                ((WritableMap) resolved.get(3)).toHashMap());
    }

    /** A wrapper view as react-native-webview's, exposing the native web view through getWebView(). */
    public static class WebViewWrapper extends FrameLayout {
        private final WebView webView;

        public WebViewWrapper(Context context, WebView webView) {
            super(context);
            this.webView = webView;
        }

        public WebView getWebView() {
            return webView;
        }
    }

    /**
     * Tag 1 holds a web view directly, tag 2 holds one inside a wrapper, tag 3 holds a plain view
     * and tag 4 holds no view. The last two must pass without error, and both web views must get
     * the JS interface.
     */
    @Test
    public void unifiesSamplingForTheWebViewOfAReactTag() {
        module.startWithConfigurationJson(config("IN_SESSION"));
        UIManagerModule uiManager = new UIManagerModule(context);
        context.addNativeModule(uiManager);
        WebView direct = new WebView(app);
        WebView wrapped = new WebView(app);
        uiManager.addView(1, direct);
        uiManager.addView(2, new WebViewWrapper(app, wrapped));
        uiManager.addView(3, new View(app));

        for (int tag = 1; tag <= 4; tag++) {
            module.unifySamplingForWebViewWithReactTag(tag);
        }
        // Applies the posted work before the interfaces are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(direct).getJavascriptInterface(WebSdkInterface.JS_INTERFACE_NAME));
        assertNotNull(shadowOf(wrapped).getJavascriptInterface(WebSdkInterface.JS_INTERFACE_NAME));
    }
}
