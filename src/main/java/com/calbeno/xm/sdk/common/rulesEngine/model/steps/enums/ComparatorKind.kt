/*
 * Gson reads the lowercase JSON strings any and none into these two constants.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

import com.google.gson.annotations.SerializedName

/**
 * Whether a checkInviteShown step passes when an invite was shown within its timeframe (Any) or
 * when none was (None).
 */
enum class ComparatorKind {
    @SerializedName("any")
    Any,

    @SerializedName("none")
    None
}
