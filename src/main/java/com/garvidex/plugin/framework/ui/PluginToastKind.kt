/*
 * Three toast categories, each PluginToastState carrying exactly one of them.
 */
package com.garvidex.plugin.framework.ui

enum class PluginToastKind {
    INFO,
    SUCCESS,
    ERROR
}
