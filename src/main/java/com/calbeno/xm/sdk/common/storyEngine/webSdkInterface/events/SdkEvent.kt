/*
 * Holds one event as a name, a string map and a creation timestamp, which Gson writes under the
 * keys event, data and time. Survey id, trigger and notification type are kept as strings in the
 * data map, and the typed getters parse them back, falling back to a default when a value is
 * missing or invalid. Equality and hashing use time, survey id and name, while ordering uses time
 * alone.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.storyEngine.enums.EventTrigger
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType

import java.util.Date

open class SdkEvent(eventType: String, surveyId: String) : BaseEvent(),
    Comparable<SdkEvent> {
    @SerializedName("event")
    private val event: String = eventType

    @SerializedName("data")
    val data = HashMap<String, String>()

    @SerializedName("time")
    override val time: Long = Date().time

    init {
        data["surveyId"] = surveyId
    }

    fun addCustomParameter(key: String, value: String) {
        // Replaces the whole map, so surveyId, eventTrigger and notificationType are dropped and
        // surveyId then reads as null.
        data.clear()
        data["name"] = key
        data["value"] = value
    }

    /**
     * Compares only timestamps, so two events that equals treats as different can still compare as
     * 0.
     */
    override fun compareTo(other: SdkEvent): Int {
        return time.compareTo(other.time)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SdkEvent

        if (time != other.time) return false
        if (surveyId != other.surveyId) return false
        if (event != other.event) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + (surveyId?.hashCode() ?: 0)
        result = 31 * result + event.hashCode()
        return result
    }

    override var eventTrigger: EventTrigger
        get() {
            return try {
                // A missing key makes !! throw, and an unknown name makes valueOf throw; both
                // cases return CriteriaMet.
                EventTrigger.valueOf(data["eventTrigger"]!!)
            } catch (e: Exception) {
                EventTrigger.CriteriaMet
            }
        }
        set(value) {
            data["eventTrigger"] = value.name
        }

    override fun getNotificationType() =
        try {
            IConfiguration.NotificationType.valueOf(data["notificationType"]!!)
        } catch (e: Exception) {
            IConfiguration.NotificationType.IN_SESSION
        }

    override val surveyId: String?
        get() = data["surveyId"]

    override val type: SdkEventType
        get() = try {
            // Any event string that is not an SdkEventType constant name maps to Unknown.
            SdkEventType.valueOf(event)
        } catch (e: IllegalArgumentException) {
            SdkEventType.Unknown
        }

    fun setNotificationType(notificationType: String) {
        data["notificationType"] = notificationType
    }
}
