/*
 * UI tests of MainActivity's home screen against the test backend, which is started once per
 * class. They cover the catalog order, the source and update line, the device id reaching the
 * backend, a message that HomeViewModel clears once it is shown, and the markdown blocks of the
 * update dialog. The backend is kept in the companion object so a test can ask it which devices
 * started.
 */
package com.meldatia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.meldatia.data.HostPreferences
import com.meldatia.stub.BackendStub
import com.meldatia.ui.HomeViewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    companion object {
        lateinit var backend: BackendStub

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Runs before the rule creates the activity, so the app already sees the backend
            // address set by start.
            backend = TestBackend.start()
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsCatalogNewestFirst() {
        composeRule.waitForText("示例插件")
        // Tops in root coordinates: a smaller value is higher on the screen.
        val sample = composeRule.onNodeWithText("示例插件").fetchSemanticsNode().boundsInRoot.top
        val notes = composeRule.onNodeWithText("便签").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest (sample, 2026-12-01) is listed above notes (2026-11-20)", sample < notes)
        composeRule.onNodeWithText("来源 Meldatia · 更新于 2026-12-01 10:00:00").assertIsDisplayed()
        // The device id stored by HostPreferences must be among the devices the backend saw start.
        assertTrue(HostPreferences(composeRule.activity).deviceId in backend.startedDevices())
    }

    @Test
    fun messageIsShownOnceThenConsumed() {
        // The update dialog is dismissed first so the list underneath can be tapped.
        composeRule.waitForText("稍后")
        composeRule.onNodeWithText("稍后").performClick()
        // Uses the activity as the owner, so this is the same ViewModel instance the screen uses.
        val viewModel = ViewModelProvider(composeRule.activity)[HomeViewModel::class.java]
        // The second install button; scrolled into view first because it may lie below the fold.
        composeRule.onAllNodesWithText("安装")[1].performScrollTo().performClick()
        composeRule.waitForMessage("插件文件不存在")
        // After being shown, the message must be cleared from the state, not left in place to show
        // again.
        composeRule.waitUntil(10_000) { viewModel.uiState.value.message == null }
        composeRule.onNodeWithText("插件文件不存在").assertDoesNotExist()
    }

    @Test
    fun updateDialogRendersMarkdownBlocks() {
        composeRule.waitForText("发现新版本 1.1")
        // Headings, bullets, a numbered item, plain paragraphs and a code line must each appear as
        // their own text.
        for (text in listOf(
            "1.1 版本更新", "• 插件列表支持下拉刷新", "• 修复安装进度偶尔不更新的问题", "1. 更新后请重新打开应用",
            "建议在 Wi-Fi 环境下下载更新", "本次更新同时改进了 插件的安装速度。", "version_code = 2",
        )) composeRule.onNodeWithText(text).assertExists()
        composeRule.onNodeWithText("稍后").performClick()
        composeRule.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
    }
}
