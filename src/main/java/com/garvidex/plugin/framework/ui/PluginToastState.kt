/*
 * Pairs a toast message with its kind and a numeric token.
 */
package com.garvidex.plugin.framework.ui

internal data class PluginToastState(
    val message: String,
    val kind: PluginToastKind,
    val token: Long
)
