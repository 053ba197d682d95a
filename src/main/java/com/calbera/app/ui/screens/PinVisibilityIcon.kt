/*
 * Chooses the eye icon and spoken PIN description from a shared flag, showing the hide action
 * while visible and the show action otherwise.
 */
package com.calbera.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PinVisibilityIcon(visible: MutableState<Boolean>) {
    Icon(
        imageVector = if (visible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (visible.value) "隐藏 PIN" else "显示 PIN",
    )
}
