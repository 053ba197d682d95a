package com.calbera.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Colours of the screens that the theme does not name.
 */
internal object ColorTokens {
    val loginGlow = Color(0xFF2A2415L)
}
