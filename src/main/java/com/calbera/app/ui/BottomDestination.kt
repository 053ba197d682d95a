package com.calbera.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A tab of the bottom navigation bar.
 */
internal data class BottomDestination(val route: String, val label: String, val icon: ImageVector)
