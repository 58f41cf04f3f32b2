/*
 * Defines a closed set of events for a story's lifecycle and its steps. Every variant carries the
 * story name, so a `when` over StoryEvent can be exhaustive without an else branch.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior

sealed class StoryEvent {
    data class StoryStarted(
        val name: String,
    ) : StoryEvent()

    data class StoryStopped(
        val name: String,
    ) : StoryEvent()

    data class StoryError(
        val name: String,
        val message: String,
    ) : StoryEvent()

    data class StoryCompleted(
        val name: String,
    ) : StoryEvent()

    data class StoryDisabled(
        val name: String,
    ) : StoryEvent()

    data class StepStarted(
        val name: String,
        val step: Int,
        val stepName: String,
    ) : StoryEvent()

    /**
     * A step failure records the FailBehavior that applied, along with the step's index and name.
     */
    data class StepFailed(
        val name: String,
        val step: Int,
        val stepName: String,
        val failBehavior: FailBehavior,
    ) : StoryEvent()

    data class StepSucceeded(
        val name: String,
        val step: Int,
        val stepName: String,
    ) : StoryEvent()
}
