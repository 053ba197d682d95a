/*
 * Renders a due-date reminder dashboard from three view-model state flows: reminders, games and
 * usage. Their loads start once when the screen is first composed. Reminder data feeds both the
 * three count cards and the three tab buckets. The saved tab index picks which bucket the
 * pull-to-refresh pane shows. Pull-to-refresh reloads reminders and usage but not games, and
 * tapping an account passes its id to onAccount.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calbera.app.data.Game
import com.calbera.app.data.ReminderAccount
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.CompactUsageBar
import com.calbera.app.ui.components.EmptyPane
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.deepDanger
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.warning

@Composable
fun DashboardScreen(viewModel: AppViewModel, onAccount: (Int) -> Unit) {
    val reminders by viewModel.reminders.collectAsState()
    val games by viewModel.games.collectAsState()
    val usage by viewModel.usage.collectAsState()
    // rememberSaveable keeps the tab across configuration changes. The index always points into
    // items, which has exactly three entries even when data is null, so 0 to 2 stay valid.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on Unit, so the three loads run when the screen enters composition, not on every
    // recomposition. Later reloads go through onRefresh.
    LaunchedEffect(Unit) {
        viewModel.loadReminders()
        viewModel.loadGames()
        viewModel.loadUsage()
    }
    // data is null until reminders load, and every use below then falls back to an empty list or a
    // zero count.
    val data = reminders.data
    // One tab per reminder bucket: label to its accounts
    val items = remember(data) {
        listOf("今日到期" to (data?.dueToday ?: emptyList()), "临近到期" to (data?.dueSoon ?: emptyList()), "已逾期" to (data?.overdue ?: emptyList()))
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("到期提醒", fontWeight = FontWeight.Bold) }, actions = {}, colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground))
        CompactUsageBar(usage, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These counts and the tab badges read the same lists, so they agree. For example,
            // three accounts due today show "03" here and "今日到期 3" on the tab.
            CountCard("今日到期", data?.dueToday?.size ?: 0, danger, Modifier.weight(1f))
            CountCard("临近到期", data?.dueSoon?.size ?: 0, warning, Modifier.weight(1f))
            CountCard("已逾期", data?.overdue?.size ?: 0, deepDanger, Modifier.weight(1f))
        }
        PrimaryTabRow(
            selectedTabIndex = selectedTab,
            containerColor = appBackground,
            divider = {},
        ) {
            // Each tab label is the bucket name plus its size, and clicking a tab stores its index
            // in selectedTab.
            items.forEachIndexed { index, (label, values) ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text("$label ${values.size}") },
                )
            }
        }
        // The refresh indicator shows while either reminders or usage is loading. Games are not
        // part of it.
        PullToRefreshBox(
            isRefreshing = reminders.loading || usage.loading,
            onRefresh = {
                viewModel.loadReminders()
                viewModel.loadUsage()
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            when {
                // The error pane replaces the list only when no data exists yet. If a refresh
                // fails after an earlier load, the previous lists stay on screen.
                reminders.error != null && reminders.data == null -> ErrorPane(reminders.error!!, viewModel::loadReminders)
                // While the first load is still running with no error, every bucket is empty, so
                // this empty pane shows for the selected tab.
                items[selectedTab].second.isEmpty() -> EmptyPane("当前没有${items[selectedTab].first}账号")
                else -> ReminderList(items[selectedTab].second, games.data.orEmpty(), onAccount)
            }
        }
    }
}

/**
 * Tints a card in one color, using 9% alpha for the fill and 32% for the border, with the count
 * drawn in the full color.
 */
@Composable
private fun CountCard(label: String, count: Int, color: Color, modifier: Modifier = Modifier) {
    Card(
        modifier,
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.09f)),
        border = BorderStroke(1.dp, color.copy(alpha = 0.32f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 15.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // padStart gives at least two digits, so 5 shows as "05" and 12 stays "12".
            Text(count.toString().padStart(2, '0'), color = color, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Text(label, color = mutedText, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
    }
}

/**
 * Lists one bucket's accounts and pairs each account with its game by matching gameId against the
 * game list.
 */
@Composable
private fun ReminderList(accounts: List<ReminderAccount>, games: List<Game>, onAccount: (Int) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by account id, so ids must be unique within a bucket because LazyColumn
        // rejects duplicate keys. find returns null when no game matches, which is always the case
        // before games load.
        items(accounts, key = { it.id }) { account ->
            ReminderListItem(account, games.find { game -> game.id == account.gameId }, onAccount)
        }
    }
}
