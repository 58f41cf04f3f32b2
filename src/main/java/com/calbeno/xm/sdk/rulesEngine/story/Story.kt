/*
 * Runs one rules-engine story: an ordered list of steps from StoryModel, executed one at a time,
 * with progress kept in a StoryState that StoryStateStorage saves and loads. run blocks the caller
 * while checkSteps picks the current step and runs it. Depending on the result, checkSteps records
 * a failure according to the step's FailBehavior, finishes the story, or advances and calls itself
 * again for the next step. The class also acts as the StoryContext that steps call back into. It
 * forwards launch, invite and survey history to dataSource, routes invites, modals, notifications
 * and surveys through the tracker state in TrackingContext, and suspends invite steps until their
 * completion handler fires. Its EXPHashable hash is built from the step names and model settings,
 * and it is the key for a freshly created state.
 */
package com.calbeno.xm.sdk.rulesEngine.story

import com.calbeno.xm.sdk.StoryEngine
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.Logging.LogLevel
import com.calbeno.xm.sdk.common.Logging.alwaysLog
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal
import com.calbeno.xm.sdk.common.configuration.SignificantEvent
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.events.EventPublisher
import com.calbeno.xm.sdk.common.rulesEngine.events.StoryEvent
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.CriteriaDataSource
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.EXPHashable
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.BaseStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SendSurveyNotificationStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowContactInviteStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowInviteStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowModalViewStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowSurveyStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SkippedStep
import com.calbeno.xm.sdk.common.rulesEngine.model.story.StoryModel
import com.calbeno.xm.sdk.common.utils.SamplingRateChecker
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.predictive.tracker.network.SurveyEvent
import com.calbeno.xm.sdk.rulesEngine.invite.BaseInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.ContactInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.RulesEngineInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.RulesEngineNotificationInvitationMode
import com.calbeno.xm.sdk.rulesEngine.properties.PropertyException
import com.calbeno.xm.sdk.rulesEngine.state.StoryState
import com.calbeno.xm.sdk.rulesEngine.storage.StoryStateStorage
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration
import com.calbeno.xm.sdk.rulesEngine.tracking.RulesEngineTrackerState
import com.calbeno.xm.sdk.rulesEngine.tracking.StubTrackerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The class is open to subclassing. storyModel is fixed per instance, while state, storage and
 * sampling checker belong to each Story object.
 */
internal open class Story(val storyModel: StoryModel) : StoryContext, EXPHashable {
    /**
     * Cached state, null until getState runs. It is replaced wholesale by resetState, so callers
     * holding the old object must read getState again.
     */
    private var state: StoryState? = null
    /**
     * Must be assigned before any StoryContext query that reads launch data, shown surveys or
     * invites, or significant events; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataSource: CriteriaDataSource
    /**
     * Created at construction time, so CoreContext must already hold an application when a Story
     * is built.
     */
    private var stateStorage = StoryStateStorage(this, CoreContext.getInstance().application)
    private val samplingRateChecker = SamplingRateChecker(CoreContext.getInstance().application)

    /**
     * The window is measured from completedDate. checkSteps uses the result to decide whether a
     * finished or aborted story starts a new run.
     */
    fun couldRepeat(completedDate: Date): Boolean {
        // With no repeatAfter, the story falls back to Long.getMaxDelay().
        return completedDate.hasElapsed(storyModel.repeatAfter ?: Long.getMaxDelay())
    }

    fun getState(): StoryState {
        // The first call loads stored state or builds a fresh one and forces runId to 0, whatever
        // was stored. Later calls return the same object, so every flag checkSteps sets lands on
        // the shared cached state.
        return state ?: restoreState(0).also { state = it }
    }

    /**
     * Persists the story state when the story completes, is aborted, or moves on to the next step.
     */
    private fun persistState() {
        // Saves the cached object itself, so every in-memory flag set before this call is written,
        // including isBusy.
        stateStorage.save(getState())
    }

    private fun resetState() {
        stateStorage.clear()
        // getState is read before the rebuild to get the old runId, so runId goes, for example,
        // from 2 to 3. checkSteps compares runIds to notice a reset that happened while a step was
        // running.
        this.state = restoreState(this.getState().runId + 1)
    }

    private fun restoreState(runId: Int): StoryState {
        // With nothing stored, a new StoryState keyed by this story's current hash is used.
        val restored = stateStorage.load() ?: StoryState(getHash())
        // runId always comes from the caller, never from storage.
        restored.runId = runId
        return restored
    }

    fun run() {
        // Blocks the calling thread until checkSteps, including any suspended invite steps and all
        // recursive steps, returns. Invite steps resume through Dispatchers.Main, so they can only
        // finish when this is called off the main thread.
        runBlocking {
            if (storyModel.enabled) {
                checkSteps()
            } else {
                Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Story ${storyModel.name} is disabled. Story will not run.")
            }
        }
    }

    /**
     * Only sets the date in memory. Both callers persist right after, and couldRepeat later reads
     * this value.
     */
    private fun storyCompleted() {
        // Story has completed, or it has been stopped
        getState().completedDate = Date()
    }

    /**
     * Executes the story's next pending action.
     * Story can be stopped, disabled, or failed in this method.
     */
    private suspend fun checkSteps() {
        // Get persisted state
        var state = getState()

        // Try to reset if story has been completed (isDone) and is eligible to repeat
        val completedDate = state.completedDate
        // Example: a story done long enough ago for repeatAfter to elapse is reset, which clears
        // storage, bumps runId and starts again at the stored or fresh state.
        if (completedDate != null && couldRepeat(completedDate)) {
            resetState()
            // Re-read because resetState replaced the cached object the local variable still
            // points to.
            state = getState()
        }

        // If story is not active anymore then short circuit
        if (state.isBusy || state.isDone || state.isStopped || !state.enabled) {
            // The isBusy check stops a second run from starting while a step, such as a pending
            // invite, is still suspended.
            Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "State is disabled. Story ${storyModel.name} will not run.")
            return
        }

        // Marks the run as in progress on the cached state only; it is not persisted here.
        state.isBusy = true

        // Remember the run ID that at the moment of starting the story
        val originRunId = state.runId
        // Select the next step to execute
        if(state.currentStep == 0 && state.retryCount == 0) {
            // Published only at step 0 with no retries, so retrying the first step does not
            // announce the story again.
            Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Starting story ${storyModel.name}")
            EventPublisher.shared.publish(StoryEvent.StoryStarted(storyModel.name.toString()))
        }

        // A getStep exception stops the story. The flags on this path change only in memory.
        val step = try {
            getStep(state)
        } catch (e: Exception) {
            val error = "Failure to get step ${state.currentStep} in story ${storyModel.name} with error: ${e.message}. Stopping story."
            alwaysLog(LogLevel.DEBUG, LogTags.RULES_ENGINE, error)
            EventPublisher.shared.publish(StoryEvent.StoryError(storyModel.name.toString(), error))
            EventPublisher.shared.publish(StoryEvent.StoryStopped(storyModel.name.toString()))
            state.isStopped = true
            return
        }

        // Run the step
        val success = try {
            // StepStarted is published only on the first attempt of a step, not on retries.
            if(state.retryCount == 0) {
                EventPublisher.shared.publish(StoryEvent.StepStarted(storyModel.name.toString(), state.currentStep, step.stepName))
            }

            // The step gets this story as its StoryContext and may suspend, for example inside
            // showInvite, until the user's choice yields the Boolean result.
            step.run(this)
        } catch (e: Exception) {
            val error = "Failure executing step ${step.stepName} in story ${storyModel.name} with error: ${e.message}. Disabling story."
            alwaysLog(LogLevel.DEBUG, LogTags.RULES_ENGINE, error)
            EventPublisher.shared.publish(StoryEvent.StoryError(storyModel.name.toString(), error))
            EventPublisher.shared.publish(StoryEvent.StoryDisabled(storyModel.name.toString()))
            // An exception disables the story rather than stopping it. With enabled false, every
            // later checkSteps call returns at the early check.
            state.enabled = false
            return
        }

        state.isBusy = false

        // Verify if we have not been cancelled
        if (state.isDone || originRunId != getState().runId) {
            // Example: runId was 0 when the step started, and reset() during the suspension made
            // it 1. This stale result is dropped and the new run's state is left alone.
            return
        }

        if (!success) {
            // The failure is logged and published only on the first failure of a step, so repeated
            // retries stay quiet.
            if(state.retryCount == 0) {
                Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Story ${storyModel.name}: Step #${state.currentStep} ${step.stepName} failed. Fail behavior: ${step.failBehavior.name}")
                EventPublisher.shared.publish(StoryEvent.StepFailed(storyModel.name.toString(), state.currentStep, step.stepName, step.failBehavior))
            }

            // The step was not successful, update the fail count
            when (step.failBehavior) {
                // INSTANT only counts the retry and returns. currentStep stays the same, so the
                // next run retries this step, and the state is not persisted on this branch.
                FailBehavior.INSTANT -> state.retryCount++
                FailBehavior.ABORT_STORY -> {
                    // ABORT_STORY stops the story, stamps completedDate and saves. couldRepeat may
                    // later allow a reset based on that date.
                    state.retryCount++
                    state.isStopped = true
                    EventPublisher.shared.publish(StoryEvent.StoryStopped(storyModel.name.toString()))
                    storyCompleted()
                    persistState()
                }
            }

            Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Story ${storyModel.name} is failed. Story stopped: ${state.isStopped}")
            // Don't run other stuff if step is not successful
            return
        }

        // If step successfully finished reset the fail count
        state.retryCount = 0
        // retryCount was cleared above, so the next step's first attempt publishes its own start
        // and failure events.
        Logging.log(LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Story ${storyModel.name}: Step #${state.currentStep} ${step.stepName} succeeded.")
        EventPublisher.shared.publish(StoryEvent.StepSucceeded(storyModel.name.toString(), state.currentStep, step.stepName))


        // Check if it was the last step
        if (state.currentStep == storyModel.steps.size -1) {
            // If story is done, reset the current step
            state.currentStep = 0
            // Example: with three steps, succeeding at index 2 ends the story. currentStep goes
            // back to 0 and the story is saved as done with a completion date.
            state.isDone = true
            storyCompleted()
            persistState()
            Logging.log(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Story ${storyModel.name} is done.")
            EventPublisher.shared.publish(StoryEvent.StoryCompleted(storyModel.name.toString()))
            return
        }

        // If story is not done, move to next step
        state.currentStep += 1
        // Saved before moving on, so progress survives if the next step suspends for a long time
        // or the process ends. The recursion then runs the next step within the same run.
        persistState()

        // Check another step if available
        checkSteps()
    }

    /**
    * SkippedStep is used to represent skipping of a step in the story.
    */
    @Throws(java.lang.Exception::class)
    private fun getStep(state: StoryState): BaseStep {
        // The skip lookup uses currentStep + 1. With currentStep 0, an entry of 1 in skippedSteps
        // yields a SkippedStep instead of the model's first step.
        if (state.skippedSteps.contains(state.currentStep + 1)) return SkippedStep()

        // An index equal to or past the step count throws, and checkSteps turns that into a
        // stopped story.
        if (storyModel.steps.size <= state.currentStep) throw Exception("Current step index is out of bounds")
        return storyModel.steps[state.currentStep]
    }

    fun reset() {
        try {
            // Cancels the step at the current index before the state is wiped. A failure here is
            // only logged, so the reset still happens.
            getStep(getState()).cancel()
        } catch (e: Exception) {
            alwaysLog(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Failure to cancel step ${getState().currentStep} in story ${storyModel.name} with error: ${e.message}.")
        }
        // The runId bump makes any checkSteps still waiting on a step discard that step's result.
        resetState()
    }

    /**
     * These history and launch queries read straight from dataSource; they hold no copy of their
     * own.
     */
    override fun getShownSurveys(): HashMap<String, Date> = dataSource.shownSurveys

    override fun getShownInvites(): HashMap<String, Date> = dataSource.shownInvites

    override fun logInviteShown(hashable: EXPHashable) {
        // Records the item's hash together with the current time.
        dataSource.logInviteShown(hashable.getHash(), Date())
    }

    override fun logSurveyShown(surveyId: String) {
        dataSource.logSurveyShown(surveyId, Date())
    }

    override fun getLastLaunchDate(): Date? = dataSource.lastLaunchDate

    override fun getLaunchCount(): Int = dataSource.launchCount
    override fun getFirstLaunchDate(): Date? = dataSource.firstLaunchDate
    override fun getPageViews(): Int = dataSource.pageViews

    /**
     * Returns the first StorySurveyConfiguration in the core configuration whose story name equals
     * this story's name, or null if none matches.
     */
    override fun getSurvey(): MeasureConfigurationInternal? = CoreContext.getInstance().configuration.measureConfigs.filterIsInstance<StorySurveyConfiguration>().find { storyModel.name == it.getStoryName() }

    override fun getSignificantEvents(): Map<String, SignificantEvent> = dataSource.significantEvents

    override suspend fun showContactInvite(step: ShowContactInviteStep): Boolean = suspendCoroutine {
        val valuesProvider = step.valuesProvider
        // The strings provider is set globally before the mode is built, so the invite UI uses
        // this step's values.
        TrackingContext.getInstance().stringsProvider = valuesProvider

        val mode = ContactInviteMode(StorySurveyConfiguration(step, storyModel.name))
        // The mode is registered with the tracker state before the handler is attached and the
        // invite is shown.
        getTrackingState().setInviteMode(mode)
        mode.setCompletionHandler { state ->
            // Resume after a short delay on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)
                // it is the suspended continuation. It resumes about 100 ms later on the main
                // dispatcher with the handler's Boolean, which becomes step.run's result. Until
                // the handler fires, the coroutine stays suspended and isBusy stays true.
                it.resume(state)
            }
        }
        // Starts the invite; the suspension lasts until the completion handler above runs.
        mode.markInvitationShown()
    }

    /**
     * Same flow as showContactInvite, but the RulesEngineInviteMode is built from the story name
     * alone.
     */
    override suspend fun showInvite(step: ShowInviteStep): Boolean = suspendCoroutine {
        val valuesProvider = step.valuesProvider
        TrackingContext.getInstance().stringsProvider = valuesProvider

        val mode = RulesEngineInviteMode(StorySurveyConfiguration(storyModel.name))
        getTrackingState().setInviteMode(mode)
        mode.setCompletionHandler { state ->
            // Resume after a short delay on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)
                it.resume(state)
            }
        }
        mode.markInvitationShown()
    }

    override suspend fun showModalView(step: ShowModalViewStep): Boolean = suspendCoroutine {
        val valuesProvider = step.getValuesProvider()
        TrackingContext.getInstance().stringsProvider = valuesProvider

        val mode = RulesEngineInviteMode(StorySurveyConfiguration(storyModel.name))
        getTrackingState().setInviteMode(mode)
        mode.setCompletionHandler { state ->
            // Resume after a short delay on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)
                it.resume(state)
            }
        }
        // Same suspend-and-resume flow, but it shows a modal view instead of marking an invitation
        // shown.
        mode.showModalView()
    }

    /**
     * The story is ineligible while an invite, survey activity or scheduled notification is
     * pending, or when the orientation is unsupported.
     */
    override fun isEligible(): Boolean {
        if (isActivityPendingCompletion()) {
            Logging.log(LogLevel.INFO, LogTags.RULES_ENGINE,
                "Not eligible, an invite or a survey is being shown, or a notification is scheduled")
            return false
        }

        if (!TrackingContext.getInstance().isOrientationSupported) {
            Logging.log(LogLevel.INFO, LogTags.RULES_ENGINE, "Not eligible, landscape is not supported")
            return false
        }
        return true
    }

    /**
     * Does not suspend. It returns as soon as the notification mode is registered and marked
     * shown.
     */
    override fun sendSurveyNotification(step: SendSurveyNotificationStep) {
        val valuesProvider = step.valuesProvider
        TrackingContext.getInstance().stringsProvider = valuesProvider

        val surveyConf = StorySurveyConfiguration(step, storyModel.name)
        val invite: BaseInviteMode = RulesEngineNotificationInvitationMode(surveyConf)
        getTrackingState().setInviteMode(invite)
        invite.markInvitationShown()
    }

    /**
     * Produces the step names in order, followed by name, enabled, autorun and repeatAfter.
     * Example: steps A and B give [A, B, name, enabled, autorun, repeatAfter]. Changing any of
     * these changes the hash used for a new StoryState.
     */
    override fun hashValues(): ArrayList<String> {
        return storyModel.steps.fold(arrayListOf<String>()) { acc, step ->
            acc.add(step.stepName)
            acc
        }.apply {
            add("${storyModel.name}")
            add("${storyModel.enabled}")
            add("${storyModel.autorun}")
            add("${storyModel.repeatAfter}")
        }
    }

    override fun isInvitePendingCompletion(): Boolean {
        val trackingState = getTrackingState()
        // Counts as pending if the tracker reports a pending invite or a survey activity has been
        // started.
        return trackingState.isInvitePending() || TrackingContext.getInstance().isSurveyActivityInitiated
    }

    private fun isActivityPendingCompletion(): Boolean {
        return isInvitePendingCompletion() || getTrackingState().isNotificationScheduled()
    }

    private fun getTrackingState(): RulesEngineTrackerState {
        val state = TrackingContext.getInstance().trackerState
        // A missing tracker state, or one of another type, yields a new StubTrackerState on every
        // call. Invite modes set on it are not stored back into TrackingContext.
        return if (state != null && state is RulesEngineTrackerState) {
            state
        } else {
            alwaysLog(LogLevel.WARN, LogTags.RULES_ENGINE, "Invalid state found, returning stub")
            StubTrackerState()
        }
    }

    override fun isSampledIn(currentRate: Int): Boolean {
        val selection = TrackingContext.getInstance().userSamplingSelection
        // Sampling by rate and by survey both come from the shared user sampling selection in
        // TrackingContext.
        return selection.checkIsUserEnabledState(currentRate)
    }

    override fun isSampledIn(survey: MeasureConfigurationInternal): Boolean {
        val selection = TrackingContext.getInstance().userSamplingSelection
        return selection.checkIsUserEnabled(survey)
    }

    override fun onSamplingCheckCompleted(isSampledIn: Boolean) {
        // With no active invite, nothing is logged.
        val surveyTrigger = getTrackingState().getActiveInvite() ?: return
        val survey = surveyTrigger.getSurveyConfiguration()
        if (isSampledIn) {
            EventLogger.logEvent(SurveyEvent(Event.EventType.USER_IN_SAMPLING_POOL, survey))
        } else {
            EventLogger.logEvent(SurveyEvent(Event.EventType.USER_NOT_IN_SAMPLING_POOL, survey))
        }
    }

    override fun getProperty(key: String): Any? {
        // Reads go to StoryEngine, and the value is logged as returned, null included.
        val value = StoryEngine.getProperty(key)
        Logging.log(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Getting property: key=$key, value=$value")
        return value
    }

    @Throws(PropertyException::class)
    override fun setBoolProperty(key: String, value: Boolean, multiple: Boolean, transmit: Boolean) {
        // Logging comes after the set, so a PropertyException from StoryEngine skips the log line.
        // The same holds for the int and string setters.
        StoryEngine.setBoolProperty(key, value, multiple, transmit)
        Logging.log(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Setting bool property: key=$key, value=$value, multiple=$multiple, transmit=$transmit")
    }

    @Throws(PropertyException::class)
    override fun setIntProperty(key: String, value: Int, multiple: Boolean, transmit: Boolean) {
        StoryEngine.setIntProperty(key, value, multiple, transmit)
        Logging.log(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Setting int property: key=$key, value=$value, multiple=$multiple, transmit=$transmit")
    }

    @Throws(PropertyException::class)
    override fun setStringProperty(key: String, value: String, multiple: Boolean, transmit: Boolean) {
        StoryEngine.setStringProperty(key, value, multiple, transmit)
        Logging.log(LogLevel.DEBUG, LogTags.RULES_ENGINE, "Setting string property: key=$key, value=$value, multiple=$multiple, transmit=$transmit")
    }

    override fun showSurvey(step: ShowSurveyStep) {
        val valuesProvider = step.getValuesProvider()
        TrackingContext.getInstance().stringsProvider = valuesProvider

        val surveyConfig = StorySurveyConfiguration(step, storyModel.name)
        val surveyInviteManager = RulesEngineInviteMode(surveyConfig)
        getTrackingState().setInviteMode(surveyInviteManager)
        surveyInviteManager.markSurveyRequested()
        // Requires urlEncodedSID to be non-null. If it is null, the exception escapes step.run and
        // checkSteps disables the story.
        logSurveyShown(surveyConfig.urlEncodedSID!!)
    }

    override fun isSampledIn(samplingRatePercentage: Int, namespace: String): Boolean {
        // Uses this instance's SamplingRateChecker, unlike the other isSampledIn overloads, which
        // use the user sampling selection in TrackingContext.
        return samplingRateChecker.isSampledIn(samplingRatePercentage, namespace)
    }
}
