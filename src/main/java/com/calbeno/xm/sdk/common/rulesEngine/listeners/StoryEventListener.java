/*
 * Receives progress for a story identified by id: its start, each step's start, success or failure
 * with a reason keyed by index and step id, and its stop, completion, disabling or error.
 */
package com.calbeno.xm.sdk.common.rulesEngine.listeners;

public interface StoryEventListener {
    void storyStarted(String storyId);

    void stepStartedInStory(String storyId, int stepIndex, String stepId);

    void stepSucceededInStory(String storyId, int stepIndex, String stepId);

    void stepFailedInStory(
            String storyId,
            int stepIndex,
            String stepId,
            String reason
    );

    void storyStopped(String storyId);

    void storyCompleted(String storyId);

    void storyDisabled(String storyId);

    void storyError(String storyId, String message);
}
