/*
 * Checks InviteActivity screens for IN_SESSION and EXIT_INVITE notification types. The checks
 * cover texts taken from string resources, accepting, the three ways of declining, a rotation and
 * the exit invite's thank-you screen. openInvite restarts Core with CONFIG for the given type and
 * resets the tracking state. It then installs a proxy invite listener that records every callback
 * name in heard, triggers eligibility and builds the activity from the intent the SDK started. All
 * parts run in order inside one test method and share the same application.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.PredictiveSurveyActivity;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    /**
     * %s is filled with the notification type. supportLandscape is true so that the rotation part
     * can change the orientation.
     */
    private static final String CONFIG = "{\"notificationType\":\"%s\",\"supportLandscape\":true,\"customerId\":\"c1\","
            + "\"invite\":{\"baseColor\":[0,90,160]},\"survey\":{},"
            + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s1\",\"pageViews\":1,\"samplingRate\":100}]}";
    private final List<String> heard = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start().useAsSdkEndpoints();
    }

    /** Starts the SDK through Core, makes the measure eligible and opens the invite screen it asks for. */
    private ActivityController<InviteActivity> openInvite(String notificationType) {
        // heard is cleared for each invite, so each part sees only its own callbacks.
        heard.clear();
        app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, String.format(CONFIG, notificationType));
        // The state is reset after each start, so a part does not begin with the tracking state
        // the previous part left behind.
        Core.resetState();
        // Every DefaultInviteListener method that is called adds its name to heard, whichever
        // callback it is.
        Predictive.setInviteListener((DefaultInviteListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DefaultInviteListener.class}, (p, m, a) -> heard.add(m.getName())));
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InviteActivity.class, intent).setup();
    }

    private static String text(InviteActivity activity, int id) {
        // The cast also covers buttons, since Button is a subclass of TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TrackingStates state() {
        return TrackingContext.getInstance().getState().getState();
    }

    /**
     * One method: the SDK keeps the first test's application in static state, so each part opens
     * its own invite within this test's application.
     */
    @Test
    public void inviteScreens() {
        inSessionInviteShowsItsTextsAndAcceptOpensTheSurvey();
        declineButtonBackAndXEachRecordTheDeclineAndClose();
        rotationRedrawsTheScreenOnceAndItsButtonsStillWork();
        exitSurveyInviteShowsItsTextsAndAcceptLeadsToTheThankYouScreenWhoseButtonCloses();
    }

    private void inSessionInviteShowsItsTextsAndAcceptOpensTheSurvey() {
        InviteActivity activity = openInvite("IN_SESSION").get();
        assertEquals(app.getString(R.string.EXP_Invite_InSession_InvitePage_Title), text(activity, R.id.EXP_textview_title));
        assertEquals(app.getString(R.string.EXP_Invite_InSession_InvitePage_Body), text(activity, R.id.EXP_textview_body));
        assertEquals(app.getString(R.string.EXP_Invite_InSession_AcceptButton), text(activity, R.id.EXP_button_one));
        assertEquals(app.getString(R.string.EXP_Invite_InSession_DeclineButton), text(activity, R.id.EXP_button_two));

        activity.findViewById(R.id.EXP_button_one).performClick();
        // Idling runs the work posted by the accept before the callback, the state and the started
        // survey are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.contains("onInviteCompleteWithAccept"));
        assertEquals(TrackingStates.SURVEY_DISPLAYED, state());
        assertTrue(activity.isFinishing());
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(PredictiveSurveyActivity.class.getName(), survey.getComponent().getClassName());
    }

    private void declineButtonBackAndXEachRecordTheDeclineAndClose() {
        // Way 0 is the decline button, way 1 is back and way 2 is the X button, and each way opens
        // a fresh invite.
        for (int way = 0; way < 3; way++) {
            InviteActivity activity = openInvite("IN_SESSION").get();
            if (way == 0) activity.findViewById(R.id.EXP_button_two).performClick();
            if (way == 1) activity.onBackPressed();
            if (way == 2) activity.findViewById(R.id.EXP_button_x).performClick();
            assertTrue("way " + way, heard.contains("onInviteCompleteWithDecline"));
            assertEquals(TrackingStates.INVITE_DECLINED, state());
            assertTrue(activity.isFinishing());
            // null means the decline started no other activity, so no survey was opened.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
    }

    private void rotationRedrawsTheScreenOnceAndItsButtonsStillWork() {
        ActivityController<InviteActivity> controller = openInvite("IN_SESSION");
        InviteActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The invite is rotated to landscape. After that the body container holds exactly one
        // child, so the content was drawn once and not added a second time.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.EXP_container_body)).getChildCount());
        assertEquals(app.getString(R.string.EXP_Invite_InSession_InvitePage_Body), text(activity, R.id.EXP_textview_body));
        assertEquals(app.getString(R.string.EXP_Invite_InSession_AcceptButton), text(activity, R.id.EXP_button_one));
        // The state is asserted straight after the click with no idle, so the accept changes it at
        // once.
        activity.findViewById(R.id.EXP_button_one).performClick();
        assertEquals(TrackingStates.SURVEY_DISPLAYED, state());
    }

    private void exitSurveyInviteShowsItsTextsAndAcceptLeadsToTheThankYouScreenWhoseButtonCloses() {
        InviteActivity activity = openInvite("EXIT_INVITE").get();
        assertEquals(app.getString(R.string.EXP_Invite_ExitSurvey_InvitePage_Title), text(activity, R.id.EXP_textview_title));
        assertEquals(app.getString(R.string.EXP_Invite_ExitSurvey_InvitePage_Body), text(activity, R.id.EXP_textview_body));
        assertEquals(app.getString(R.string.EXP_Invite_ExitSurvey_AcceptButton), text(activity, R.id.EXP_button_one));
        assertEquals(app.getString(R.string.EXP_Invite_ExitSurvey_DeclineButton), text(activity, R.id.EXP_button_two));

        activity.findViewById(R.id.EXP_button_one).performClick();
        assertTrue(heard.toString(), heard.contains("onInviteCompleteWithAccept"));
        assertEquals(TrackingStates.EXIT_INVITE_ACCEPTED, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the contents fade in anew
        assertEquals(app.getString(R.string.EXP_Invite_ThankYouPage_ThankYou), text(activity, R.id.EXP_textview_title));
        assertEquals(app.getString(R.string.EXP_Invite_ThankYouPage_ReachOut), text(activity, R.id.EXP_textview_body));
        assertEquals(app.getString(R.string.EXP_Invite_ThankYouPage_CloseThisWindow), text(activity, R.id.EXP_button_one));
        // An accepted exit invite keeps the activity open to show the thank-you screen.
        assertTrue(!activity.isFinishing());

        activity.findViewById(R.id.EXP_button_one).performClick();
        assertTrue(activity.isFinishing());
        // Closing the thank-you screen leaves the state at EXIT_INVITE_ACCEPTED.
        assertEquals(TrackingStates.EXIT_INVITE_ACCEPTED, state());
    }
}
