/*
 * Checks the per-date reward count: each grant returns the count so far, a repeated transaction id
 * returns null and adds nothing, the count stops at the required number, a new date starts it
 * again, and the date is marked unlocked once the count reaches the requirement.
 */
package com.meldatia.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A plain Application: HostPreferences needs only a Context, not the app's start-up. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class HostPreferencesTest {
    private val prefs = HostPreferences(ApplicationProvider.getApplicationContext())

    @Test
    fun grantRewardOnceCountsEachTransactionOnceUpToRequiredPerDate() {
        assertEquals(1, prefs.grantRewardOnce("t1", "2026-01-01", 2))
        assertNull("same id again", prefs.grantRewardOnce("t1", "2026-01-01", 2))
        assertEquals("", prefs.adUnlockedDate())
        assertEquals(2, prefs.grantRewardOnce("t2", "2026-01-01", 2))
        assertEquals("2026-01-01", prefs.adUnlockedDate())
        assertEquals("capped", 2, prefs.grantRewardOnce("t3", "2026-01-01", 2))
        assertEquals("new date restarts", 1, prefs.grantRewardOnce("t4", "2026-01-02", 2))
        // The stored count follows the latest date only.
        assertEquals(1, prefs.adWatchCount())
    }
}
