/*
 * Every method forwards to the StoryEngineContext it was built with and fetches the tracking
 * context anew on each call, so results reflect whatever that context holds at the time. The class
 * and its methods are open so StoryEngineFacadeStub can replace each one with a no-op, and the
 * internal constructor keeps instances inside the module.
 */
package com.calbeno.xm.sdk.internal

import com.calbeno.xm.sdk.common.configuration.ContactType
import com.calbeno.xm.sdk.rulesEngine.StoryEngineContext

/**
 * What StoryEngine's static API reaches once the engine is prepared: story runs go to the stories
 * of the context, contact details, page views, significant events and pending invites to its
 * tracking context.
 */
open class StoryEngineFacade internal constructor(private val context: StoryEngineContext) {

    /**
     * Runs all of the context's stories, whereas runStory runs a single one by name.
     */
    open fun startRulesEngine() {
        context.runStories()
    }

    open fun runStory(name: String) {
        context.runStory(name)
    }

    open fun reset() {
        context.reset()
    }

    open fun getPreferredContactType(): ContactType =
        context.getTrackingContext().configuration.preferredContactType

    /**
     * Null is passed through unchanged to the configuration.
     */
    open fun setPreferredContactType(contactType: ContactType?) {
        context.getTrackingContext().configuration.preferredContactType = contactType
    }

    open fun setContactDetails(contactType: ContactType?, contactDetails: String?) {
        context.getTrackingContext().configuration.setContactDetails(contactType, contactDetails)
    }

    open fun getContactDetails(contactType: ContactType?): String? =
        context.getTrackingContext().configuration.getContactDetails(contactType)

    open fun getAllContactDetails(): Map<ContactType, String>? =
        context.getTrackingContext().configuration.allContactDetails

    /**
     * Adds one page view; getPageViews reads the total.
     */
    open fun incrementPageViews() {
        context.getTrackingContext().incrementPageViews()
    }

    open fun getPageViews(): Int = context.getTrackingContext().pageViews

    /**
     * Sets the count for one key outright; the next two methods add one to it or reset it, and
     * resetSignificantEvents resets every key.
     */
    open fun setSignificantEventCount(key: String?, value: Int) {
        context.getTrackingContext().setSignificantEventCount(key, value)
    }

    open fun incrementSignificantEventCountWithKey(key: String?) {
        context.getTrackingContext().incrementSignificantEventsCountWithKey(key)
    }

    open fun resetSignificantEventCount(key: String?) {
        context.getTrackingContext().resetSignificantEventCount(key)
    }

    open fun resetSignificantEvents() {
        context.getTrackingContext().resetSignificantEvents()
    }

    open fun refreshPendingInvites() {
        context.getTrackingContext().refreshPendingInvites()
    }

    open fun cancelPendingInvites() {
        context.getTrackingContext().cancelPendingInvites()
    }
}
