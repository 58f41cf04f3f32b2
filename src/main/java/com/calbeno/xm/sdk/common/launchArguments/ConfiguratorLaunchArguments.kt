/*
 * Gson-decoded JSON value of the configurator launch argument: a site ID and an optional
 * container.
 */
package com.calbeno.xm.sdk.common.launchArguments

import com.google.gson.annotations.SerializedName

internal data class ConfiguratorLaunchArguments(
        @SerializedName("siteId")
        val siteId: String,
        @SerializedName("container")
        val container: String? = null
)
