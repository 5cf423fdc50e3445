/*
 * Declares suspend operations for fetching remote plugins, checking app updates, reporting app
 * start, and reading, installing, opening, uninstalling and restoring plugin state.
 * installOrUpdate reports progress through its callback before returning the installed state.
 */
package com.meldatia.data

import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.InstalledPluginState
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.RemotePlugin

interface PluginRepositoryContract {
    suspend fun fetchPlugins(): List<RemotePlugin>
    suspend fun checkAppUpdate(versionCode: Int): AppUpdateInfo
    suspend fun reportAppStart()
    suspend fun getInstalledState(plugin: RemotePlugin): InstalledPluginState?
    suspend fun installOrUpdate(
        plugin: RemotePlugin,
        onProgress: (PluginInstallProgress) -> Unit,
    ): InstalledPluginState

    suspend fun openPlugin(plugin: RemotePlugin)
    suspend fun uninstall(plugin: RemotePlugin)
    suspend fun restoreInstalledPlugins()
}
