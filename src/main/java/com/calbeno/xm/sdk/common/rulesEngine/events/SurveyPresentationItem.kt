/*
 * Wraps a measure configuration as a presentation item; both factories build it with type SURVEY,
 * and it keeps the measure's localized-or-default survey id as itemId.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal

/**
 * A presentation item that carries a survey measure configuration.
 */
open class SurveyPresentationItem(type: PresentationItemType,
                                  val measure: MeasureConfigurationInternal) : PresentationItem(type)
{
    /**
     * Read once at construction and stored, so later changes to the measure do not change it.
     */
    @JvmField
    val itemId = measure.localizedOrDefaultSurveyId

    override fun toString(): String {
        return "${this.name} $itemId"
    }

    companion object {
        @JvmStatic
        fun create(measure: MeasureConfigurationInternal): SurveyPresentationItem {
            return SurveyPresentationItem(PresentationItemType.SURVEY, measure)
        }
        /**
         * Alias of create, so both factories give the same SURVEY item.
         */
        @JvmStatic
        fun survey(measure: MeasureConfigurationInternal): SurveyPresentationItem {
            return create(measure)
        }
    }
}
