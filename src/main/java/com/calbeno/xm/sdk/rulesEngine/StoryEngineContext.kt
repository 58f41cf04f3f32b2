/*
 * A process-wide singleton that owns the rules engine's stories. setConfiguration stores a
 * configuration. prepare records the application and applies it. Each apply wires the tracking
 * context's services, installs a RulesEngineTrackerState, rebuilds the stories and runs the
 * worker. runStories is the per-pass entry: it runs autorun stories and then those queued by
 * runStory. Criteria reads and invite or survey logging go to the tracking context's state on
 * every call, never cached.
 */
package com.calbeno.xm.sdk.rulesEngine

import android.app.Application
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.Configuration
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.configuration.SignificantEvent
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.CriteriaDataSource
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.rulesEngine.runloop.RulesEngineWorker
import com.calbeno.xm.sdk.rulesEngine.story.Story
import com.calbeno.xm.sdk.rulesEngine.story.UuidStory
import com.calbeno.xm.sdk.rulesEngine.tracking.RulesEngineTrackerState
import com.calbeno.xm.sdk.surveymanagement.services.NotificationServiceImpl
import com.calbeno.xm.sdk.surveymanagement.services.SurveyExitServiceClient
import com.calbeno.xm.sdk.surveymanagement.util.UserSamplingSelection
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide home of the Story Engine: it builds a Story for each story of the rulesEngine
 * configuration and runs them each time the RulesEngineWorker ticks. It is the stories'
 * CriteriaDataSource, reading through to the tracking context's persisted state, so a state
 * reloaded by the tracking context is seen at once.
 */
internal object StoryEngineContext : CriteriaDataSource {

    /**
     * It stays null until prepare runs. While it is null, setConfiguration only stores the
     * configuration.
     */
    private var application: Application? = null
    private var configuration: IConfiguration? = null
    /**
     * Created on the first apply and reused afterwards, so later configurations call run on the
     * same worker.
     */
    private var worker: RulesEngineWorker? = null

    /**
     * Replaced as a whole on each configuration, so a pass in progress keeps the list it started
     * with.
     */
    @Volatile
    private var stories: List<Story> = emptyList()

    /**
     * Stories started by runStory; each takes its next steps on every pass until it is done,
     * stopped or disabled.
     */
    private val requestedStories = CopyOnWriteArrayList<Story>()

    /**
     * Keeps the configuration; null disables the engine. Once prepare has run, a configuration
     * takes effect at once, so an update rebuilds the stories.
     */
    fun setConfiguration(configuration: IConfiguration?) {
        // Stored even before prepare, so the first prepare applies the latest configuration.
        this.configuration = configuration
        if (application != null) {
            applyConfiguration()
        }
    }

    /**
     * Builds the stories of the configuration and starts the run loop.
     *
     * @return false when the engine is disabled (no configuration)
     */
    fun prepare(application: Application): Boolean {
        this.application = application
        applyConfiguration()
        // Stories are still built and the worker still runs when the configuration has rules
        // disabled. Only a null configuration returns false.
        return configuration != null
    }

    private fun applyConfiguration() {
        val configuration = configuration
        val application = application
        // Requested runs are dropped on every apply, including a disabling one, since their models
        // may be gone.
        requestedStories.clear()
        if (configuration == null || application == null) {
            stories = emptyList()
            return
        }

        val trackingContext = getTrackingContext()
        // The tracking context gets the new configuration and fresh service objects on every
        // apply.
        trackingContext.update(application, configuration)
        trackingContext.setExitSurveyServiceClient(SurveyExitServiceClient())
        trackingContext.setUserSamplingSelection(UserSamplingSelection(application, configuration))
        trackingContext.setNotificationServiceImpl(NotificationServiceImpl(application, trackingContext.stringsProvider))
        // A rules engine state already installed keeps the invite it may be presenting.
        if (trackingContext.trackerState !is RulesEngineTrackerState) {
            trackingContext.setTrackerState(RulesEngineTrackerState())
        }

        // The list is replaced whole, so a pass that is running keeps iterating the old list.
        stories = buildStories(configuration)
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Prepared ${stories.size} stories")

        (worker ?: RulesEngineWorker().also { worker = it }).run()
    }

    private fun buildStories(configuration: IConfiguration): List<Story> {
        // A configuration that is not a Configuration, or that has no rules engine part, gives no
        // stories.
        val rulesEngine = (configuration as? Configuration)?.REConfiguration ?: return emptyList()
        if (!rulesEngine.enabled) {
            Logging.log(Logging.LogLevel.INFO, LogTags.RULES_ENGINE, "Rules engine is disabled in the configuration")
            return emptyList()
        }
        // A story with any invalid step is dropped, and the others are kept. For example, 3 models
        // with one bad step give 2 stories.
        return rulesEngine.stories.mapNotNull { model ->
            // Every step is checked, so each missing field is reported.
            if (model.steps.count { it.requiredValuesMissing() } > 0) {
                Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.RULES_ENGINE,
                    "Story ${model.name} has steps with missing values. Story will not run.")
                null
            } else {
                // Each story reads its criteria back through this object.
                Story(model).also { it.dataSource = this }
            }
        }
    }

    /**
     * One pass of the engine, on the worker's thread: each autorun story, then each story
     * requested through runStory, takes its next steps.
     */
    fun runStories() {
        // Stories without autorun run here only when requested through runStory.
        stories.filter { it.storyModel.autorun }.forEach { it.run() }

        // CopyOnWriteArrayList iterates a snapshot, so removing a story inside forEach is allowed
        // and does not skip the next one.
        requestedStories.forEach { story ->
            story.run()
            val state = story.getState()
            // A finished, stopped or disabled run is removed after its step, so its last step
            // still ran.
            if (state.isDone || state.isStopped || !state.enabled) {
                requestedStories.remove(story)
            }
        }
    }

    /**
     * Runs the named story from its first step on the next passes, whatever its autorun and its
     * saved state: each request is a new run with a state of its own.
     */
    fun runStory(name: String) {
        // Only stories that survived buildStories can be requested. A name matching none is logged
        // and ignored.
        val model = stories.find { it.storyModel.name == name }?.storyModel
        if (model == null) {
            Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.RULES_ENGINE, "No story named $name. Story will not run.")
            return
        }
        // Asking for the same name twice queues two independent runs.
        requestedStories.add(UuidStory(model).also { it.dataSource = this })
    }

    /**
     * Starts every story over.
     */
    fun reset() {
        // Autorun stories are reset in place, while requested runs are simply discarded.
        stories.forEach { it.reset() }
        requestedStories.clear()
    }

    fun getTrackingContext(): TrackingContext = TrackingContext.getInstance()

    /**
     * Fetched on every call, so it always follows the tracking context's current state object.
     */
    private fun criteria(): CriteriaDataSource = getTrackingContext().state

    override fun getSignificantEvents(): Map<String, SignificantEvent> = criteria().significantEvents

    override fun getShownInvites(): HashMap<String, Date> = criteria().shownInvites

    override fun getShownSurveys(): HashMap<String, Date> = criteria().shownSurveys

    override fun getPageViews(): Int = criteria().pageViews

    override fun getFirstLaunchDate(): Date? = criteria().firstLaunchDate

    override fun getLastLaunchDate(): Date? = criteria().lastLaunchDate

    override fun getLaunchCount(): Int = criteria().launchCount

    override fun logInviteShown(name: String, date: Date) {
        criteria().logInviteShown(name, date)
    }

    override fun logSurveyShown(name: String, date: Date) {
        criteria().logSurveyShown(name, date)
    }
}
