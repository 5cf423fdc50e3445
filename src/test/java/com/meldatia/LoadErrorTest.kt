/*
 * Tests MainActivity's handling of backend answers. An unparsable plugins.json yields an error
 * message with a retry button, and retry loads the list once the data is restored. An installed
 * build equal to the served update gets no update dialog. The activity is launched by
 * ActivityScenario with an empty compose rule, so each test can change data or package info before
 * launch; served data is restored after every test.
 */
package com.meldatia

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoadErrorTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Starts before any activity, so the app reads the backend address when it is created.
            TestBackend.start()
        }
    }

    @get:Rule
    val composeRule = createEmptyComposeRule()

    @After
    fun resetData() = TestBackend.resetData()

    @Test
    fun loadErrorShowsItsMessageAndRetryLoadsTheListOnceTheBackendAnswers() {
        // Broken JSON makes the backend fail; the screen is expected to show its error text and a
        // retry button.
        File(TestBackend.dataDir, "plugins.json").writeText("{ broken")
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitForText("重试")
            composeRule.onNodeWithText("服务器内部错误", substring = true).assertExists()
            // Restores valid data before retry, so the second load can succeed.
            TestBackend.resetData()
            composeRule.onNodeWithText("重试").performClick()
            composeRule.waitForText("示例插件")
            // After a successful retry the error state and its button are gone.
            composeRule.onNodeWithText("重试").assertDoesNotExist()
        }
    }

    @Test
    fun theCurrentBuildIsOfferedNoUpdate() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The served update is build 2, the build installed here.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.waitForText("示例插件")
            // idleUntil returns false when the dialog never appears within 2 seconds, which is
            // what this asserts.
            assertFalse(TestBackend.idleUntil(2_000) {
                composeRule.onAllNodesWithText("发现新版本 1.1").fetchSemanticsNodes().isNotEmpty()
            })
        }
    }
}
