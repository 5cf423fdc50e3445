/*
 * Builds a Material 3 theme from fixed light and dark color schemes and a typography that bolds
 * headlines and loosens body line height. The composable takes dark or light from an explicit
 * argument, or else from the UserManager setting, then after each successful composition tints the
 * host activity's status and navigation bars to match through the window extension. The activity
 * is found by unwrapping the view context's ContextWrapper layers.
 */
package com.garvidex.plugin.framework.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat
import com.quararex.box.api.UserManager

val GarvidexAccent = Color(0xFFB3A5FF)
val GarvidexAccentDark = Color(0xFF8F7DFF)

val GarvidexLightColorScheme = lightColorScheme(
    primary = Color(0xFF6D5BE7),
    onPrimary = Color.White,
    background = Color(0xFFF7F7FB),
    onBackground = Color(0xFF20212A),
    surface = Color.White,
    onSurface = Color(0xFF20212A),
    surfaceVariant = Color(0xFFEDEDF4),
    onSurfaceVariant = Color(0xFF656572),
    outline = Color(0xFFD0D0DA),
)

val GarvidexDarkColorScheme = darkColorScheme(
    primary = GarvidexAccent,
    onPrimary = Color(0xFF241A51),
    background = Color(0xFF0F1015),
    onBackground = Color(0xFFF5F3FA),
    surface = Color(0xFF191A20),
    onSurface = Color(0xFFF5F3FA),
    surfaceVariant = Color(0xFF24252E),
    onSurfaceVariant = Color(0xFFB8B6C2),
    outline = Color(0xFF42434E),
)

/**
 * Starts from Material defaults; bodyLarge line height becomes 1.35 times its font size, so a 16sp
 * size gives 21.6sp.
 */
val GarvidexTypography = Typography().let { base ->
  base.copy(
      headlineLarge = base.headlineLarge.copy(fontWeight = FontWeight.Bold),
      headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
      titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
      bodyLarge = base.bodyLarge.copy(lineHeight = base.bodyLarge.fontSize * 1.35f),
  )
}

/**
 * 应用华落配色的 Material 3 主题。
 *
 * @param darkTheme 为空时按用户主题设置（跟随系统或手动深浅色）。
 */
@Composable
fun GarvidexMaterialTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // Reading the collected revision is what makes this composable recompose when the user
    // changes the theme setting; the value itself is not used otherwise.
    UserManager.themeRevision.collectAsState().value
    val systemDark = isSystemInDarkTheme()
    // A non-null darkTheme always wins; with null, the follow-system setting picks systemDark,
    // otherwise UserManager.isDarkTheme() decides.
    val isDark = darkTheme
        ?: if (UserManager.isFollowingSystemTheme()) systemDark else UserManager.isDarkTheme()
    val colorScheme = if (isDark) GarvidexDarkColorScheme else GarvidexLightColorScheme
    val view = LocalView.current

    // SideEffect runs after every successful composition, so the bars track each recompose,
    // including theme revision changes; with no reachable activity or window the bars are left
    // untouched.
    SideEffect {
        val activity = view.context.findActivity()
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                window.applyGarvidexWindowTheme(isDark)
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = GarvidexTypography,
        content = content,
    )
}

/**
 * 窗口着色入口，让状态栏/导航栏与主题一致。
 */
internal fun Window.applyGarvidexWindowTheme(darkTheme: Boolean) {
    // The status bar takes the scheme background and the navigation bar its surface;
    // light-appearance flags are the inverse of darkTheme, so bar icons are dark on the light
    // scheme and light on the dark one.
    val colorScheme = if (darkTheme) GarvidexDarkColorScheme else GarvidexLightColorScheme
    statusBarColor = colorScheme.background.toArgb()
    navigationBarColor = colorScheme.surface.toArgb()
    val controller = WindowCompat.getInsetsController(this, decorView)
    controller.isAppearanceLightStatusBars = !darkTheme
    controller.isAppearanceLightNavigationBars = !darkTheme
}

/**
 * Follows baseContext links until an Activity turns up, returning null when the chain ends without
 * one.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return ctx as? Activity
}
