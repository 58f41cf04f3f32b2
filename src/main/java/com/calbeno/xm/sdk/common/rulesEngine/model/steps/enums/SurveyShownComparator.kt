/*
 * Gson maps the JSON strings any, none, contains and containsNot onto these constants; only the
 * last two look at the step's surveyIds.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

import com.google.gson.annotations.SerializedName

/**
 * How a surveyShown step judges the surveys shown within its timeframe: any at all, none, or any
 * (none) of its surveyIds.
 */
enum class SurveyShownComparator {
    @SerializedName("any")
    Any,

    @SerializedName("none")
    None,

    @SerializedName("contains")
    Contains,

    @SerializedName("containsNot")
    ContainsNot
}
