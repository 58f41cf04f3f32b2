/*
 * Exercises the Predictive API against five measures: buys (two buy events), views (three page
 * views), rare (sampling rate 0), exit (EXIT_INVITE) and contact (CONTACT). Before each test the
 * SDK is started with that configuration and resetState clears any counters. A proxy listener then
 * records each callback with the chosen measure's survey id. check runs the eligibility check,
 * drains the main looper and returns the next activity the application was asked to start, so a
 * test can tell whether the default invite screen opened. Persisted tracking state is read back
 * through PersistedState to check what custom invites left behind.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomContactInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomExitSurveyInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomInSessionInviteListener;
import com.calbeno.xm.sdk.predictive.tracker.PersistedState;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;
import com.calbeno.xm.sdk.surveymanagement.SurveyManagementContext;
import com.calbeno.xm.standin.ContactService;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PredictiveTest {
    /**
     * rare can never pass sampling at a rate of 0, which produces the sampling-failed callback;
     * exit and contact carry their own notificationType, so they go to the exit and contact
     * listeners.
     */
    private static final String CONFIG = "{\"notificationType\":\"IN_SESSION\",\"invite\":{},\"survey\":{},\"measures\":["
            + "{\"name\":\"buys\",\"surveyId\":\"buys\",\"significantEventThresholds\":{\"buy\":2}},"
            + "{\"name\":\"views\",\"surveyId\":\"views\",\"pageViews\":3},"
            + "{\"name\":\"rare\",\"surveyId\":\"rare\",\"significantEventThresholds\":{\"rare\":1},\"samplingRate\":0},"
            + "{\"name\":\"exit\",\"surveyId\":\"exit\",\"significantEventThresholds\":{\"leave\":1},\"notificationType\":\"EXIT_INVITE\"},"
            + "{\"name\":\"contact\",\"surveyId\":\"contact\",\"significantEventThresholds\":{\"call\":1},\"notificationType\":\"CONTACT\"}]}";

    private static StandInServer server;
    private final List<String> heard = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application; a real process keeps its first one.
        SurveyManagementContext.INSTANCE.prepare(app);
        Core.startWithConfigurationJSON(app, CONFIG);
        // Resetting after the start clears counters and state left by an earlier test, so every
        // test begins from zero.
        Core.resetState();
        Predictive.setInviteListener(listener(DefaultInviteListener.class));
    }

    /** Records each callback with the chosen measure's survey id. */
    private BaseInviteListener listener(Class<?>... types) {
        return (BaseInviteListener) Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            // Object's own methods are answered without being recorded: equals compares identity,
            // hashCode is 0 and toString is a fixed text.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
            }
            // Callbacks without arguments record just the method name; a survey id is added only
            // when the argument carries a chosen measure.
            Object arg = args == null ? null : args[0];
            heard.add(method.getName() + (arg instanceof EligibleMeasureConfigurations
                    && ((EligibleMeasureConfigurations) arg).getChosenEligibleMeasureConfiguration() != null
                    ? " " + ((EligibleMeasureConfigurations) arg).getChosenEligibleMeasureConfiguration().getSurveyId() : ""));
            return null;
        });
    }

    private Intent check() {
        Predictive.checkIfEligibleForSurvey();
        // Idling runs the main-thread work the check posted, so any activity start it leads to is
        // visible at once.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also consumes the intent, so each check sees only the activities
        // started since the previous one.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String activity(Intent intent) {
        // Keeps only the simple class name, dropping everything up to and including the last dot.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void thirdPageViewPresentsTheInvite() {
        Predictive.incrementPageViews();
        assertNull(check());
        Predictive.incrementPageViews();
        assertNull(check());
        Predictive.incrementPageViews();
        // The third view reaches the views measure's pageViews of 3; the first two checks fail
        // eligibility and, having no chosen measure, record no id.
        assertEquals("InviteActivity", activity(check()));
        assertEquals(Arrays.asList("onInviteNotShownWithEligibilityFailed", "onInviteNotShownWithEligibilityFailed",
                "onInvitePresented views"), heard);
    }

    @Test
    public void significantEventsCountSetAndResetTowardsTheirThreshold() {
        Predictive.incrementSignificantEventCountWithKey("buy");
        Predictive.setSignificantEventCount("rare", 1);
        // Setting and then resetting rare leaves it at 0, so its sampling is never tried.
        Predictive.resetSignificantEventCount("rare");
        assertNull(check());
        Predictive.setSignificantEventCount("buy", 5);
        Predictive.setSignificantEventCount("leave", 1);
        // resetSignificantEvents clears every key, taking buy from 5 and leave from 1 back to 0,
        // so this check fails as well.
        Predictive.resetSignificantEvents();
        assertNull(check());
        Predictive.incrementSignificantEventCountWithKey("buy");
        // Two fresh increments after the reset reach the buys threshold of 2.
        Predictive.incrementSignificantEventCountWithKey("buy");
        assertEquals("InviteActivity", activity(check()));
        assertEquals(Arrays.asList("onInviteNotShownWithEligibilityFailed", "onInviteNotShownWithEligibilityFailed",
                "onInvitePresented buys"), heard);
    }

    @Test
    public void criteriaAndContactDetailsOutliveARestart() {
        Predictive.incrementPageViews();
        Predictive.incrementPageViews();
        Predictive.incrementSignificantEventCountWithKey("buy");
        Predictive.setContactDetails(ContactType.Email, "me@example.org");
        Predictive.setPreferredContactType(ContactType.Email);
        // A new process loads the persisted state and is started with a fresh configuration.
        TrackingContext.getInstance().initializeState(app);
        Core.startWithConfigurationJSON(app, CONFIG);
        assertEquals("me@example.org", Predictive.getContactDetails(ContactType.Email));
        assertEquals(ContactType.Email, Predictive.getPreferredContactType());
        assertEquals(2, TrackingContext.getInstance().getPageViews());
        // Together with the buy counted before the reload this makes 2, the buys threshold.
        Predictive.incrementSignificantEventCountWithKey("buy");
        check();
        // No eligibility failure is heard, because the earlier increments had no check after them.
        assertEquals(Arrays.asList("onInvitePresented buys"), heard);
    }

    @Test
    public void aSampledOutUserIsNotInvited() {
        Predictive.incrementSignificantEventCountWithKey("rare");
        // The measure is eligible through its event but sampled out at rate 0, so no activity
        // opens and the callback names rare.
        assertNull(check());
        assertEquals(Arrays.asList("onInviteNotShownWithSamplingFailed rare"), heard);
    }

    @Test
    public void aCustomInviteAcceptedOpensTheSurveyAndOneDeclinedIsRecorded() {
        // A custom in-session listener receives showInvite instead of the invite screen opening,
        // so the check below starts no activity.
        Predictive.setInviteListener(listener(CustomInSessionInviteListener.class));
        Predictive.setSignificantEventCount("buy", 2);
        assertNull(check());
        // Accepting the custom invite opens the survey activity directly.
        Predictive.customInviteAccepted();
        assertEquals("PredictiveSurveyActivity", activity(shadowOf(app).getNextStartedActivity()));

        // After the reset the same measure can be offered again for the decline path.
        Core.resetState();
        Predictive.setSignificantEventCount("buy", 2);
        check();
        Predictive.customInviteDeclined();
        // The decline is kept in the persisted tracking state.
        assertEquals(TrackingStates.INVITE_DECLINED, PersistedState.load(app).getState());
        assertEquals(Arrays.asList("showInvite buys", "showInvite buys"), heard);
    }

    @Test
    public void aCustomContactInviteAcceptedSendsThePreferredContactDetails() throws InterruptedException {
        // The proxy implements both interfaces, so it hears the contact callbacks as well as
        // default ones such as onInvitePresented.
        Predictive.setInviteListener(listener(CustomContactInviteListener.class, DefaultInviteListener.class));
        Predictive.incrementSignificantEventCountWithKey("call");
        assertNull(check());
        // This first accept comes before any contact details are set and gives onContactMissing;
        // the second accept sends the preferred email.
        Predictive.customInviteAccepted();
        Predictive.setContactDetails(ContactType.Email, "me@example.org");
        Predictive.setPreferredContactType(ContactType.Email);
        Predictive.customInviteAccepted();
        // The send finishes off the main thread, so this polls up to 100 times at 50 ms for the
        // fifth callback.
        for (int i = 0; i < 100 && heard.size() < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("showInvite contact", "onInvitePresented contact", "onContactMissing",
                "onInviteCompleteWithAccept contact", "onSurveyCompleted contact"), heard);
        // The first body received by the server's contact service holds the address in its email
        // field.
        assertEquals("me@example.org", server.getContactService().getReceived().get(0).get("email").getAsString());
        assertEquals(TrackingStates.SURVEY_COMPLETED, PersistedState.load(app).getState());
    }

    @Test
    public void cancelPendingInvitesDropsAnAcceptedExitInvitesNotification() {
        // With a custom exit listener, accepting stores EXIT_INVITE_ACCEPTED; cancelling before
        // sessionEnded leaves the notification service with no scheduled measure afterwards.
        Predictive.setInviteListener(listener(CustomExitSurveyInviteListener.class));
        Predictive.incrementSignificantEventCountWithKey("leave");
        check();
        Predictive.customInviteAccepted();
        assertEquals(TrackingStates.EXIT_INVITE_ACCEPTED, PersistedState.load(app).getState());
        Predictive.cancelPendingInvites();
        TrackingContext.getInstance().sessionEnded();
        assertNull(TrackingContext.getInstance().getNotificationService().getScheduledMeasure());
        // A second check offers the exit measure again, recorded as the second showInvite.
        check();
        assertEquals(Arrays.asList("showInvite exit", "showInvite exit"), heard);
    }
}
