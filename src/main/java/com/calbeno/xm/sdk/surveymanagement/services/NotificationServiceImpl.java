/*
 * Tracks one notification through two volatile fields: the measure it belongs to and whether the
 * worker has posted it. scheduleNotification cancels all work under the shared tag before
 * enqueuing. refreshNotification reschedules the same measure only while it is not yet posted.
 * cancelNotification clears both fields and removes both the work and the posted notification.
 * onNotificationFired sets the posted flag, and that flag is what stops later refreshes.
 */
package com.calbeno.xm.sdk.surveymanagement.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.NotificationWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules, refreshes and cancels the local notification of an accepted exit invite. The
 * notification is posted by the measure's notification worker (NotificationWorker or a subclass)
 * once NOTIFICATION_DELAY_SECONDS have passed after scheduling, which happens when the app goes to
 * the background. At most one notification is pending: scheduling replaces the previous one.
 */
public class NotificationServiceImpl {
    /** The tag of the scheduled notification work. */
    private static final String WORK_TAG = "com.calbeno.xm.sdk.LOCAL_NOTIFICATION";
    /** The id of the posted notification. */
    public static final int NOTIFICATION_ID = 7301;
    /** How long after scheduling the notification is posted. */
    public static final long NOTIFICATION_DELAY_SECONDS = 5;

    private final Application application;

    /**
     * onNotificationFired can run on a worker thread while scheduling and refreshing run
     * elsewhere; volatile makes each read see the latest write.
     */
    private volatile MeasureConfigurationInternal scheduledMeasure;
    private volatile boolean notificationFired = false;

    /**
     * @param application null while Survey Management is not prepared; nothing can be scheduled then
     * @param stringsProvider not kept: the worker takes the tracking context's texts when it posts
     */
    public NotificationServiceImpl(Application application, ValuesProvider stringsProvider) {
        this.application = application;
    }

    /**
     * The measure whose notification is scheduled or posted, null when none is.
     */
    public MeasureConfigurationInternal getScheduledMeasure() {
        return scheduledMeasure;
    }

    /**
     * Whether the notification of the scheduled measure has been posted. Cleared by the next
     * scheduling or a cancel.
     */
    public boolean hasNotificationFired() {
        return notificationFired;
    }

    /**
     * Called by the notification worker once it has posted the notification.
     */
    public void onNotificationFired() {
        notificationFired = true;
        Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, "Local notification posted");
    }

    /**
     * Schedules the notification inviting to the measure's survey, replacing any pending one.
     */
    public void scheduleNotification(MeasureConfigurationInternal measure) {
        // Without an application WorkManager cannot be reached, so nothing changes: the previous
        // measure and fired flag stay as they were.
        if (application == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.LOCAL_NOTIFICATION, "Could not schedule local notification: no application");
            return;
        }
        WorkManager workManager = WorkManager.getInstance(application);
        // Cancelling every job with the tag first keeps at most one pending: scheduling measure B
        // while A waits drops A's job.
        workManager.cancelAllWorkByTag(WORK_TAG);

        scheduledMeasure = measure;
        // Reset so a flag left from the previous notification does not make refreshNotification
        // skip this new one.
        notificationFired = false;

        // Tagged with the shared tag so the next schedule or cancel finds and removes this job;
        // the worker class comes from getWorkerClass.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getWorkerClass(measure))
                .setInitialDelay(NOTIFICATION_DELAY_SECONDS, TimeUnit.SECONDS)
                .addTag(WORK_TAG)
                .build();
        workManager.enqueue(request);
        Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION,
                "Local notification scheduled in " + NOTIFICATION_DELAY_SECONDS + "s for " + measure.getName());
    }

    /**
     * Schedules the pending notification again, so its delay starts over and it is posted with the
     * texts current then. A notification already posted is left as it is.
     */
    public void refreshNotification() {
        // Read once into a local, so the null check and the reschedule use the same measure even
        // if cancelNotification clears the field in between.
        MeasureConfigurationInternal measure = scheduledMeasure;
        if (measure == null || notificationFired) {
            return;
        }
        Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, "Refreshing local notification");
        // scheduleNotification cancels the waiting job and enqueues a new one, so the 5 second
        // delay starts again from now.
        scheduleNotification(measure);
    }

    /**
     * Cancels the scheduled notification and removes it from the status bar if it was posted.
     */
    public void cancelNotification() {
        // Cleared before the application check, so even without an application getScheduledMeasure
        // returns null and a later refresh does nothing.
        scheduledMeasure = null;
        notificationFired = false;
        if (application == null) {
            return;
        }
        WorkManager.getInstance(application).cancelAllWorkByTag(WORK_TAG);
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes whatever is posted under NOTIFICATION_ID; if nothing is showing, this has no
            // visible effect.
            notificationManager.cancel(NOTIFICATION_ID);
        }
        Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, "Local notification cancelled");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends ListenableWorker> getWorkerClass(MeasureConfigurationInternal measure) {
        // A configured class that is not a ListenableWorker subclass, or no class at all, falls
        // back to NotificationWorker, so the unchecked cast only runs on a class that
        // isAssignableFrom has checked.
        Class<?> workerClass = measure.getNotificationWorkerClass();
        if (workerClass != null && ListenableWorker.class.isAssignableFrom(workerClass)) {
            return (Class<? extends ListenableWorker>) workerClass;
        }
        return NotificationWorker.class;
    }
}
