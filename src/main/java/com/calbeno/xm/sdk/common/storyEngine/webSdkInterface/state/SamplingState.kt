/*
 * Holds the list of SdkEvents kept for sampling, which Gson stores under samplingEvents.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.SdkEvent

class SamplingState {
    @SerializedName("samplingEvents")
    private val _events: ArrayList<SdkEvent> = ArrayList()

    fun getEvents() = _events

    fun getSortedEvents(): ArrayList<SdkEvent> {
        if (_events.size > 1) {
            // Sorts the stored list in place and returns that same list rather than a copy.
            _events.sortWith(compareBy { it.time })
        }
        return _events
    }

    fun clear() {
        _events.clear()
    }

    fun addEvent(event: SdkEvent) {
        _events.add(event)
    }

    fun addEvents(sdkEvents: List<SdkEvent>) {
        sdkEvents.forEach { e ->
            if (!_events.contains(e)) {
                _events.add(e)
            }
        }
    }
}
