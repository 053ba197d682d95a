/*
 * Draws the inside of a refresh control, a refresh icon followed by a label that switches to "刷新中"
 * while the given usage state is loading.
 */
package com.calbera.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbera.app.data.ValuationUsageResponse
import com.calbera.app.ui.AsyncData

/**
 * The RowScope receiver means this must be called from inside a row, such as a button's content
 * slot.
 */
@Composable
internal fun RowScope.UsageRefreshContent(state: AsyncData<ValuationUsageResponse>) {
    Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
    // Only the loading flag is read, so the response payload itself never affects what is shown.
    Text(if (state.loading) "刷新中" else "刷新", modifier = Modifier.padding(start = 6.dp))
}
