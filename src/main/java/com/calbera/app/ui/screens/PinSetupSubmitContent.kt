package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.SessionUiState

/**
 * Must be called inside a row; the PIN-required state's submitting flag decides the content.
 */
@Composable
internal fun RowScope.PinSetupSubmitContent(state: SessionUiState.PinRequired) {
    // While submitting, the spinner fully replaces "完成设置", so no label is visible until submission
    // ends.
    if (state.isSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        Text("完成设置")
    }
}
