/*
 * Picks the eye icon and its spoken description from the shared visibility flag, so the icon
 * always offers the opposite action.
 */
package com.calbera.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LoginPasswordToggleIcon(passwordVisible: MutableState<Boolean>) {
    // When the password is visible, the crossed-out eye and "隐藏密码" are shown; otherwise the open
    // eye and "显示密码".
    Icon(
        imageVector = if (passwordVisible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码",
    )
}
