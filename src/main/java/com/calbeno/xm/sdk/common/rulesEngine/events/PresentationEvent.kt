/*
 * Defines the closed set of presentation events. Nine data classes each carry a measure
 * configuration for the contact-invite and survey stages, and seven singleton objects cover the
 * generic show and disappear stages and the invite stages. getItem maps each event to the
 * PresentationItem it concerns: the shared invite or modal-view item for the objects, and an item
 * built from the event's measure for the data classes. The companion exposes factories and
 * constants marked @JvmStatic, so Java callers can reach them as static members.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal

/**
 * Sealed, so every subclass is declared here, and the when in getItem can be exhaustive without an
 * else branch.
 */
sealed class PresentationEvent {

    /**
     * As a data class, equality and hashCode follow the measure, so two events of the same kind
     * with equal measures compare equal.
     */
    data class WillShowContactInvite(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidShowContactInvite(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidAcceptContactInvite(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidDeclineContactInvite(val measure: MeasureConfigurationInternal) : PresentationEvent()

    data class WillShowSurvey(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidShowSurvey(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidCompleteSurvey(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidDeclineSurvey(val measure: MeasureConfigurationInternal) : PresentationEvent()
    data class DidFailToShowSurvey(val measure: MeasureConfigurationInternal) : PresentationEvent()

    /**
     * These objects carry no measure, and resolveMeasure throws if it is called on one of them.
     */
    object WillShow : PresentationEvent()
    object DidShow : PresentationEvent()
    object DidDisappear : PresentationEvent()

    object WillShowInvite : PresentationEvent()
    object DidShowInvite : PresentationEvent()
    object DidAcceptInvite : PresentationEvent()
    object DidDeclineInvite : PresentationEvent()

    /**
     * Smart-casts to the measure-carrying subclass and reads its measure. getItem calls it only
     * inside branches that already matched those types, so the throw is not reached from there.
     */
    private fun resolveMeasure(): MeasureConfigurationInternal {
        return when (this) {
            is WillShowContactInvite -> measure
            is DidShowContactInvite -> measure
            is DidAcceptContactInvite -> measure
            is DidDeclineContactInvite -> measure
            is WillShowSurvey -> measure
            is DidShowSurvey -> measure
            is DidCompleteSurvey -> measure
            is DidDeclineSurvey -> measure
            is DidFailToShowSurvey -> measure
            else -> throw IllegalStateException("No measure available for this event")
        }
    }

    fun getItem(): PresentationItem {
        return when (this) {
            // The objects are matched by equality, without `is`, and the data classes are matched
            // by type check.
            WillShowInvite, DidShowInvite,
            DidAcceptInvite, DidDeclineInvite -> PresentationItem.invite
            is WillShowContactInvite, is DidShowContactInvite,
            is DidAcceptContactInvite, is DidDeclineContactInvite ->
                ContactInvitePresentationItem.contactInvite(resolveMeasure())
            is WillShowSurvey, is DidShowSurvey, is DidCompleteSurvey,
            is DidDeclineSurvey, is DidFailToShowSurvey ->
                SurveyPresentationItem.survey(resolveMeasure())
            // Because this when has no else branch, adding a new subclass causes a compile error
            // here until the new case is mapped.
            WillShow, DidShow,
            DidDisappear -> PresentationItem.modalView
        }
    }

    /**
     * Each factory returns the base type PresentationEvent, which hides the concrete data class
     * from callers.
     */
    companion object {
        @JvmStatic
        fun willShowContactInvite(measure: MeasureConfigurationInternal): PresentationEvent {
            return WillShowContactInvite(measure)
        }

        @JvmStatic
        fun didShowContactInvite(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidShowContactInvite(measure)
        }

        @JvmStatic
        fun didDeclineContactInvite(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidDeclineContactInvite(measure)
        }

        @JvmStatic
        fun willShowSurvey(measure: MeasureConfigurationInternal): PresentationEvent {
            return WillShowSurvey(measure)
        }

        @JvmStatic
        fun didShowSurvey(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidShowSurvey(measure)
        }

        @JvmStatic
        fun didCompleteSurvey(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidCompleteSurvey(measure)
        }

        @JvmStatic
        fun didDeclineSurvey(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidDeclineSurvey(measure)
        }

        @JvmStatic
        fun didFailToShowSurvey(measure: MeasureConfigurationInternal): PresentationEvent {
            return DidFailToShowSurvey(measure)
        }

        /**
         * Each constant is the singleton itself, so WILL_SHOW === WillShow, and Java sees it
         * through a static getter.
         */
        @JvmStatic
        val WILL_SHOW: WillShow = WillShow

        @JvmStatic
        val DID_SHOW: DidShow = DidShow

        @JvmStatic
        val WILL_SHOW_INVITE: WillShowInvite = WillShowInvite

        @JvmStatic
        val DID_SHOW_INVITE: DidShowInvite = DidShowInvite

        @JvmStatic
        val DID_ACCEPT_INVITE: DidAcceptInvite = DidAcceptInvite

        @JvmStatic
        val DID_DECLINE_INVITE: DidDeclineInvite = DidDeclineInvite
    }
}
