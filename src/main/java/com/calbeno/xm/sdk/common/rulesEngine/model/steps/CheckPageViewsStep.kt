/*
 * Supplies the story's page-view count to the threshold check in ThresholdCriteriaStep, passing a
 * null count through unchanged, with INSTANT fail behavior.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext

class CheckPageViewsStep : ThresholdCriteriaStep() {

    init {
        stepName = "checkPageViews"
        failBehavior = FailBehavior.INSTANT
    }

    override fun currentValue(story: StoryContext): Int? = story.pageViews

    override fun cancel() {
        //Nothing to do here.
    }
}
