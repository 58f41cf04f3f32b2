/*
 * A process-wide singleton that routes presentation and story events to at most one listener of
 * each kind. Presentation events are grouped into will-present, did-present and stopped-presenting
 * calls, each given the event's item. Story events are unpacked into the matching story-listener
 * method with their name, step and step-name fields. When no listener is set, events are dropped
 * silently.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

import com.calbeno.xm.sdk.common.rulesEngine.listeners.PresentationEventListener
import com.calbeno.xm.sdk.common.rulesEngine.listeners.StoryEventListener

internal class EventPublisher private constructor() {

    companion object {
        /**
         * Created on first access and, with lazy's default synchronized mode, only once across
         * threads.
         */
        @JvmStatic
        val shared: EventPublisher by lazy { EventPublisher() }
    }

    /**
     * Each delegate holds a single listener; assigning replaces the previous one, and null turns
     * that kind of event off.
     */
    var presentationDelegate: PresentationEventListener? = null
    var storyDelegate: StoryEventListener? = null

    fun publish(presentationEvent: PresentationEvent) {
        when (presentationEvent) {
            // Plain objects are matched by equality and data-carrying subclasses with is; every
            // branch reads the item through getItem on the base event.
            PresentationEvent.WillShow,
            PresentationEvent.WillShowInvite,
            is PresentationEvent.WillShowContactInvite,
            is PresentationEvent.WillShowSurvey -> presentationDelegate?.willPresent(
                presentationEvent.getItem()
            )

            PresentationEvent.DidShow,
            PresentationEvent.DidShowInvite,
            is PresentationEvent.DidShowContactInvite,
            is PresentationEvent.DidShowSurvey -> presentationDelegate?.didPresent(
                presentationEvent.getItem()
            )

            // Accept, decline, completion, failure and disappearance all end a presentation, so
            // they share didStopPresenting.
            PresentationEvent.DidAcceptInvite,
            PresentationEvent.DidDeclineInvite,
            is PresentationEvent.DidAcceptContactInvite,
            is PresentationEvent.DidDeclineContactInvite,
            is PresentationEvent.DidCompleteSurvey,
            is PresentationEvent.DidDeclineSurvey,
            PresentationEvent.DidDisappear,
            is PresentationEvent.DidFailToShowSurvey -> presentationDelegate?.didStopPresenting(
                presentationEvent.getItem()
            )
        }

    }

    fun publish(storyEvent: StoryEvent) {
        // Step failures pass failBehavior as its toString text, so the listener receives a string
        // rather than the original value.
        when (storyEvent) {
            is StoryEvent.StoryStarted -> storyDelegate?.storyStarted(storyEvent.name)
            is StoryEvent.StoryError -> storyDelegate?.storyError(storyEvent.name, storyEvent.message)
            is StoryEvent.StepStarted -> storyDelegate?.stepStartedInStory(
                storyEvent.name,
                storyEvent.step,
                storyEvent.stepName
            )

            is StoryEvent.StepSucceeded -> storyDelegate?.stepSucceededInStory(
                storyEvent.name,
                storyEvent.step,
                storyEvent.stepName
            )

            is StoryEvent.StepFailed -> storyDelegate?.stepFailedInStory(
                storyEvent.name,
                storyEvent.step,
                storyEvent.stepName,
                storyEvent.failBehavior.toString()
            )

            is StoryEvent.StoryStopped -> storyDelegate?.storyStopped(storyEvent.name)
            is StoryEvent.StoryDisabled -> storyDelegate?.storyDisabled(storyEvent.name)
            is StoryEvent.StoryCompleted -> storyDelegate?.storyCompleted(storyEvent.name)
        }
    }
}
