/*
 * Runs StoryEngine.startRulesEngine() on a background thread about once per second. Construction
 * registers the worker with StateManager, so application start spawns a new loop thread and
 * application stop interrupts it. The loop ends on interruption or on any exception, and after
 * that only a new start runs it again. run() interrupts the current loop and restarts it only when
 * a top activity exists.
 */
package com.calbeno.xm.sdk.rulesEngine.runloop

import com.calbeno.xm.sdk.StoryEngine
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.ApplicationEventListener
import com.calbeno.xm.sdk.common.stateTracking.StateManager

/**
 * RulesEngineWorker is a background worker that runs in a separate thread.
 * It is responsible for starting the Rules Engine Loop and stopping it when the application is stopped.
 */
internal class RulesEngineWorker : ApplicationEventListener {

    /**
     * This is reassigned on every start, and stop and onApplicationStopped interrupt only the
     * thread stored here.
     */
    internal lateinit var thread: Thread
    /**
     * This is the pause before each engine run, so the first run happens about one second after
     * the thread starts.
     */
    private val intervalMillis = 1000L

    init {
        Logging.log(
            Logging.LogLevel.DEBUG,
            LogTags.RULES_ENGINE,
            "Initializing RulesEngineBackgroundWorker"
        )
        StateManager.getInstance().setApplicationEventListener(this)
    }

    private val loop = Runnable { runLoop(this) }

    private fun resume() {
        Logging.log(
            Logging.LogLevel.DEBUG,
            LogTags.RULES_ENGINE,
            "Resuming RulesEngineBackgroundWorker"
        )
        start()
    }

    private fun start() {
        try {
            Logging.log(
                Logging.LogLevel.DEBUG,
                LogTags.RULES_ENGINE,
                "Starting RulesEngineBackgroundWorker"
            )
            // A Thread can be started only once, so each start builds a new one around the same
            // Runnable.
            thread = Thread(loop)
            thread.start()
        } catch (e: Exception) {
            Logging.log(
                Logging.LogLevel.ERROR,
                LogTags.RULES_ENGINE,
                "Error starting RulesEngineBackgroundWorker: ${e.message}"
            )
            // The exception is rethrown after logging, so callers such as onApplicationStarted see
            // the failure.
            throw e
        }

    }

    private fun interruptThread() {
        // This guards the lateinit property, because reading it before the first start would throw
        // UninitializedPropertyAccessException.
        if (this::thread.isInitialized) {
            thread.interrupt()
            Logging.log(
                Logging.LogLevel.DEBUG,
                LogTags.RULES_ENGINE,
                "Interrupting RulesEngineBackgroundWorker"
            )
        }
    }

    private fun stop() {
        Logging.log(
            Logging.LogLevel.DEBUG,
            LogTags.RULES_ENGINE,
            "Stopping RulesEngineBackgroundWorker"
        )
        interruptThread()
    }

    private companion object {
        /**
         * This function runs a loop that starts the rules engine every second.
         * It is an "infinite loop". Invoking Thread.interrupt() will cause the loop to stop.
         * On termination of the loop, the `finally` block will log that the loop has stopped.
         */
        private fun runLoop(worker: RulesEngineWorker) {
            try {
                Logging.log(
                    Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Starting Rules Engine Loop"
                )
                // Thread.interrupted() clears the flag as it checks it, so an interrupt that
                // arrives between iterations exits here rather than in sleep.
                while (!Thread.interrupted()) {
                    Logging.log(
                        Logging.LogLevel.DEBUG,
                        LogTags.RULES_ENGINE,
                        "Rules Engine Loop sleeps for ${worker.intervalMillis} ms"
                    )
                    // An interrupt during sleep throws InterruptedException, which ends the loop
                    // before the engine runs again.
                    Thread.sleep(worker.intervalMillis)
                    // Runs the rules engine once per interval.
                    StoryEngine.startRulesEngine()
                }
            } catch (interruptedException: InterruptedException) {
                Logging.log(
                    Logging.LogLevel.DEBUG,
                    LogTags.RULES_ENGINE,
                    "RulesEngineBackgroundWorker interrupted due to: ${interruptedException.message}"
                )
            } catch (e: Exception) {
                // Any other exception from startRulesEngine also ends the loop, and nothing
                // restarts it until a later start.
                Logging.log(
                    Logging.LogLevel.ERROR,
                    LogTags.RULES_ENGINE,
                    "Error in RulesEngineBackgroundWorker: ${e.message}"
                )
            } finally {
                Logging.log(
                    Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Stopping Rules Engine Loop"
                )
            }
        }
    }

    fun run() {
        Logging.log(
            Logging.LogLevel.DEBUG,
            LogTags.RULES_ENGINE,
            "Run RulesEngineBackgroundWorker"
        )
        // Interrupting first asks the previous loop to end before a replacement is started.
        stop()
        // With no top activity the worker stays stopped until onApplicationStarted.
        if (hasTopActivity()) {
            resume()
        }
    }

    override fun onApplicationStarted() {
        resume()
    }

    override fun onApplicationStopped() {
        // The isAlive check skips the interrupt when the loop has already ended, for example after
        // an exception.
        if (this::thread.isInitialized && thread.isAlive) {
            stop()
        }
    }

    private fun hasTopActivity(): Boolean =
        StateManager.getInstance().getTopActivity() != null
}
