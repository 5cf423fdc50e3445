/*
 * Outcome of one permission request: the overall grant plus the current state of each requested
 * key.
 */
package com.garvidex.plugin.framework.api

data class PluginPermissionResult(
    val granted: Boolean,
    val states: Map<String, Boolean>,
)
