/*
 * Lists the operation a plugin card may have running, idle included.
 */
package com.meldatia.ui

enum class PluginOperation {
    IDLE,
    INSTALLING,
    UPDATING,
    UNINSTALLING,
}
