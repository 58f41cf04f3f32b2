/*
 * Survey management's form of a measure configuration. It picks the modal or full-screen worker
 * and activity classes from the presentation mode and builds the survey URL by appending the
 * tracking context's custom parameters. It also derives a survey id from the inherited url, id
 * fields and name.
 */
package com.calbeno.xm.sdk.surveymanagement.configuration

import android.net.Uri
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.storyEngine.enums.PresentationModes
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.surveymanagement.survey.SMFullScreenActivity
import com.calbeno.xm.sdk.surveymanagement.survey.SMModalActivity
import com.calbeno.xm.sdk.surveymanagement.tasks.SMModalNotificationWorker
import com.calbeno.xm.sdk.surveymanagement.tasks.SMNotificationWorker
import com.calbeno.xm.sdk.surveymanagement.view.SMContactInfoTextView
import java.net.URL

internal open class SMSurveyConfigurationInternal : MeasureConfigurationInternal() {
    override fun getNotificationWorkerClass(): Class<*> {
        // Any mode other than MODAL gets the full-screen worker, and the activity choice below
        // follows the same rule.
        return if (presentationMode == PresentationModes.MODAL) {
            SMModalNotificationWorker::class.java
        } else {
            SMNotificationWorker::class.java
        }
    }

    override fun getSurveyActivityClass(): Class<out Any> {
        return if (presentationMode == PresentationModes.MODAL) {
            SMModalActivity::class.java
        } else {
            SMFullScreenActivity::class.java
        }
    }

    override fun getSurveyUrl(): String? {
        val configuredUrl: String? = getUrl()
        // A null or whitespace-only configured URL yields null rather than a URL made of
        // parameters alone.
        return if (configuredUrl.isNullOrBlank()) {
            null
        } else {
            generateUrl(configuredUrl).toString()
        }
    }

    /**
     * Entries with an empty key are dropped. The rest are appended in map order after any query
     * already in the URL, with the builder encoding each pair.
     */
    fun generateUrl(url: String): Uri {
        val linkBuilder: Uri.Builder = Uri.parse(url).buildUpon()
        val params: Map<String, String> = parameters
        val nonEmptyParams: MutableMap<String, String> = LinkedHashMap()
        for ((key, value) in params) {
            if (key.isNotEmpty()) {
                nonEmptyParams[key] = value
            }
        }
        for ((key, value) in nonEmptyParams) {
            linkBuilder.appendQueryParameter(key, value)
        }
        return linkBuilder.build()
    }

    override fun getContactInfoTextViewClass(): Class<*> {
        return SMContactInfoTextView::class.java
    }


    /**
     * Contact surveys combine their three ids as integers. A non-numeric id throws
     * NumberFormatException, which is logged, and the method then falls back to the name.
     */
    override fun getLocalizedOrDefaultSurveyId(): String? {
        // Contact surveys build their id from group, project and campaign ids
        if (notificationType == IConfiguration.NotificationType.CONTACT) {
            try {
                return String.format("", groupId.toInt(), projectId.toInt(), campaignId.toInt()).uppercase()
            } catch (e: NumberFormatException) {
                Logging.log(
                    Logging.LogLevel.WARN,
                    LogTags.TRIGGER_CODE,
                    "Error constructing surveyId: $e"
                )
            }
        } else {
            // Derive the id from the URL's query parameter or its last path segment
            try {
                // Any parse failure, such as an unparseable url, is logged and also falls back to
                // the name.
                val url = URL(this.url)
                val surveyId = UrlQueryUtils.getQueryParameter(url, "")?.uppercase()
                if (!surveyId.isNullOrEmpty()) {
                    return surveyId
                }
                // Used only when the query gives nothing. For example, a path /a/b/xyz gives XYZ,
                // while a path ending in a slash gives an empty segment and falls through to the
                // name.
                val lastPathSegment =
                    url.path.substringAfterLast("/")
                if (lastPathSegment.isNotEmpty()) {
                    return lastPathSegment.uppercase()
                }
            } catch (e: Exception) {
                Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Error parsing URL for surveyId $e")
            }
        }

        // Fall back to the configuration name
        return this.name
    }

    /**
     * Read afresh on each call from the shared tracking context, so generateUrl uses whatever cpps
     * that context holds at the time.
     */
    override fun getParameters(): Map<String, String> {
        return TrackingContext.getInstance().currentConfiguration.cpps
    }
}
