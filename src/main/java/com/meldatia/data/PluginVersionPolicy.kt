/*
 * Says a plugin needs an update only if it is installed and either the remote versionCode is
 * higher, or the versionCodes match and the known installed release is lower.
 */
package com.meldatia.data

import com.meldatia.model.RemotePlugin

object PluginVersionPolicy {
    fun needsUpdate(
        remote: RemotePlugin,
        installedVersionCode: Int?,
        installedReleaseVersion: Int?,
    ): Boolean {
        if (installedVersionCode == null) return false
        if (remote.versionCode > installedVersionCode) return true
        return remote.versionCode == installedVersionCode &&
            installedReleaseVersion != null && remote.releaseVersion > installedReleaseVersion
    }
}
