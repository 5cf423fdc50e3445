package com.meldatia.ui

import com.meldatia.data.PluginVersionPolicy
import com.meldatia.model.InstalledPluginState
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.RemotePlugin

/**
 * Plugin card data owned by UI state. It combines catalog data, installed
 * store state, and the in-flight operation for one plugin id.
 */
data class PluginCardUiState(
    val remote: RemotePlugin,
    val installed: InstalledPluginState? = null,
    val operation: PluginOperation = PluginOperation.IDLE,
    val installProgress: PluginInstallProgress? = null,
) {
    /**
     * Any operation other than IDLE, including UNINSTALLING, counts as busy and feeds
     * HomeUiState.hasBusyPlugin.
     */
    val isBusy: Boolean
        get() = operation != PluginOperation.IDLE

    /**
     * Only whether an installed record exists; the installed version plays no part.
     */
    val isInstalled: Boolean
        get() = installed != null

    /**
     * Delegates to PluginVersionPolicy; when nothing is installed both installed values are passed
     * as null.
     */
    val hasUpdate: Boolean
        get() = PluginVersionPolicy.needsUpdate(
            remote = remote,
            installedVersionCode = installed?.versionCode,
            installedReleaseVersion = installed?.releaseVersion,
        )
}
