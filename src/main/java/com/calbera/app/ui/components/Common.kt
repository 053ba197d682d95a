package com.calbera.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calbera.app.data.Account
import com.calbera.app.data.Game
import com.calbera.app.data.ValuationUsageResponse
import com.calbera.app.ui.AsyncData
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.warning
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

fun money(value: Double): String = String.format(Locale.US, "¥%,.2f", value)

/** Days from today to the due date; null when the date is missing or unreadable. */
internal fun daysUntil(dueDate: String?): Int? =
    dueDate?.let { runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it.take(10))).toInt() }.getOrNull() }

/** A pawn-mode account still in pawn: the one state that can be extended, redeemed or forfeited. */
internal fun Account.isPawned() = mode == "pawn" && status in setOf("pawn", "due")

/** A pawned account due between today and remindDays from now. */
fun Account.isDueSoon(remindDays: Int): Boolean = isPawned() && daysUntil(dueDate)?.let { it in 0..remindDays } == true

/** A pawned account whose due date has passed. */
fun Account.isOverdue(): Boolean = isPawned() && daysUntil(dueDate)?.let { it < 0 } == true

internal val statusLabels = mapOf(
    "pawn" to "在押", "due" to "到期", "inventory" to "待售", "forfeited" to "绝当",
    "sold" to "已卖出", "redeemed" to "已赎回", "bought" to "已收购",
)

@Composable
fun LoadingPane(message: String = "加载中…") {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = goldPrimary)
        Text(message, Modifier.padding(top = 12.dp), color = mutedText)
    }
}

@Composable
fun ErrorPane(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = danger, textAlign = TextAlign.Center)
        Button(onRetry, Modifier.padding(top = 12.dp)) { Text("重试") }
    }
}

@Composable
fun EmptyPane(message: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = mutedText, textAlign = TextAlign.Center)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = goldPrimary)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = mutedText) }
    }
}

@Composable
fun CompactUsageBar(usage: AsyncData<ValuationUsageResponse>, modifier: Modifier = Modifier) {
    val data = usage.data
    val text = when {
        data != null -> "AI 识别 今日 ${data.today.calls} 次 · 本周 ${data.week.calls} 次 · 累计 ${data.total.calls} 次"
        usage.error != null -> "识别用量读取失败：${usage.error}"
        else -> "识别用量读取中…"
    }
    Text(text, modifier, style = MaterialTheme.typography.labelMedium, color = mutedText)
}

@Composable
fun AccountCard(account: Account, game: Game?, onClick: () -> Unit) {
    Card(
        onClick,
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        border = BorderStroke(1.dp, goldBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${game?.name ?: account.gameName} · ${account.accountNo}", fontWeight = FontWeight.Bold)
                Text(statusLabels[account.status] ?: account.status, color = goldPrimary)
            }
            Text("账号 ${account.loginUsername}", color = mutedText)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("估值 ${money(account.appraisedValue)}")
                if (account.mode == "pawn" && account.dueDate != null) {
                    Text("到期 ${account.dueDate}", color = mutedText)
                    ReminderBadgeText(daysUntil(account.dueDate), if (account.isOverdue()) danger else warning)
                }
            }
        }
    }
}
