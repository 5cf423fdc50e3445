package com.meldatia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsCatalogNewestFirst() {
        waitForText("示例插件")
        val sample = composeRule.onNodeWithText("示例插件").fetchSemanticsNode().boundsInRoot.top
        val notes = composeRule.onNodeWithText("便签").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest (sample, 2026-12-01) is listed above notes (2026-11-20)", sample < notes)
        composeRule.onNodeWithText("来源 Meldatia · 更新于 2026-12-01 10:00:00").assertIsDisplayed()
    }
}
