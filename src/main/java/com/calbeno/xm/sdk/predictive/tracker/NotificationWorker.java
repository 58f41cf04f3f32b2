/*
 * Posts the one local notification for an accepted exit invite and opens the scheduled measure's
 * survey when it is tapped. It runs as a WorkManager job and reads everything from the
 * TrackingContext singleton: the measure from its notification service and the texts from its
 * strings provider. If either is missing, it fails without posting. After posting, it marks the
 * notification as fired on the service; TrackingContext reads that flag when a session starts or a
 * survey is shown.
 */
package com.calbeno.xm.sdk.predictive.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.PredictiveSurveyActivity;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.SurveyActivity;
import com.calbeno.xm.sdk.surveymanagement.services.NotificationServiceImpl;

/**
 * Posts the local notification of an accepted exit invite, scheduled by NotificationServiceImpl.
 * Its texts are the local-notification texts of the tracking context's strings provider (a story's
 * sendSurveyNotification step sets its own), and tapping it opens the measure's survey.
 */
public class NotificationWorker extends Worker {
    /** The notification channel of the SDK's invite notifications. */
    public static final String CHANNEL_ID = "com.calbeno.xm.sdk.INVITE_NOTIFICATIONS";

    public NotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        // In a process that WorkManager started before TrackingContext.update ran, the
        // notification service is still null, so the work fails here instead of posting a
        // notification with no measure.
        TrackingContext trackingContext = TrackingContext.getInstance();
        NotificationServiceImpl notificationService = trackingContext.getNotificationService();
        MeasureConfigurationInternal measure = notificationService != null ? notificationService.getScheduledMeasure() : null;
        if (measure == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.LOCAL_NOTIFICATION, "No scheduled measure; local notification not posted");
            return Result.failure();
        }

        ValuesProvider strings = trackingContext.getStringsProvider();
        if (strings == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.LOCAL_NOTIFICATION, "No strings provider; local notification not posted");
            return Result.failure();
        }

        Context context = getApplicationContext();
        // Every failure path returns failure before onNotificationFired is called, so the service
        // never counts a notification as fired unless it was posted.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return Result.failure();
        }

        Notification.Builder builder;
        // From API 26 on, a notification needs a channel. Creating a channel whose id already
        // exists only updates its name and description, so this runs on every attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, strings.getNotificationChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(strings.getNotificationChannelDescription());
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // The application icon is 0 when the app declares none, and a notification needs a real
        // small icon, so the platform's info drawable stands in.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(strings.getLocalNotificationInviteTitle())
                .setContentText(strings.getLocalNotificationInviteText())
                .setStyle(new Notification.BigTextStyle().bigText(strings.getLocalNotificationInviteBigText()))
                .setContentIntent(createSurveyPendingIntent(context, measure))
                .setAutoCancel(true);

        // Posting with the service's fixed id replaces any earlier invite notification rather than
        // adding a second one; the same id is also the request code of the tap's PendingIntent.
        notificationManager.notify(NotificationServiceImpl.NOTIFICATION_ID, builder.build());
        // Marks the notification as fired. TrackingContext.onSurveyShown then treats the next
        // survey as the one this notification opened, and sessionStarted no longer cancels it.
        notificationService.onNotificationFired();
        return Result.success();
    }

    /**
     * The tap: opens the measure's survey activity (PredictiveSurveyActivity unless the measure has
     * its own) in a new task, as an accepted invite does.
     */
    private PendingIntent createSurveyPendingIntent(Context context, MeasureConfigurationInternal measure) {
        Class<?> activityClass = measure.getSurveyActivityClass();
        // The measure travels as an intent extra, so the survey activity gets it even if the
        // tracker state was reset in the meantime.
        Intent intent = new Intent(context, activityClass != null ? activityClass : PredictiveSurveyActivity.class);
        intent.putExtra(SurveyActivity.MEASURE_CONFIG, measure);
        // The tap arrives from outside any activity, so the intent needs a new task; CLEAR_TOP
        // reuses a survey activity already on top of that task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with the same request
        // code, so the newest measure is the one that opens. FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        return PendingIntent.getActivity(context, NotificationServiceImpl.NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
