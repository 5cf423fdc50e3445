/*
 * Drives plugin jobs from the home screen against the test backend and the sample plugin APKs. The
 * tests install, open, update, uninstall, fail a hash check, run a plugin service in the
 * foreground and hand a download to DownloadManager. Each test starts with no plugins installed,
 * and the served data is restored afterwards. The helpers showCatalog and installSample bring the
 * screen to a known state first. Robolectric does not launch started activities or services
 * itself, so the tests take the started intent and build ProxyActivity or ProxyService from it.
 */
package com.meldatia

import android.app.Application
import android.app.DownloadManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.activity.ProxyActivity
import com.garvidex.plugin.framework.api.PluginDownloadApi
import com.garvidex.plugin.framework.service.ProxyService
import com.meldatia.sample.SampleService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plugin jobs from the home screen against the backend stand-in and the sample plugin APKs. */
@RunWith(AndroidJUnit4::class)
class PluginJobsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Runs before the rule creates MainActivity, so the app sees the backend address at
            // creation.
            TestBackend.start()
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetPlugins() = TestBackend.forgetPlugins()

    @After
    fun resetData() = TestBackend.resetData()

    /** Waits for the catalog and puts the app-update dialog aside, as a user would. */
    private fun showCatalog() {
        composeRule.waitForText("示例插件")
        composeRule.waitForText("稍后")
        composeRule.onNodeWithText("稍后").performClick()
    }

    private fun installSample() {
        showCatalog()
        // Index 0 is the sample entry; the install label is replaced by an open button once the
        // install completes.
        composeRule.onAllNodesWithText("安装")[0].performClick()
        composeRule.waitForText("打开")
    }

    @Test
    fun installThenOpenShowsThePluginAndItsToast() {
        installSample()
        // The entry shows the catalog version together with the installed version code.
        composeRule.onNodeWithText("版本 1.0（已安装 1）").assertExists()
        // Exactly one install button remains, for the other catalog entry.
        assertEquals(1, composeRule.onAllNodesWithText("安装").fetchSemanticsNodes().size)

        composeRule.onNodeWithText("打开").performClick()
        // Opening loads the plugin on IO and starts it from the main thread: let both run.
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns from the queue that peek only looked
        // at.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ProxyActivity::class.java.name, started.component?.className)
        // Building ProxyActivity from the started intent is what actually runs the plugin's
        // screen.
        Robolectric.buildActivity(ProxyActivity::class.java, started).setup()
        composeRule.waitForText("你好，这里是示例插件")
        composeRule.onNodeWithText("弹出提示").performClick()
        composeRule.waitForText("来自示例插件的提示")
    }

    @Test
    fun updateToTheSecondApkThenUninstall() {
        installSample()
        TestBackend.editPlugin("sample") {
            // The catalog now announces version 1.1 with code 2, served from the v2 APK.
            it.put("version", "1.1").put("version_code", 2).put("file", "sample-v2.apk").put("updated_at", "2026-12-10 08:00:00")
        }
        // Refresh makes the app fetch the edited catalog.
        composeRule.onNodeWithText("刷新").performClick()
        composeRule.waitForText("更新")
        // Open is disabled while an update is pending.
        composeRule.onNodeWithText("打开").assertIsNotEnabled()
        composeRule.onNodeWithText("更新").performClick()
        composeRule.waitForMessage("插件已更新")
        // Dropped before the refresh, so the refreshed list reads the installed v2 rather than the
        // cached v1.
        TestBackend.forgetParsedPluginApks()
        composeRule.onNodeWithText("刷新").performClick()
        composeRule.waitForText("版本 1.1（已安装 2）")
        // The registry also reports the new versionName, not only the screen.
        assertEquals("1.1", PluginManager.getPluginInfo("com.meldatia.sample")?.versionName)

        composeRule.onNodeWithText("卸载").performClick()
        // Uninstalling returns both entries to install buttons; uninstall removes the files as
        // well as the entry.
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithText("安装").fetchSemanticsNodes().size == 2 }
        assertFalse(PluginManager.hasInstalledFiles("com.meldatia.sample"))
    }

    @Test
    fun wrongSha256FailsWithItsMessageAndInstallsNothing() {
        TestBackend.editPlugin("sample") { it.put("file_hash", "0".repeat(64)) }
        showCatalog()
        composeRule.onAllNodesWithText("安装")[0].performClick()
        composeRule.waitForMessage("插件包校验失败，请重试")
        // After the failure both entries still show install, and no files are left on disk.
        assertEquals(2, composeRule.onAllNodesWithText("安装").fetchSemanticsNodes().size)
        assertFalse(PluginManager.hasInstalledFiles("com.meldatia.sample"))
    }

    @Test
    fun sampleServiceRunsInTheForeground() {
        installSample()
        // The intent names the plugin's own service class; the framework redirects it to
        // ProxyService.
        PluginManager.startPluginForegroundService(
            "com.meldatia.sample",
            Intent().setComponent(ComponentName("com.meldatia.sample", SampleService::class.java.name)),
        )
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, intent.component?.className)
        // Only create runs, so onStartCommand can be called directly and its return value read.
        val controller = Robolectric.buildService(ProxyService::class.java, intent).create()
        // SampleService answers START_STICKY; the framework's default would be START_NOT_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(intent, 0, 1))
        // Starting the sample service must have posted a foreground notification.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
    }

    @Test
    fun enqueueHandsTheDownloadToDownloadManager() {
        // enqueue returns a nullable id; headers are passed as a map of name to value.
        val id = PluginDownloadApi.enqueue("http://127.0.0.1:1/file.zip", "file.zip", mapOf("X-Token" to "t"))
        assertNotNull(id)
        // The id is converted to Long to look the request up in the shadow DownloadManager.
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id!!.toLong())
        assertEquals("http://127.0.0.1:1/file.zip", shadowOf(request).uri.toString())
        // The custom header must reach the request unchanged.
        assertTrue(shadowOf(request).requestHeaders.any { it.first == "X-Token" && it.second == "t" })
    }
}
