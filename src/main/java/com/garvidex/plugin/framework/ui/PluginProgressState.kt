/*
 * Holds a progress snapshot: title, message, optional progress value, byte counts.
 */
package com.garvidex.plugin.framework.ui

internal data class PluginProgressState(
    val title: String,
    val message: String,
    val progress: Float?,
    val downloadedBytes: Long,
    val totalBytes: Long
)
