/*
 * Tests the host's Material styling. GarvidexMaterialTheme takes its colour scheme from an
 * explicit darkTheme argument, or else from the dark_mode and follow_system settings in the
 * UserManager preferences file, and it recomposes when those settings change.
 * applyGarvidexTabLayoutTheme sets a TabLayout's background, selected and unselected text colours,
 * indicator width and content description.
 */
package com.garvidex.plugin.framework.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.tabs.TabLayout
import com.quararex.box.api.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.compose.ui.graphics.Color as ComposeColor

@RunWith(AndroidJUnit4::class)
class GarvidexMaterialThemeTest {
    @get:Rule
    val composeRule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun themeTakesSchemeFromArgumentOrUserSetting() {
        val light = GarvidexLightColorScheme.primary
        val dark = GarvidexDarkColorScheme.primary
        // The two schemes must differ in primary, or the comparisons below could not tell them
        // apart.
        assertNotEquals(light, dark)
        val prefs = app.getSharedPreferences(UserManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
        // With follow_system off, dark_mode alone decides; commit writes synchronously, before the
        // content is set.
        prefs.edit().putBoolean("follow_system", false).putBoolean("dark_mode", true).commit()
        // One slot per theme call: explicit light, explicit dark, then the stored setting.
        val seen = arrayOfNulls<ComposeColor>(3)
        composeRule.setContent {
            GarvidexMaterialTheme(darkTheme = false) { seen[0] = MaterialTheme.colorScheme.primary }
            GarvidexMaterialTheme(darkTheme = true) { seen[1] = MaterialTheme.colorScheme.primary }
            // No argument, so the stored dark_mode true should give the dark primary.
            GarvidexMaterialTheme { seen[2] = MaterialTheme.colorScheme.primary }
        }
        composeRule.waitForIdle()
        assertEquals(listOf(light, dark, dark), seen.toList())
        // Only the setting changes and the content is not set again, so the third slot can only
        // turn light if the theme observes the preference.
        prefs.edit().putBoolean("dark_mode", false).commit()
        composeRule.waitForIdle()
        assertEquals("recomposes on a setting change", light, seen[2])
    }

    @Test
    fun tabLayoutThemeSetsColoursAndContentWideIndicator() {
        // TabLayout is a Material component and needs a Material theme in its context.
        val context = ContextThemeWrapper(app, com.google.android.material.R.style.Theme_Material3_Light_NoActionBar)
        val tabs = TabLayout(context).apply {
            addTab(newTab().setText("A"))
            addTab(newTab().setText("B"))
        }
        applyGarvidexTabLayoutTheme(tabs, Color.BLACK, selectedColor = Color.RED, unselectedColor = Color.GRAY)
        assertEquals(Color.BLACK, (tabs.background as ColorDrawable).color)
        val text = tabs.tabTextColors!!
        // The selected state maps to the selected colour, red here.
        assertEquals(Color.RED, text.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        // An empty state set falls back to the unselected colour, gray here.
        assertEquals(Color.GRAY, text.getColorForState(intArrayOf(), 0))
        // The indicator spans the tab's content, not the whole tab.
        assertFalse(tabs.isTabIndicatorFullWidth)
        assertEquals("标签页", tabs.contentDescription)
    }
}
