/*
 * Holds the mutable progress of one story run, such as current step, retries, stop and done flags
 * and skipped step indexes, and renders it as pretty-printed JSON.
 */
package com.calbeno.xm.sdk.rulesEngine.state

import com.google.gson.GsonBuilder
import java.util.Date

class StoryState(
        var storyHash: String? = null) {

    var currentStep = 0
    var retryCount = 0
    var isStopped = false
    var isDone = false
    var completedDate: Date? = null
    var isBusy = false
    var enabled = true
    var runId = 0
    var skippedSteps: MutableList<Int> = mutableListOf()

    fun asJson(): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(this)
    }
}
