/*
 * Shows vault statistics by collecting the view model's stats state, asking it to load once on
 * entry and again whenever the refresh action is tapped. A loading or error pane replaces the
 * content only while no data has arrived yet. Otherwise the data is mapped into four StatItem
 * entries, each drawn by StatCard in a two-column grid, with a summary card below that lists the
 * month's individual amounts.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.components.LoadingPane
import com.calbera.app.ui.components.money
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.success

@Composable fun StatsScreen(viewModel: AppViewModel) {
  // Each new stats emission recomposes the screen, so the branches below always reflect the latest
  // loading, error and data values together.
  val state by viewModel.stats.collectAsState()
  // Keying on Unit runs the load when the screen enters composition, not on later recompositions,
  // so leaving and returning to the screen triggers another load.
  LaunchedEffect(Unit) { viewModel.loadStats() }
  Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    TopAppBar(title = { Text("金库统计") }, actions = { IconButton(viewModel::loadStats) { Icon(Icons.Outlined.Refresh, null, tint = mutedText) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground))
    when {
      // Both pane branches require data to be null, so a reload or a failed refresh with earlier
      // data keeps the grid on screen instead of blanking it.
      state.loading && state.data == null -> LoadingPane()
      // When data is null and there is neither loading nor an error, control reaches the else
      // branch, whose let yields nothing, so only the top bar is shown.
      state.error != null && state.data == null -> ErrorPane(state.error!!, viewModel::loadStats)
      else -> state.data?.let { s ->
        val statItems = listOf(
          StatItem("在押总额", money(s.pawnTotal), "当前在押放款", Icons.Outlined.AccountBalance, goldPrimary),
          StatItem("本月保管费", money(s.monthlyFeeIncome), "本月 fee 收入", Icons.Outlined.Payments, success),
          StatItem("待售库存", "${s.inventoryCount} 个", "待处置数字资产", Icons.Outlined.Inventory2, goldPrimary),
          StatItem("本月盈亏", money(s.monthlyProfit), "卖出 − 买入 − 放款", Icons.AutoMirrored.Outlined.TrendingUp, if (s.monthlyProfit >= 0) success else danger)
        )
        LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          // The four items fill the grid row by row: total and fee on the first row, inventory and
          // profit on the second. The profit card turns danger-coloured only when profit is below
          // zero, so a profit of 0 still uses success.
          items(statItems.size) { i -> StatCard(statItems[i]) }
          // Summary card spans both grid columns
          item(span = { GridItemSpan(2) }) {
            // This card uses the theme's card background and gold border, not an accent tint like
            // StatCard.
            Card(colors = CardDefaults.cardColors(containerColor = cardBackground), border = BorderStroke(1.dp, goldBorder)) {
              Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("本月摘要", color = goldPrimary, fontWeight = FontWeight.Black)
                Text("数据来自服务器 stats，与 Web stats-view 同源刷新")
                // Each amount goes through the same money formatter as the cards, so totals and
                // breakdown display consistently.
                Text("买入 ${money(s.monthlyBuyCost)} · 卖出 ${money(s.monthlySellIncome)} · 抵押 ${money(s.monthlyPawnIncome)}", color = mutedText)
                Text("放款 ${money(s.monthlyLoanCost)} · 保管费 ${money(s.monthlyFeeIncome)}", color = mutedText)
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Value is already formatted text, so StatCard does no number handling of its own.
 */
private data class StatItem(val label: String, val value: String, val hint: String, val icon: ImageVector, val accent: Color)

@Composable private fun StatCard(item: StatItem) {
  /**
   * The fill is the accent at 7% alpha. The border uses goldBorder when the accent is goldPrimary
   * and otherwise the accent at 28% alpha, so a success card gets a faint green fill with a
   * stronger green outline.
   */
  Card(colors = CardDefaults.cardColors(containerColor = item.accent.copy(alpha = .07f)), border = BorderStroke(1.dp, if (item.accent == goldPrimary) goldBorder else item.accent.copy(alpha = .28f))) {
    Column(Modifier.fillMaxWidth().padding(17.dp)) {
      Icon(item.icon, null, tint = item.accent)
      Text(item.label, color = mutedText, modifier = Modifier.padding(top = 18.dp))
      Text(item.value, style = MaterialTheme.typography.titleLarge, color = item.accent, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 6.dp))
      Text(item.hint, style = MaterialTheme.typography.bodySmall, color = mutedText)
    }
  }
}
