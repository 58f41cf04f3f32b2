/*
 * Holds the two failure policies a story can choose between.
 */
package com.calbeno.xm.sdk.common.rulesEngine

/**
 * What a story does when one of its steps fails: INSTANT retries the same step on the next run,
 * ABORT_STORY stops the story until its repeatAfter has elapsed.
 */
enum class FailBehavior {
    INSTANT,
    ABORT_STORY
}
