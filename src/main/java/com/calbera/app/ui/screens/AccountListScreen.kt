/*
 * Shows a searchable, filterable list of accounts held in the AppViewModel, plus a game picker, a
 * result count and pull-to-refresh. The keyword, status filter key and game id live in saveable
 * local state, and every change to any of them restarts one keyed effect that waits 300 ms and
 * then calls loadAccounts with all three. That effect also runs on first composition, so the first
 * list load happens after the same delay. Games and settings load once on entry, and account state
 * drives the error, empty and list panes.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.EmptyPane
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.theme.appBackground
import kotlinx.coroutines.delay

/**
 * Each value is the filter key handed to loadAccounts and also the chip's LazyRow key, so values
 * must stay unique; "all" is the starting filter and the one the empty-state check treats as
 * unfiltered.
 */
private val accountFilters = listOf(
    AccountFilter("all", "全部"),
    AccountFilter("pawn", "在押"),
    AccountFilter("due_soon", "临近到期"),
    AccountFilter("overdue", "已逾期"),
    AccountFilter("inventory", "待售"),
    AccountFilter("sold", "已卖出"),
    AccountFilter("redeemed", "已赎回")
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountListScreen(viewModel: AppViewModel, onAccount: (Int) -> Unit) {
    // The account state exposes data, loading and error; the branches below read all three.
    val state by viewModel.accounts.collectAsState()
    val gamesState by viewModel.games.collectAsState()
    // rememberSaveable keeps the search criteria across recreation, but gameExpanded below uses
    // plain remember, so an open menu comes back closed.
    var keyword by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("all") }
    var gameId by rememberSaveable { mutableStateOf<Int?>(null) }
    var gameExpanded by remember { mutableStateOf(false) }
    // Keyed on Unit, so games and settings load once each time the screen enters composition, not
    // on every filter change.
    LaunchedEffect(Unit) { viewModel.loadGames(); viewModel.loadSettings() }
    // Debounce search and filter changes before reloading
    LaunchedEffect(keyword, filter, gameId) { delay(300); viewModel.loadAccounts(keyword, filter, gameId) }
    // Because the debounce effect is keyed on all three criteria, a new change cancels the pending
    // coroutine during its delay, so only the last change within 300 ms reaches loadAccounts.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("求购单", fontWeight = FontWeight.Bold) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground))
        // The clear button appears only when the keyword is non-empty, and clearing it restarts
        // the debounce like typing does.
        OutlinedTextField(
            keyword,
            { keyword = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            singleLine = true,
            label = { Text("搜索账号信息") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = { if (keyword.isNotEmpty()) IconButton({ keyword = "" }) { Icon(Icons.Default.Close, null) } }
        )
        LazyRow(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(accountFilters, key = { it.value }) {
                FilterChip(filter == it.value, { filter = it.value }, label = { Text(it.label) })
            }
        }
        // The box toggles on anchor taps, and each item and dismissal set gameExpanded to false
        // directly.
        ExposedDropdownMenuBox(
            expanded = gameExpanded,
            onExpandedChange = { gameExpanded = !gameExpanded },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
        ) {
            // Until loadGames delivers data, the list is empty. The field text is then blank and
            // the placeholder shows, as it also does when gameId is null or missing from the list.
            val games = gamesState.data.orEmpty()
            val gameName = games.firstOrNull { it.id == gameId }?.name.orEmpty()
            // Read-only with a no-op onValueChange, so the field only displays the chosen game
            // name and opens the menu.
            OutlinedTextField(
                gameName,
                onValueChange = {},
                readOnly = true,
                label = { Text("游戏筛选") },
                placeholder = { Text("全部游戏") },
                leadingIcon = { Icon(Icons.Default.SportsEsports, null) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(gameExpanded) },
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true).fillMaxWidth()
            )
            ExposedDropdownMenu(gameExpanded, { gameExpanded = false }) {
                // Choosing this entry sets gameId to null, which loadAccounts receives as no game
                // restriction.
                DropdownMenuItem(
                    { Text("全部游戏") },
                    {
                        gameId = null
                        gameExpanded = false
                    },
                    leadingIcon = { Icon(Icons.Default.Apps, null) }
                )
                games.forEach {
                    DropdownMenuItem(
                        { Text(it.name) },
                        {
                            gameId = it.id
                            gameExpanded = false
                        },
                        leadingIcon = { Icon(Icons.Default.SportsEsports, null) }
                    )
                }
            }
        }
        // A null data value counts as zero, for example while the first load is still in flight.
        Text(
            "共 ${state.data?.size ?: 0} 条",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // A refresh calls loadAccounts directly with the current criteria, skipping the 300 ms
        // delay. The spinner follows state.loading.
        PullToRefreshBox(state.loading, { viewModel.loadAccounts(keyword, filter, gameId) }, Modifier.fillMaxSize()) {
            when {
                // The error pane replaces the list only when there is no data. If a reload fails
                // while old data exists, the old list stays on screen.
                state.error != null && state.data == null -> ErrorPane(state.error!!, { viewModel.loadAccounts(keyword, filter, gameId) })
                // The hint depends on whether any criterion is set. For example, a keyword of only
                // spaces is blank, so with filter "all" and no game the first message shows.
                state.data.isNullOrEmpty() -> EmptyPane(
                    if (keyword.isBlank() && filter == "all" && gameId == null) "还没有账号，先到「录入」页添加第一笔收号记录" else "没有符合当前条件的账号，试试清空搜索或切换筛选"
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by account id. Each row gets the full game and account lists,
                    // and a tap passes the id to onAccount.
                    itemsIndexed(state.data.orEmpty(), key = { _, account -> account.id }) { _, account ->
                        AccountListItem(account, gamesState.data.orEmpty(), state.data.orEmpty()) { onAccount(account.id) }
                    }
                }
            }
        }
    }
}
