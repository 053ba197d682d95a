package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calbera.app.data.Account
import com.calbera.app.data.FeePreviewResponse
import com.calbera.app.data.Ledger
import com.calbera.app.data.LedgerCreateRequest
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.components.LoadingPane
import com.calbera.app.ui.components.SectionTitle
import com.calbera.app.ui.components.money
import com.calbera.app.ui.components.isPawned
import com.calbera.app.ui.components.statusLabels
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.success

// The payment methods the intake form and the sell and ledger dialogs offer, stored as the label text.
internal val paymentMethods = listOf("微信", "支付宝", "盼之", "现金", "其他")

// Ledger types and directions as the server names them, with their labels.
private val ledgerTypes = listOf(
    "loan" to "放款", "redeem" to "赎回本金", "fee" to "保管费", "buy" to "买入", "sell" to "卖出收入", "other" to "其他收支",
)
private val ledgerDirections = listOf("in" to "收入", "out" to "支出")

@Composable
fun AccountDetailScreen(
    viewModel: AppViewModel,
    accountId: Int,
    onBack: () -> Unit,
    onOpenCredentials: () -> Unit,
    onEditAccount: () -> Unit,
) {
    val state by viewModel.detail.collectAsState()
    var dialog by remember { mutableStateOf<DetailDialog?>(null) }
    LaunchedEffect(accountId) { viewModel.loadDetail(accountId) }
    // The detail state is shared by every account, so another account's data is not shown here.
    val bundle = state.data?.takeIf { it.account.id == accountId }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("账号详情", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } },
            actions = { IconButton(onClick = onEditAccount) { Icon(Icons.Outlined.Edit, "编辑", tint = goldPrimary) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground),
        )
        when {
            bundle == null && state.error != null -> ErrorPane(state.error!!) { viewModel.loadDetail(accountId) }
            bundle == null -> LoadingPane()
            else -> {
                val account = bundle.account
                val forSale = account.status in setOf("inventory", "forfeited")
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AccountInfoCard(account)
                    bundle.feePreview?.let { FeePreviewCard(it) }
                    bundle.feePreviewError?.let { Text("保管费预估失败：$it", color = danger) }
                    OutlinedButton(onOpenCredentials, Modifier.fillMaxWidth()) { Text("查看账号密码") }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (account.isPawned()) {
                            Button({ dialog = DetailDialog.Extend }) { Text("延期") }
                            Button({ dialog = DetailDialog.Redeem }) { Text("赎回") }
                            OutlinedButton({ dialog = DetailDialog.Forfeit }) { Text("绝当") }
                        }
                        if (forSale) Button({ dialog = DetailDialog.Sell }) { Text("卖出") }
                        OutlinedButton({ dialog = DetailDialog.Ledger }) { Text("记流水") }
                    }
                    SectionTitle("资金流水", "共 ${bundle.ledger.size} 条")
                    if (bundle.ledger.isEmpty()) Text("暂无流水", color = mutedText)
                    bundle.ledger.forEach { LedgerRow(it) }
                }
                val close = { dialog = null }
                when (dialog) {
                    DetailDialog.Extend -> ExtendDialog(close) { days -> viewModel.extendAccount(account.id, days); close() }
                    DetailDialog.Redeem -> ConfirmDialog(
                        "确认赎回",
                        "赎回后账号变为已赎回，并自动记入收回放款与保管费流水。" +
                            (bundle.feePreview?.let { " 预估保管费 ${money(it.totalFee)}。" } ?: ""),
                        close,
                    ) { viewModel.redeemAccount(account.id); close() }
                    DetailDialog.Forfeit -> ConfirmDialog("确认绝当", "绝当后账号转入待售库存，不再计算保管费。", close) {
                        viewModel.forfeitAccount(account.id); close()
                    }
                    DetailDialog.Sell -> SellDialog(close) { price, method -> viewModel.sellAccount(account.id, price, method); close() }
                    DetailDialog.Ledger -> LedgerDialog(close) { body -> viewModel.addLedger(account.id, body); close() }
                    null -> Unit
                }
            }
        }
    }
}

@Composable
private fun AccountInfoCard(account: Account) {
    DetailCard {
        Text("${account.gameName} · ${account.accountNo}", fontWeight = FontWeight.Bold, color = goldPrimary)
        InfoRow("状态", statusLabels[account.status] ?: account.status)
        InfoRow("模式", if (account.mode == "pawn") "典当" else "买断")
        InfoRow("区服", listOfNotNull(account.region, account.server).joinToString(" ").ifBlank { null })
        InfoRow("登录账号", account.loginUsername)
        InfoRow("实名", account.realNameStatus)
        InfoRow("估值", money(account.appraisedValue))
        if (account.mode == "pawn") {
            InfoRow("放款", account.loanAmount?.let(::money))
            InfoRow("起押日", account.pawnStartDate)
            InfoRow("到期日", account.dueDate)
            InfoRow("延期次数", "${account.extensionCount} 次")
            InfoRow("日保管费", "${money(account.effectiveDailyFee)} · 逾期 ${money(account.effectiveOverdueDailyFee)}")
            InfoRow("宽限天数", "${account.effectiveGraceDays} 天")
        }
        InfoRow("买入价", account.buyPrice?.let(::money))
        InfoRow("卖出价", account.sellPrice?.let(::money))
        InfoRow("对方", account.counterpartyName)
        InfoRow("微信", account.counterpartyWechat)
        InfoRow("电话", account.counterpartyPhone)
        InfoRow("闲鱼", account.counterpartyXianyuId)
        InfoRow("订单号", account.pzOrderNo)
        InfoRow("链接", account.pzLink)
        InfoRow("备注", account.note)
        InfoRow("录入时间", account.createdAt)
    }
}

@Composable
private fun FeePreviewCard(fee: FeePreviewResponse) {
    DetailCard {
        Text("保管费预估（截至 ${fee.asOf}）", fontWeight = FontWeight.Bold, color = goldPrimary)
        InfoRow("正常 ${fee.normalDays} 天", "${money(fee.dailyFee)}/天 = ${money(fee.normalFee)}")
        InfoRow("逾期 ${fee.overdueDays} 天", "${money(fee.overdueDailyFee)}/天 = ${money(fee.overdueFee)}")
        InfoRow("合计保管费", money(fee.totalFee))
    }
}

@Composable
private fun LedgerRow(entry: Ledger) {
    val income = entry.direction == "in"
    DetailCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(ledgerTypes.toMap()[entry.type] ?: entry.type, fontWeight = FontWeight.Bold)
            Text((if (income) "+" else "-") + money(entry.amount), color = if (income) success else danger)
        }
        Text(listOfNotNull(entry.method, entry.createdAt, entry.note).joinToString(" · "), color = mutedText)
    }
}

@Composable
internal fun DetailCard(content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        border = BorderStroke(1.dp, goldBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** A label and its value; nothing is shown for a missing or blank value. */
@Composable
internal fun InfoRow(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = mutedText)
        Text(value)
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onConfirm) { Text("确认") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/** A dialog whose confirm button stays disabled until its input is valid. */
@Composable
private fun InputDialog(title: String, valid: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
        confirmButton = { TextButton(onConfirm, enabled = valid) { Text("确认") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/** A number field that shows [error] under it once something invalid has been typed. */
@Composable
private fun NumberField(label: String, value: String, valid: Boolean, error: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = value.isNotBlank() && !valid,
        supportingText = if (value.isNotBlank() && !valid) ({ Text(error) }) else null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@Composable
private fun ChipRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

private fun positiveAmount(text: String): Double? = text.trim().toDoubleOrNull()?.takeIf { it > 0 }

@Composable
private fun ExtendDialog(onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    var text by remember { mutableStateOf("") }
    val days = text.trim().toIntOrNull()?.takeIf { it > 0 }
    InputDialog("账号延期", days != null, onDismiss, { days?.let(onConfirm) }) {
        NumberField("延期天数", text, days != null, "请输入大于 0 的整数天数") { text = it }
    }
}

@Composable
private fun SellDialog(onDismiss: () -> Unit, onConfirm: (Double, String) -> Unit) {
    var text by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(paymentMethods.first()) }
    val price = positiveAmount(text)
    InputDialog("卖出账号", price != null, onDismiss, { price?.let { onConfirm(it, method) } }) {
        NumberField("卖出价格", text, price != null, "请输入大于 0 的金额") { text = it }
        ChipRow(paymentMethods.map { it to it }, method) { method = it }
    }
}

@Composable
private fun LedgerDialog(onDismiss: () -> Unit, onConfirm: (LedgerCreateRequest) -> Unit) {
    var type by remember { mutableStateOf("fee") }
    var direction by remember { mutableStateOf("in") }
    var text by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(paymentMethods.first()) }
    var note by remember { mutableStateOf("") }
    val amount = positiveAmount(text)
    InputDialog("记录流水", amount != null, onDismiss, {
        amount?.let { onConfirm(LedgerCreateRequest(type, direction, it, method, note.trim().ifBlank { null })) }
    }) {
        ChipRow(ledgerTypes, type) { type = it }
        ChipRow(ledgerDirections, direction) { direction = it }
        NumberField("金额", text, amount != null, "请输入大于 0 的金额") { text = it }
        ChipRow(paymentMethods.map { it to it }, method) { method = it }
        OutlinedTextField(note, { note = it }, label = { Text("备注") }, singleLine = true)
    }
}
