/*
 * Fixes when a remote plugin with version code 5 and release 3 needs an update: when either
 * installed value is lower, not when they match, and not when the installed values are null (both,
 * or the release alone).
 */
package com.meldatia.data

import com.meldatia.model.RemotePlugin
import org.junit.Assert.assertEquals
import org.junit.Test

class PluginVersionPolicyTest {
    private val remote = RemotePlugin(1, "s", "n", "", "p.q", "1", versionCode = 5, releaseVersion = 3, "", 0, "", "")

    @Test
    fun updateIsNeededForAHigherVersionCodeOrAHigherReleaseOnly() {
        assertEquals(false, PluginVersionPolicy.needsUpdate(remote, null, null))
        assertEquals(true, PluginVersionPolicy.needsUpdate(remote, 4, 3))
        assertEquals(true, PluginVersionPolicy.needsUpdate(remote, 5, 2))
        assertEquals(false, PluginVersionPolicy.needsUpdate(remote, 5, 3))
        assertEquals(false, PluginVersionPolicy.needsUpdate(remote, 5, null))
    }
}
