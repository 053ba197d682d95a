/*
 * Lays out the server settings: an address field that edits the caller's baseUrl state, a save
 * button that only raises showServerConfirm rather than saving, and a logout button that calls the
 * view model directly.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbera.app.ui.AppViewModel

@Composable
internal fun SettingsServerFields(
    baseUrl: MutableState<String>,
    viewModel: AppViewModel,
    showServerConfirm: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = baseUrl.value,
        onValueChange = { baseUrl.value = it },
        label = { Text("服务器地址", fontSize = 14.sp) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // Saving is only possible once the edited address differs from the current one
    val dirty = baseUrl.value.trim() != viewModel.baseUrl.trim()
    OutlinedButton(
        onClick = { showServerConfirm.value = true },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = dirty,
    ) {
        Text("保存服务器地址（切换连接）", fontSize = 14.sp)
    }
    OutlinedButton(
        onClick = { viewModel.logout() },
        modifier = Modifier.fillMaxWidth().height(50.dp),
    ) {
        Text("退出登录", fontSize = 14.sp)
    }
}
