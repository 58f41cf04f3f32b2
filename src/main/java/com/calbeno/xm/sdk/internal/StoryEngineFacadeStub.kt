/*
 * Overrides every open method of StoryEngineFacade, so the context given to the super constructor
 * is never reached through them; setters and counters are ignored.
 */
package com.calbeno.xm.sdk.internal

import com.calbeno.xm.sdk.common.configuration.ContactType
import com.calbeno.xm.sdk.rulesEngine.StoryEngineContext

/**
 * Installed when the Story Engine is not to run: every call does nothing, and getters answer as
 * if nothing were known.
 */
class StoryEngineFacadeStub : StoryEngineFacade(StoryEngineContext) {

    override fun startRulesEngine() {}

    override fun runStory(name: String) {}

    override fun reset() {}

    /**
     * Answers PhoneNumber whatever was set, since setPreferredContactType stores nothing.
     */
    override fun getPreferredContactType(): ContactType = ContactType.PhoneNumber

    override fun setPreferredContactType(contactType: ContactType?) {}

    override fun setContactDetails(contactType: ContactType?, contactDetails: String?) {}

    override fun getContactDetails(contactType: ContactType?): String? = null

    override fun getAllContactDetails(): Map<ContactType, String>? = null

    override fun incrementPageViews() {}

    /**
     * Answers -1 on every call, as incrementPageViews stores nothing.
     */
    override fun getPageViews(): Int = -1

    override fun setSignificantEventCount(key: String?, value: Int) {}

    override fun incrementSignificantEventCountWithKey(key: String?) {}

    override fun resetSignificantEventCount(key: String?) {}

    override fun resetSignificantEvents() {}

    override fun refreshPendingInvites() {}

    override fun cancelPendingInvites() {}
}
