package com.meldatia.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A single light scheme; MeldatiaTheme passes no dark variant, so the app keeps these colors
 * whatever the system theme. Roles not set here keep the lightColorScheme defaults.
 */
private val MeldatiaColors = lightColorScheme(
    primary = Color(0xFFE879A6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE8F1),
    onPrimaryContainer = Color(0xFF5C1735),
    secondary = Color(0xFFB85D88),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFEDF4),
    onSecondaryContainer = Color(0xFF4F1832),
    tertiary = Color(0xFF8E6B78),
    background = Color(0xFFFFFCFA),
    onBackground = Color(0xFF2B2225),
    surface = Color(0xFFFFFCFA),
    onSurface = Color(0xFF2B2225),
    surfaceVariant = Color(0xFFF7E8EE),
    onSurfaceVariant = Color(0xFF6E5B63),
    error = Color(0xFFBA1A1A),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFFE6C3D0),
    outlineVariant = Color(0xFFF2DCE5),
)

/**
 * Wrap composable content in this so MaterialTheme components read the colors defined above.
 */
@Composable
fun MeldatiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MeldatiaColors,
        content = content,
    )
}
