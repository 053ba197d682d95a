/*
 * Fills a login submit button's row with either a spinner or a lock icon and a bold "安全登录" label,
 * chosen by the logged-out state's loading flag.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.SessionUiState

@Composable
internal fun RowScope.LoginSubmitContent(state: SessionUiState.LoggedOut) {
    // While loading, the spinner replaces both icon and label, so the button shows no text until
    // loading ends.
    if (state.isLoading) {
        // At 22dp with a 2dp stroke the spinner stays close to the 18dp icon it replaces.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        // The null content description leaves the label beside it as the text that describes the
        // button.
        Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(18.dp))
        Text("安全登录", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
    }
}
