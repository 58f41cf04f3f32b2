/*
 * A SurveyPresentationItem for contact invites; the static factory, callable from Java, builds one
 * from a measure configuration with the type set to CONTACT_INVITE.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal

internal class ContactInvitePresentationItem(type: PresentationItemType, measure: MeasureConfigurationInternal) :
    SurveyPresentationItem(type, measure) {
    companion object {
        @JvmStatic
        fun contactInvite(measure: MeasureConfigurationInternal): ContactInvitePresentationItem {
            return ContactInvitePresentationItem(PresentationItemType.CONTACT_INVITE, measure)
        }
    }
}
