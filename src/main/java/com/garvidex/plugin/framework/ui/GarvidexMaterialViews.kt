/*
 * Styles a TabLayout from caller-supplied colors: tab text uses the selected color on selected
 * tabs and the unselected color elsewhere, the indicator takes the selected color with content
 * width and elastic animation, ripple is made transparent, and accessibility is switched on.
 */
package com.garvidex.plugin.framework.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * 把插件配色映射到 [TabLayout] 的颜色槽位，并开启可访问语义。
 */
@JvmOverloads
fun applyGarvidexTabLayoutTheme(
    tabLayout: TabLayout,
    backgroundColor: Int = Color.TRANSPARENT,
    selectedColor: Int,
    unselectedColor: Int,
) {
    tabLayout.setBackgroundColor(backgroundColor)
    tabLayout.setTabTextColors(
        ColorStateList.valueOf(unselectedColor).withSelected(selectedColor)
    )
    tabLayout.setSelectedTabIndicatorColor(selectedColor)

    tabLayout.isTabIndicatorFullWidth = false
    tabLayout.setTabRippleColor(ColorStateList.valueOf(Color.TRANSPARENT))
    tabLayout.tabIndicatorAnimationMode = TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC
    // An existing description is kept; only a null one gets the fallback label.
    tabLayout.contentDescription = tabLayout.contentDescription ?: "标签页"
    tabLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}

/**
 * States match in order, so selected tabs get selectedColor and the empty set catches the rest
 * with defaultColor, which for valueOf(unselectedColor) is the unselected color.
 */
private fun ColorStateList.withSelected(selectedColor: Int): ColorStateList = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(),
    ),
    intArrayOf(selectedColor, defaultColor),
)
