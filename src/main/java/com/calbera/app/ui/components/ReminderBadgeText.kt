/*
 * Shows a bold, small-label countdown for a day count in the given badge colour.
 */
package com.calbera.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ReminderBadgeText(days: Int?, badgeColor: Color) {
    // Negative counts read as overdue by the absolute value (-3 gives "逾期 3 天"), zero reads "今日",
    // positive counts give days left (5 gives "剩 5 天"), and null falls back to a dash.
    val text = days?.let { if (it < 0) "逾期 ${-it} 天" else if (it == 0) "今日" else "剩 $it 天" } ?: "—"
    Text(
        text,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        color = badgeColor,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}
