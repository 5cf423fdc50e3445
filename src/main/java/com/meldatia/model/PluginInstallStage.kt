/*
 * Four install stages, declared from resolving the download through downloading, verifying and
 * installing.
 */
package com.meldatia.model

enum class PluginInstallStage {
    RESOLVING_DOWNLOAD,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
}
