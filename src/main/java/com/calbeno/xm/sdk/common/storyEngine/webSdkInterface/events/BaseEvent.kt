package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events

import com.google.gson.Gson
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.storyEngine.enums.EventTrigger
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventOrigin
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType

abstract class BaseEvent {
    abstract val eventTrigger: EventTrigger
    abstract val type: SdkEventType
    abstract val surveyId: String?
    abstract val time: Long
    abstract fun getNotificationType(): IConfiguration.NotificationType

    protected var origin: SdkEventOrigin = SdkEventOrigin.Undefined

    val calbenoSdk = true

    /**
     * A fresh Gson serializes the current field values on each read. That includes the constant
     * calbenoSdk flag and the protected origin.
     */
    val json: String get() = Gson().toJson(this)

}
