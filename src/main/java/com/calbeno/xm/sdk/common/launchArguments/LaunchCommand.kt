/*
 * Holds the launch-argument keys as compile-time constants, usable in constant expressions from
 * both Kotlin and Java.
 */
package com.calbeno.xm.sdk.common.launchArguments

/**
 * The names of the launch arguments: string extras of the intent that launches the app on a test
 * run. Every name starts with [launchArgumentPrefix].
 */
object LaunchCommand {
    /**
     * Each key below repeats this prefix written out in full, so a change to the prefix must be
     * repeated in every key.
     */
    const val launchArgumentPrefix = "EXP_"

    /**
     * dev, qa, staging or production.
     */
    const val environment = "EXP_environment"

    /**
     * Only logged.
     */
    const val testMessage = "EXP_test_message"

    /**
     * A configuration JSON to start with.
     */
    const val configJson = "EXP_config_json"

    /**
     * A configuration file to start with, relative to the external storage directory.
     */
    const val configFile = "EXP_config_file"

    /**
     * Only logged.
     */
    const val configUrl = "EXP_config_url"

    /**
     * A JSON object with the tracker "state" to take; applied a few seconds after the others.
     */
    const val overwriteStatus = "EXP_overwrite_status"
}
