package com.calbera.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * This object is private, so only code in this file can use these colors.
 */
internal object ColorTokens {
    val loginGlow = Color(0xFF2A2415L)
}
