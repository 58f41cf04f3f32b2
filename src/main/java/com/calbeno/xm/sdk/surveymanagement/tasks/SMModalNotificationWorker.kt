/*
 * Worker class chosen for modal presentation, inheriting all notification behaviour from
 * NotificationWorker unchanged.
 */
package com.calbeno.xm.sdk.surveymanagement.tasks

import android.content.Context
import androidx.work.WorkerParameters
import com.calbeno.xm.sdk.predictive.tracker.NotificationWorker

internal class SMModalNotificationWorker(context: Context, workerParameters: WorkerParameters) : NotificationWorker(context, workerParameters)
