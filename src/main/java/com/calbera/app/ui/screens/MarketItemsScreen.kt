/*
 * Edits a per-game table of standard market items (name, price, optional remark) as local drafts
 * and saves the whole table through AppViewModel. Control runs in a fixed order: games load, a
 * game is auto-selected, and that game's items load. Each new item list from the view model then
 * replaces the drafts. All edits only touch the drafts list, and the derived validity and dirty
 * flags decide whether saving is allowed. Deleting a row always asks for confirmation, while
 * switching game or going back asks only when drafts are dirty.
 */
package com.calbera.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calbera.app.data.MarketItem
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.components.LoadingPane
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.surfaceElevated

/**
 * Screen state lives in composable locals. Only selectedGameId uses rememberSaveable, so after
 * recreation the drafts are rebuilt from the view model's current item data by the effect keyed on
 * itemsResource.data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketItemsScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit
) {
    // Both resources expose loading, data and error together, so a reload can be in progress while
    // earlier data is still shown.
    val gamesResource by viewModel.games.collectAsState()
    val itemsResource by viewModel.marketItems.collectAsState()
    val games = gamesResource.data.orEmpty()
    var selectedGameId by rememberSaveable { mutableStateOf<Int?>(null) }
    var gameMenuExpanded by remember { mutableStateOf(false) }
    var drafts by remember { mutableStateOf(emptyList<MarketItemDraft>()) }
    // Grows by one for every draft ever created, including drafts rebuilt from reloads, so
    // LazyColumn keys stay unique for the whole screen lifetime.
    var nextDraftKey by remember { mutableLongStateOf(1L) }
    var pendingDeleteKey by remember { mutableStateOf<Long?>(null) }
    var pendingGameId by remember { mutableStateOf<Int?>(null) }
    var confirmBack by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { viewModel.loadGames() }
    // Runs whenever the games list changes. It keeps a selection that still exists and otherwise
    // falls back to the first game. For example, a saved id 5 is kept if a game with id 5 is
    // present, while null or a vanished id becomes games.first().id.
    LaunchedEffect(games) {
        if (games.isNotEmpty() && games.none { it.id == selectedGameId }) {
            selectedGameId = games.first().id
        }
    }
    // Every change of selection, including the automatic first pick, triggers a fetch of that
    // game's items. A null selection fetches nothing.
    LaunchedEffect(selectedGameId) {
        selectedGameId?.let { viewModel.loadMarketItems(it) }
    }
    // Keyed on the data instance, so each fresh list (after a load or a save) overwrites all
    // drafts, including unsaved ones. Three loaded items get three consecutive new keys, such as
    // 4, 5 and 6.
    LaunchedEffect(itemsResource.data) {
        itemsResource.data?.let { items ->
            drafts = items.map { item ->
                MarketItemDraft(
                    key = nextDraftKey++,
                    name = item.name,
                    price = item.price.toInputNumber(),
                    remark = item.remark.orEmpty()
                )
            }
        }
    }

    // 草稿合法性：名称非空、价格 ≥ 0、同游戏名称不可重复；只有通过时才允许保存。
    // Invalid drafts are dropped. Save is only enabled when isValid holds, so at that point valid
    // covers every draft.
    val valid = drafts.mapNotNull { it.toMarketItemOrNull() }
    // The server copy used as the baseline for the dirty check.
    val originalItems = itemsResource.data.orEmpty()
    // Names are compared after trimming and case-sensitively, and blanks are ignored. For example,
    // ["Sword", " Sword", ""] gives {"Sword"}, so both Sword rows are flagged and the empty row is
    // not.
    val duplicateNames = drafts.map { it.name.trim() }.filter { it.isNotBlank() }
        .groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    // Fails if any draft was dropped by toMarketItemOrNull or any trimmed name repeats.
    val isValid = valid.size == drafts.size && duplicateNames.isEmpty()
    // Uses ordered list equality. An invalid draft shrinks valid below drafts.size, so it always
    // counts as dirty. An untouched item with a null remark round-trips as "" back to null and
    // compares equal.
    val isDirty = !(drafts.size == originalItems.size && valid == originalItems)
    val selectedGame = games.firstOrNull { it.id == selectedGameId }

    // 拦截系统返回：有未保存草稿时先确认
    BackHandler { requestBack(isDirty, onBack) { confirmBack = true } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
    ) {
        TopAppBar(
            title = { Text("标准规则 · 校准酒肆行情价 (Wall ↔ 泥)") },
            navigationIcon = {
                IconButton(onClick = { requestBack(isDirty, onBack) { confirmBack = true } }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground)
        )

        // Full-screen loading or error panes appear only when no games are cached, so a background
        // reload keeps the editor visible.
        when {
            gamesResource.loading && games.isEmpty() -> LoadingPane("正在读取游戏…")
            // The !! is needed because a delegated property cannot be smart-cast after the null
            // check.
            gamesResource.error != null && games.isEmpty() -> ErrorPane(gamesResource.error!!) { viewModel.loadGames() }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ExposedDropdownMenuBox(
                        expanded = gameMenuExpanded,
                        onExpandedChange = { if (!itemsResource.loading) gameMenuExpanded = it }
                    ) {
                        OutlinedTextField(
                            value = selectedGame?.name.orEmpty(),
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = !itemsResource.loading)
                                .fillMaxWidth(),
                            readOnly = true,
                            label = { Text("选择游戏") },
                            leadingIcon = { Icon(Icons.Outlined.SportsEsports, contentDescription = null) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = gameMenuExpanded) }
                        )
                        ExposedDropdownMenu(
                            expanded = gameMenuExpanded,
                            onDismissRequest = { gameMenuExpanded = false }
                        ) {
                            // Picking the current game only closes the menu. Picking another game
                            // while dirty parks it in pendingGameId for the confirmation dialog
                            // instead of loading it.
                            games.forEach { game ->
                                DropdownMenuItem(
                                    text = { Text(game.name) },
                                    onClick = {
                                        gameMenuExpanded = false
                                        val target = game.id
                                        // 切换时若有未保存草稿，先确认
                                        if (target != selectedGameId && isDirty) pendingGameId = target
                                        else selectedGameId = target
                                    }
                                )
                            }
                        }
                    }

                    Text(
                        text = "AI 只会从这里的标准名称中识别；价格由服务器查表，不交给 AI 猜。",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The item error is shown inline even when data exists, for example after a
                    // failed save, while the drafts stay editable.
                    itemsResource.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider(color = goldBorder)

                when {
                    // Same rule as for games: panes replace the list only when no item data has
                    // been received yet.
                    itemsResource.loading && itemsResource.data == null -> LoadingPane("正在读取行情表…")
                    itemsResource.error != null && itemsResource.data == null -> {
                        // Retry reloads whichever game is currently selected.
                        ErrorPane(itemsResource.error!!) { selectedGameId?.let { viewModel.loadMarketItems(it) } }
                    }
                    else -> {
                        // weight(1f) lets the list take the remaining height, so the save area
                        // below stays pinned at the bottom.
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            item {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Market Items", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                    // A new row starts with a blank name and price "0". It makes
                                    // isValid false until a name is typed, and a blank name is not
                                    // counted as a duplicate.
                                    OutlinedButton(
                                        onClick = {
                                            drafts = drafts + MarketItemDraft(
                                                key = nextDraftKey++,
                                                name = "",
                                                price = "0",
                                                remark = ""
                                            )
                                        },
                                        enabled = !itemsResource.loading
                                    ) {
                                        Icon(Icons.Outlined.Add, contentDescription = null)
                                        Text("新增条目", modifier = Modifier.padding(start = 6.dp))
                                    }
                                }
                            }
                            if (drafts.isEmpty()) {
                                item {
                                    Text(
                                        "暂无行情表，点击新增条目开始录入。",
                                        color = mutedText,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                            // Rows are keyed by draft key rather than index, so text-field state
                            // follows the right draft after another row is deleted.
                            items(drafts.size, key = { index -> drafts[index].key }) { index ->
                                val draft = drafts[index]
                                // onChange replaces by key against the latest drafts, so an update
                                // lands on the correct row even if the list changed since this row
                                // was composed.
                                MarketItemEditor(
                                    draft = draft,
                                    duplicateName = draft.name.trim() in duplicateNames,
                                    enabled = !itemsResource.loading,
                                    onChange = { updated ->
                                        drafts = drafts.map { if (it.key == draft.key) updated else it }
                                    },
                                    onDelete = { pendingDeleteKey = draft.key }
                                )
                            }
                            item {
                                Text(
                                    "保存为全量覆盖：服务端会先删除这个游戏原有标准物品，再写入当前行情表。",
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                // Sits outside the LazyColumn so the hint and the button stay visible whatever the
                // scroll position.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // 校验未通过时给出提示
                    if (!isValid) {
                        Text(
                            "请补全名称与有效价格，并处理重复名称",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Sends valid, which at that moment equals every draft converted, because the
                    // button needs isValid. It also needs a selected game, a dirty table and no
                    // request in flight.
                    Button(
                        onClick = { selectedGameId?.let { viewModel.saveMarketItems(it, valid) } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = selectedGameId != null && isDirty && isValid && !itemsResource.loading
                    ) {
                        // While loading, the spinner replaces the icon and label, and the button
                        // is already disabled.
                        if (itemsResource.loading) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Outlined.Save, contentDescription = null)
                            Text("全量保存行情表", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // Removal happens only on confirmation and is matched by key. It stays local until the table
    // is saved.
    pendingDeleteKey?.let { key ->
        AlertDialog(
            onDismissRequest = { pendingDeleteKey = null },
            confirmButton = {
                Button(onClick = {
                    drafts = drafts.filterNot { it.key == key }
                    pendingDeleteKey = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteKey = null }) { Text("取消") }
            },
            title = { Text("删除行情条目？") },
            text = { Text("删除后需要点击保存行情表，改动才会写入服务端。") }
        )
    }

    // 切换游戏确认：有未保存草稿时，换游戏会丢改动，先让用户决定。
    pendingGameId?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingGameId = null },
            confirmButton = {
                Button(onClick = {
                    pendingGameId = null
                    selectedGameId = target
                }) { Text("放弃并切换") }
            },
            dismissButton = { TextButton(onClick = { pendingGameId = null }) { Text("取消") } },
            title = { Text("放弃未保存的行情改动？") },
            text = { Text("当前行情表有未保存的草稿，切换游戏将不保存直接加载新游戏的行情表。") }
        )
    }

    // The flag is cleared before onBack runs, so the dialog does not remain open if navigation is
    // not immediate.
    if (confirmBack) {
        AlertDialog(
            onDismissRequest = { confirmBack = false },
            confirmButton = {
                Button(onClick = { confirmBack = false; onBack() }) { Text("放弃并返回") }
            },
            dismissButton = {
                TextButton(onClick = { confirmBack = false }) { Text("继续编辑") }
            },
            title = { Text("放弃未保存的行情改动？") },
            text = { Text("当前行情表有未保存的草稿，返回将丢失这些改动。") }
        )
    }
}

/**
 * Shared by the system back handler and the toolbar arrow, so both follow the same dirty-check
 * rule.
 */
private fun requestBack(isDirty: Boolean, onBack: () -> Unit, showConfirm: () -> Unit) {
    if (isDirty) showConfirm() else onBack()
}

/**
 * Stateless row editor. It reports every edit as a full copied draft through onChange and leaves
 * list updates to the caller.
 */
@Composable
private fun MarketItemEditor(
    draft: MarketItemDraft,
    duplicateName: Boolean,
    enabled: Boolean,
    onChange: (MarketItemDraft) -> Unit,
    onDelete: () -> Unit
) {
    val price = draft.price.toDoubleOrNull()
    // Same price rule as toMarketItemOrNull. "", "." and "1.2.3" fail to parse. A digit string
    // longer than about 309 digits parses to Infinity, and isFinite rejects it.
    val priceInvalid = price == null || price < 0.0 || !price.isFinite()
    Card(
        colors = CardDefaults.cardColors(containerColor = surfaceElevated),
        border = BorderStroke(1.dp, goldBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("标准物品", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                IconButton(onClick = onDelete, enabled = enabled) {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = "删除 ${draft.name}"
                    )
                }
            }
            // Blank or duplicate names both mark the field as an error. Only the duplicate case
            // changes the supporting text.
            val nameInvalid = draft.name.isBlank() || duplicateName
            OutlinedTextField(
                value = draft.name,
                onValueChange = { onChange(draft.copy(name = it.take(120))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("标准名称") },
                supportingText = {
                    Text(if (duplicateName) "同一游戏内不允许重复" else "AI 只从标准名称中识别")
                },
                isError = nameInvalid,
                singleLine = true
            )
            OutlinedTextField(
                value = draft.price,
                onValueChange = { onChange(draft.copy(price = it.filter { char -> char.isDigit() || char == '.' })) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("金价") },
                supportingText = {
                    Text(if (priceInvalid) "金额必须为非负数字" else "服务器查表使用，不交给 AI 猜")
                },
                isError = priceInvalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            // The remark is optional and capped at 200 characters. Blank remarks are saved as
            // null.
            OutlinedTextField(
                value = draft.remark,
                onValueChange = { onChange(draft.copy(remark = it.take(200))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("备注") },
                placeholder = { Text("可选") },
                singleLine = true
            )
        }
    }
}

/**
 * Returns null unless the trimmed name is non-blank and the price parses to a finite value of zero
 * or more. For example, name " Gem ", price "12.5" and remark "  " become MarketItem("Gem", 12.5,
 * null).
 */
private fun MarketItemDraft.toMarketItemOrNull(): MarketItem? {
    val normalizedName = name.trim()
    val normalizedPrice = price.toDoubleOrNull()
    if (normalizedName.isBlank() || normalizedPrice == null || normalizedPrice < 0.0 || !normalizedPrice.isFinite()) {
        return null
    }
    return MarketItem(
        name = normalizedName,
        price = normalizedPrice,
        remark = remark.trim().takeIf(String::isNotBlank)
    )
}
