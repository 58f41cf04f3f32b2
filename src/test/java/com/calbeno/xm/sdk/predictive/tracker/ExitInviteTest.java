/*
 * Drives an EXIT_INVITE measure through its notification paths. An accepted invite that is then
 * cancelled posts nothing. If the app returns to the front before the delay, nothing is posted
 * until it is left again. Tapping the notification opens PredictiveSurveyActivity, and a refresh
 * after the notification has fired schedules no second one. Once the survey has been shown and the
 * state reset, a new exit invite gets its own notification. acceptExitInviteAndLeaveApp handles
 * the invite screens and moves the app to the background. advance runs the main looper and the
 * WorkManager thread, because the delayed work runs on that thread.
 */
package com.calbeno.xm.sdk.predictive.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.sdk.SurveyManagementTest;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.PredictiveSurveyActivity;
import com.calbeno.xm.sdk.surveymanagement.services.NotificationServiceImpl;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExitInviteTest {
    /**
     * With pageViews set to 1, a single incrementPageViews call reaches the measure's page-view
     * count.
     */
    private static final String CONFIG = "{\"notificationType\":\"EXIT_INVITE\",\"invite\":{},\"survey\":{},"
            + "\"measures\":[{\"name\":\"Exit\",\"surveyId\":\"exit_survey\",\"pageViews\":1,\"samplingRate\":100}]}";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void acceptedExitInviteNotifiesInTheBackgroundUnlessCancelledOrBackInFrontAndItsTapOpensTheSurvey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, CONFIG);
        ShadowNotificationManager notifications = shadowOf(manager(app));

        // Cancelled before it fires: no notification, back to tracking.
        acceptExitInviteAndLeaveApp(app);
        Predictive.cancelPendingInvites();
        // Waiting twice the notification delay makes sure any scheduled notification would already
        // have fallen due.
        advance(Duration.ofSeconds(NotificationServiceImpl.NOTIFICATION_DELAY_SECONDS * 2));
        assertEquals(0, notifications.size());
        // After the cancel, the tracker goes back to TRACKING instead of staying
        // EXIT_INVITE_ACCEPTED.
        assertEquals(TrackingStates.TRACKING, TrackingContext.getInstance().getTrackerState().getType());

        // Back in front before it is posted: nothing is posted and the invite stays accepted until
        // the app is left again.
        acceptExitInviteAndLeaveApp(app);
        // The new activity keeps the app in front for the whole delay and is kept so it can be
        // stopped later.
        ActivityController<Activity> back = Robolectric.buildActivity(Activity.class).setup();
        advance(Duration.ofSeconds(NotificationServiceImpl.NOTIFICATION_DELAY_SECONDS * 2));
        assertEquals(0, notifications.size());
        assertEquals(TrackingStates.EXIT_INVITE_ACCEPTED, TrackingContext.getInstance().getTrackerState().getType());
        // Stopping it backgrounds the app again, and a single delay is then enough for the
        // notification to be posted.
        back.pause().stop();
        advance(Duration.ofSeconds(NotificationServiceImpl.NOTIFICATION_DELAY_SECONDS));
        Notification notification = notifications.getNotification(NotificationServiceImpl.NOTIFICATION_ID);
        assertNotNull(notification);
        // The notification's channel must be registered with the manager for it to show on newer
        // Android versions.
        assertNotNull(manager(app).getNotificationChannel(notification.getChannelId()));

        // Sending the content PendingIntent acts like a tap. Idling runs the start, so the survey
        // intent is the next started activity.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(PredictiveSurveyActivity.class.getName(), survey.getComponent().getClassName());

        // Refreshing after the notification fired schedules no second one.
        manager(app).cancelAll();
        TrackingContext.getInstance().refreshPendingInvites();
        advance(Duration.ofSeconds(NotificationServiceImpl.NOTIFICATION_DELAY_SECONDS * 2));
        assertEquals(0, notifications.size());

        // Once its survey is shown, a later exit invite gets a notification of its own.
        ActivityController<PredictiveSurveyActivity> shown = Robolectric.buildActivity(PredictiveSurveyActivity.class, survey).setup();
        WebView webView = SurveyManagementTest.findWebView(shown.get().getWindow().getDecorView());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shown.pause().stop().destroy();
        // The state is reset before the next invite is accepted.
        Core.resetState();
        acceptExitInviteAndLeaveApp(app);
        advance(Duration.ofSeconds(NotificationServiceImpl.NOTIFICATION_DELAY_SECONDS));
        assertEquals(1, notifications.size());
    }

    /** Opens the app, accepts the exit invite on the invite screen, then sends the app to the background. */
    private static void acceptExitInviteAndLeaveApp(Application app) {
        // The host activity stays open while the invite is handled. It is stopped last, so the app
        // only goes to the background after the invite screen is destroyed.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity takes the intent the eligibility check started, and it must be
        // for InviteActivity.
        Intent inviteIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), inviteIntent.getComponent().getClassName());
        ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class, inviteIntent).setup();
        invite.get().findViewById(R.id.EXP_button_one).performClick(); // accept
        assertEquals(TrackingStates.EXIT_INVITE_ACCEPTED, TrackingContext.getInstance().getTrackerState().getType());
        invite.get().findViewById(R.id.EXP_button_one).performClick(); // close the thank-you screen
        assertTrue(invite.get().isFinishing());

        invite.pause().stop().destroy();
        host.pause().stop();
        // Runs whatever the background transition posted to the main looper, so the caller starts
        // from a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Advances the clock, running what falls due on the main looper and on WorkManager's thread. */
    private static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Only threads named WorkManager that are still alive are idled; a looper on a dead thread
        // is skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("WorkManager".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper idles a second time to run anything the WorkManager work posted back to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
