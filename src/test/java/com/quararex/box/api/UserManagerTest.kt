/*
 * Checks the shared UserManager through the SharedPreferences file it reads: session values, the
 * theme choice with its revision counter, and returning to the host app. Each test writes with
 * commit() so the values are stored before UserManager is asked. Leaving to the host either starts
 * MainActivity from a task-root activity or, from any other activity, keeps a request that the
 * host can take once.
 */
package com.quararex.box.api

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quararex.box.api.UserManager.HostNavigationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UserManagerTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences(UserManager.PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Test
    fun sessionValuesAreReadFromPreferences() {
        // A blank token counts as none; the URL loses its spaces and its trailing slash.
        prefs.edit().putString("token", " ").putLong("id", 42L).putString("username", "ann")
            .putString("email", "ann@x.test").putInt("points", 7)
            .putString("api_base_url", " https://x.test/api/ ").commit()
        assertNull("blank token", UserManager.getUserToken())
        assertFalse(UserManager.isLoggedIn())
        assertEquals(42L, UserManager.getUserId())
        assertEquals("ann", UserManager.getUsername())
        assertEquals("ann@x.test", UserManager.getEmail())
        assertEquals(7, UserManager.getPoints())
        assertEquals("https://x.test/api", UserManager.getApiBaseUrl())
        prefs.edit().putString("token", "t1").commit()
        assertEquals("t1", UserManager.getUserToken())
        assertTrue(UserManager.isLoggedIn())
    }

    @Test
    fun themeSettingAndRevision() {
        // Compared relative to this start value, since the counter is shared across tests.
        val start = UserManager.themeRevision.value
        assertFalse("unset keys: follow the system, which is not night", UserManager.isDarkTheme())
        prefs.edit().putString("username", "x").commit()
        assertEquals("session key does not bump", start, UserManager.themeRevision.value)
        prefs.edit().putBoolean("follow_system", false).commit()
        assertTrue("manual mode, unset dark_mode: dark", UserManager.isDarkTheme())
        prefs.edit().putBoolean("dark_mode", false).commit()
        assertFalse(UserManager.isDarkTheme())
        prefs.edit().putBoolean("follow_system", true).commit()
        // Three theme writes above give three bumps; the username write gave none.
        assertEquals(start + 3, UserManager.themeRevision.value)
        assertFalse("system is not night", UserManager.isDarkTheme())
        // Night qualifiers decide the result again, since follow_system is true.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue("system is night", UserManager.isDarkTheme())
    }

    @Test
    fun returnToHostLaunchesHostFromTaskRootElseLeavesRequest() {
        // Takes any request left by other tests so the checks below start empty.
        UserManager.consumePendingHostRequest()
        fun activity(root: Boolean) = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
            .also { shadowOf(it).setIsTaskRoot(root) }

        val inner = activity(root = false)
        UserManager.toProfile(inner)
        // A non-root activity only finishes; its profile request is kept instead of launched.
        assertTrue(inner.isFinishing)
        assertNull(shadowOf(inner).nextStartedActivity)

        val root = activity(root = true)
        UserManager.toLogin(root)
        assertTrue(root.isFinishing)
        // The profile request kept above is dropped when the host is launched directly.
        assertNull("host launch drops a stale request", UserManager.consumePendingHostRequest())
        val login = shadowOf(root).nextStartedActivity
        assertEquals("com.meldatia.MainActivity", login.component?.className)
        assertTrue(login.getBooleanExtra(UserManager.EXTRA_OPEN_LOGIN, false))
        assertFalse(login.hasExtra(UserManager.EXTRA_HOST_MESSAGE))
        // Only these two bits are compared; other flags on the intent may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            login.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))

        val root2 = activity(root = true)
        UserManager.toProfile(root2)
        val profile = shadowOf(root2).nextStartedActivity
        assertTrue(profile.getBooleanExtra(UserManager.EXTRA_OPEN_PROFILE, false))
        // toProfile carries the insufficient-points message; toLogin above carries none.
        assertEquals(UserManager.MESSAGE_INSUFFICIENT_POINTS, profile.getStringExtra(UserManager.EXTRA_HOST_MESSAGE))

        UserManager.toLogin(activity(root = false))
        assertEquals(HostNavigationRequest(UserManager.HOST_DESTINATION_LOGIN), UserManager.consumePendingHostRequest())
        assertNull("delivered once", UserManager.consumePendingHostRequest())
    }
}
