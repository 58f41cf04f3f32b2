/*
 * Defines a placeholder step that does nothing and always succeeds, with stepName "skipped" and
 * fail behavior INSTANT.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext

class SkippedStep : BaseStep()
{
    init
    {
        stepName = "skipped"
        failBehavior = FailBehavior.INSTANT
    }

    override suspend fun run(story: StoryContext): Boolean
    {
        return true
    }
}
