/*
 * Defines the app's dark palette as public top-level colors and wraps content in a MaterialTheme
 * whose dark scheme assigns those colors to Material roles, so screens can read them through
 * MaterialTheme.colorScheme or use the named colors directly.
 */
package com.calbera.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val appBackground = Color(0xFF11100D)
val cardBackground = Color(0xFF1C1A15)
val surfaceElevated = Color(0xFF26231C)
val goldPrimary = Color(0xFFD9B45A)
val goldSecondary = Color(0xFFA88A45)
val goldBorder = Color(0xFF4D4129)
val mutedText = Color(0xFFA39A88)
val danger = Color(0xFFE5534B)
val deepDanger = Color(0xFFB0302A)
val warning = Color(0xFFF0A13A)
val success = Color(0xFF57B26A)

/**
 * Only the roles listed here are set; every other role keeps darkColorScheme's default, and
 * warning, success and deepDanger appear only as named colors.
 */
private val colors = darkColorScheme(
    primary = goldPrimary,
    onPrimary = Color(0xFF1A1408),
    secondary = goldSecondary,
    background = appBackground,
    onBackground = Color(0xFFF1EADB),
    surface = cardBackground,
    onSurface = Color(0xFFF1EADB),
    surfaceVariant = surfaceElevated,
    onSurfaceVariant = mutedText,
    outline = goldBorder,
    error = danger,
)

@Composable
fun CalbeRaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
