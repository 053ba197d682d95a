/*
 * Edits store-wide defaults and shows account status in a column of cards. The cards cover default
 * fees and ratios, the AI valuation model connection, balance and token usage, market items and
 * PIN change, the server address, and the app version. On entry it asks the view model to load
 * settings, balance and usage. Each settings object that arrives refills the local text fields,
 * which then hold the user's edits until saved. Save buttons build requests from the current text
 * and call the view model, whose settings state drives the error line and the disabled buttons.
 * Server switching and PIN change each go through a dialog shown while a saved flag is set.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExposedDropdownMenuAnchorType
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calbera.app.BuildConfig
import com.calbera.app.data.SettingsUpdateRequest
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.SectionTitle
import com.calbera.app.ui.components.UsageRefreshContent
import com.calbera.app.ui.components.money
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.success
import com.calbera.app.ui.theme.warning

@Composable
fun SettingsScreen(viewModel: AppViewModel, onOpenMarketItems: () -> Unit) {
    // Delegated with by, so each read below gets the current value and recomposes when it changes.
    val settings by viewModel.settings.collectAsState()
    val balance by viewModel.balance.collectAsState()
    val usage by viewModel.usage.collectAsState()
    val selectedModel by viewModel.selectedValuationModel.collectAsState()
    val latestVersion by viewModel.latestVersion.collectAsState()
    val updateState by viewModel.updateState.collectAsState()

    // Blank until settings arrive. Blank or unparseable text parses to null, which keeps the fee
    // save button disabled.
    var dailyFee by rememberSaveable { mutableStateOf("") }
    var overdueDailyFee by rememberSaveable { mutableStateOf("") }
    var loanRatio by rememberSaveable { mutableStateOf("") }
    var buyRatio by rememberSaveable { mutableStateOf("") }
    var remindDays by rememberSaveable { mutableStateOf("") }
    var graceDays by rememberSaveable { mutableStateOf("") }
    var llmBaseUrl by rememberSaveable { mutableStateOf("") }
    // Never filled from the server, which only reports whether a key is stored through
    // valuationLlmApiKey.
    var apiKey by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the model menu is closed after a recreation.
    var modelMenuExpanded by remember { mutableStateOf(false) }
    // SettingsServerFields and SettingsPinButton take these as MutableState and only set them.
    val baseUrl = rememberSaveable { mutableStateOf(viewModel.baseUrl) }
    val showServerConfirm = rememberSaveable { mutableStateOf(false) }
    val showPinDialog = rememberSaveable { mutableStateOf(false) }

    // Each is requested once per entry into composition, and the results arrive through the flows
    // collected above.
    LaunchedEffect(Unit) {
        viewModel.loadSettings()
        viewModel.loadBalance()
        viewModel.loadUsage()
    }
    // Every new settings object (a load or a save) refills the fields from what the server holds.
    LaunchedEffect(settings.data) {
        settings.data?.let { s ->
            dailyFee = s.dailyFee.toInputNumber()
            overdueDailyFee = s.overdueDailyFee.toInputNumber()
            loanRatio = s.loanRatio.toInputNumber()
            buyRatio = s.buyRatio.toInputNumber()
            remindDays = s.remindDays.toString()
            graceDays = s.graceDays.toString()
            llmBaseUrl = s.valuationLlmBaseUrl
            // Cleared on each refill, so after a save the field is empty again, and a later blank
            // save keeps the stored key.
            apiKey = ""
            // Only seeds the model when none is selected, so a model already picked in the view
            // model is not replaced by the stored one.
            if (selectedModel.isBlank()) viewModel.selectValuationModel(s.valuationLlmModel)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("设置", fontWeight = FontWeight.Bold) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A settings load or save error shows at the top of the page.
            settings.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            SettingsCard("默认费率", "新入典账号未单独填写时使用") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NumberField("日保管费", dailyFee, Modifier.weight(1f)) { dailyFee = it }
                    NumberField("逾期日保管费", overdueDailyFee, Modifier.weight(1f)) { overdueDailyFee = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NumberField("放款比例", loanRatio, Modifier.weight(1f)) { loanRatio = it }
                    NumberField("收购比例", buyRatio, Modifier.weight(1f)) { buyRatio = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NumberField("提前提醒天数", remindDays, Modifier.weight(1f), integer = true) { remindDays = it }
                    NumberField("宽限天数", graceDays, Modifier.weight(1f), integer = true) { graceDays = it }
                }
                // Rebuilt on each recomposition from the current text, and any field that does not
                // parse becomes null.
                val request = SettingsUpdateRequest(
                    dailyFee = dailyFee.toDoubleOrNull(),
                    overdueDailyFee = overdueDailyFee.toDoubleOrNull(),
                    loanRatio = loanRatio.toDoubleOrNull(),
                    buyRatio = buyRatio.toDoubleOrNull(),
                    remindDays = remindDays.toIntOrNull(),
                    graceDays = graceDays.toIntOrNull(),
                )
                // The save is enabled only when all six values parse. An empty field disables it,
                // and so does "1.2.3", which NumberField lets through but which parses to null.
                val complete = listOf(request.dailyFee, request.overdueDailyFee, request.loanRatio, request.buyRatio, request.remindDays, request.graceDays).all { it != null }
                Button(
                    onClick = { viewModel.saveSettings(request) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = complete && !settings.loading,
                ) { Text("保存默认费率") }
            }

            // The subtitle reflects the server's valuationLlmConfigured flag, not the text typed
            // here.
            SettingsCard("AI 识别模型", if (settings.data?.valuationLlmConfigured == true) "已配置" else "未配置，截图识别不可用") {
                OutlinedTextField(llmBaseUrl, { llmBaseUrl = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("模型接口地址") })
                // The placeholder reports whether the server already holds a key, and the key is
                // masked while it is typed.
                OutlinedTextField(
                    apiKey,
                    { apiKey = it },
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("API Key") },
                    placeholder = { Text(if (settings.data?.valuationLlmApiKey == true) "已保存，留空则不修改" else "未设置") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                ExposedDropdownMenuBox(expanded = modelMenuExpanded, onExpandedChange = { modelMenuExpanded = it }) {
                    // Read-only display of the view model's selectedValuationModel. Typing is
                    // ignored, and only a menu pick changes it.
                    OutlinedTextField(
                        value = selectedModel,
                        onValueChange = {},
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                        readOnly = true,
                        label = { Text("识别模型") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenuExpanded) },
                    )
                    ExposedDropdownMenu(expanded = modelMenuExpanded, onDismissRequest = { modelMenuExpanded = false }) {
                        // Options are the server's visionModels, so with none loaded the menu
                        // opens empty.
                        settings.data?.visionModels.orEmpty().forEach { model ->
                            DropdownMenuItem(text = { Text(model) }, onClick = {
                                viewModel.selectValuationModel(model)
                                modelMenuExpanded = false
                            })
                        }
                    }
                }
                // The address is trimmed before sending, and the model is sent as selected.
                Button(
                    // A blank key keeps the stored one, so it is sent as null.
                    onClick = { viewModel.saveValuationSettings(llmBaseUrl.trim(), apiKey.trim().ifBlank { null }, selectedModel) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !settings.loading,
                ) { Text("保存模型配置") }
            }

            SettingsCard("余额与用量") {
                // Three cases: with no data yet it shows the load error or a loading line; with ok
                // false it shows the provider's error; with ok true it shows the remaining amount,
                // with a dash for a missing figure.
                val b = balance.data
                Text(
                    when {
                        b == null -> balance.error?.let { "余额读取失败：$it" } ?: "余额读取中…"
                        !b.ok -> "${b.provider} 余额读取失败：${b.error.orEmpty()}"
                        else -> "${b.provider} 剩余 ${b.remaining?.let(::money) ?: "—"} ${b.unit}"
                    },
                    color = if (b?.ok == true) success else mutedText,
                )
                // Quota and used amounts appear only for a successful balance reading.
                if (b?.ok == true) Text("额度 ${b.quota?.let(::money) ?: "—"} · 已用 ${b.used?.let(::money) ?: "—"}", color = mutedText)
                val u = usage.data
                // Once loaded, usage shows call and token counts for today, this week and in
                // total; otherwise it shows the error or a loading line.
                if (u != null) {
                    Text("今日 ${u.today.calls} 次 · ${u.today.totalTokens} tokens")
                    Text("本周 ${u.week.calls} 次 · ${u.week.totalTokens} tokens")
                    Text("累计 ${u.total.calls} 次 · ${u.total.totalTokens} tokens")
                } else {
                    Text(usage.error?.let { "用量读取失败：$it" } ?: "用量读取中…", color = mutedText)
                }
                // Reloads both balance and usage, but only usage.loading disables the button.
                OutlinedButton(
                    onClick = {
                        viewModel.loadBalance()
                        viewModel.loadUsage()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !usage.loading,
                ) { UsageRefreshContent(usage) }
            }

            SettingsCard("行情与安全") {
                OutlinedButton(onClick = onOpenMarketItems, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text("物品行情表", Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
                }
                // SettingsPinButton receives the flag that shows the change-PIN dialog at the end
                // of this screen.
                SettingsPinButton(showPinDialog)
            }

            SettingsCard("服务器") {
                // SettingsServerFields sets baseUrl and showServerConfirm, and the switch itself
                // happens only when the dialog below is confirmed.
                SettingsServerFields(baseUrl, viewModel, showServerConfirm)
            }

            SettingsCard("版本") {
                Text("当前版本 v${BuildConfig.VERSION_NAME}", color = mutedText)
                latestVersion?.let {
                    // Shown in the warning colour only when the reported versionCode is greater
                    // than the installed one.
                    Text("最新版本 v${it.versionName}", color = if (it.versionCode > BuildConfig.VERSION_CODE) warning else mutedText)
                }
                // Disabled while a check runs, and the label changes to match.
                OutlinedButton(
                    onClick = { viewModel.checkUpdate(showResultMessage = true) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !updateState.checking,
                ) { Text(if (updateState.checking) "检查中…" else "检查更新") }
            }
        }
    }

    // Confirming closes the dialog first, then calls changeServerAndLogout with the edited
    // address. Dismissing leaves the current server and login untouched.
    if (showServerConfirm.value) {
        AlertDialog(
            onDismissRequest = { showServerConfirm.value = false },
            title = { Text("切换服务器？") },
            text = { Text("将切换到 ${baseUrl.value.trim()}，并退出当前登录，需要重新登录。") },
            confirmButton = {
                Button(onClick = {
                    showServerConfirm.value = false
                    viewModel.changeServerAndLogout(baseUrl.value)
                }) { Text("切换并退出") }
            },
            dismissButton = { TextButton(onClick = { showServerConfirm.value = false }) { Text("取消") } },
        )
    }

    if (showPinDialog.value) {
        // Remembered inside the if, so the entries are dropped when the dialog closes and each
        // opening starts with three empty fields. They are not saved across recreation.
        var oldPin by remember { mutableStateOf("") }
        var newPin by remember { mutableStateOf("") }
        var confirmation by remember { mutableStateOf("") }
        // Confirm closes the dialog and passes all three entries to changePin; this code does not
        // compare the new PIN with its confirmation.
        AlertDialog(
            onDismissRequest = { showPinDialog.value = false },
            title = { Text("修改管理 PIN") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PinField("原 PIN", oldPin) { oldPin = it }
                    PinField("新 PIN", newPin) { newPin = it }
                    PinField("确认新 PIN", confirmation) { confirmation = it }
                }
            },
            confirmButton = {
                Button(onClick = {
                    showPinDialog.value = false
                    viewModel.changePin(oldPin, newPin, confirmation)
                }) { Text("确认修改") }
            },
            dismissButton = { TextButton(onClick = { showPinDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Shared card frame: card background, a one-dp gold border, and a section title with optional
 * subtitle, followed by the content in a column spaced ten dp apart.
 */
@Composable
private fun SettingsCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        border = BorderStroke(1.dp, goldBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle(title, subtitle)
            content()
        }
    }
}

/**
 * Keeps digits, plus dots unless integer is set. It marks itself as an error whenever its text
 * does not parse, empty text included, which matches the save button's complete check.
 */
@Composable
private fun NumberField(label: String, value: String, modifier: Modifier, integer: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> onValueChange(text.filter { it.isDigit() || (!integer && it == '.') }) },
        modifier = modifier,
        singleLine = true,
        label = { Text(label) },
        isError = if (integer) value.toIntOrNull() == null else value.toDoubleOrNull() == null,
        keyboardOptions = KeyboardOptions(keyboardType = if (integer) KeyboardType.Number else KeyboardType.Decimal),
    )
}
