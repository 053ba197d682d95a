package com.calbera.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can use it.
 */
internal data class BottomDestination(val route: String, val label: String, val icon: ImageVector)
