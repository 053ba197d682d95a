/*
 * Renders a full-width, 50 dp outlined button that requests the PIN dialog by setting the caller's
 * showPinDialog flag to true.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsPinButton(showPinDialog: MutableState<Boolean>) {
    // The click only sets the flag; setting it back to false is left to whoever reads it.
    OutlinedButton(
        onClick = { showPinDialog.value = true },
        modifier = Modifier.fillMaxWidth().height(50.dp),
    ) {
        Text("修改管理 PIN", fontSize = 14.sp)
    }
}
