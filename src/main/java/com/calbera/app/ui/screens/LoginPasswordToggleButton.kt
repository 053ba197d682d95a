/*
 * Draws an icon button that flips a caller-owned visibility flag on each click and shows the
 * matching icon.
 */
package com.calbera.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LoginPasswordToggleButton(passwordVisible: MutableState<Boolean>) {
    // Writing the shared MutableState recomposes every reader, including the icon below.
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        LoginPasswordToggleIcon(passwordVisible)
    }
}
