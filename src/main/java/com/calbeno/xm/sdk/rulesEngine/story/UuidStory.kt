package com.calbeno.xm.sdk.rulesEngine.story

import com.calbeno.xm.sdk.common.rulesEngine.model.story.StoryModel
import java.util.ArrayList
import java.util.UUID

/**
 * Same as Story except for we add a random UUID to guarantee uniqueness
 */
internal class UuidStory(storyModel: StoryModel) : Story(storyModel) {

    /**
     * Created once per instance, so each instance adds its own distinct value to the hash inputs.
     */
    private val uuid = UUID.randomUUID().toString()

    override fun hashValues(): ArrayList<String> {
        val values = super.hashValues()

        values.add(uuid)

        return values
    }

}
