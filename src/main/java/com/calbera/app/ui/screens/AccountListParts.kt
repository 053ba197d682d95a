package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calbera.app.data.Account
import com.calbera.app.data.Game
import com.calbera.app.data.ReminderAccount
import com.calbera.app.ui.components.AccountCard
import com.calbera.app.ui.components.ReminderBadgeText
import com.calbera.app.ui.components.daysUntil
import com.calbera.app.ui.components.money
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.warning

/** A status chip of the account list: value goes to loadAccounts, label is shown. */
internal data class AccountFilter(val value: String, val label: String)

@Composable
internal fun FilterChipLabel(filter: AccountFilter) {
    Text(filter.label)
}

@Composable
internal fun AccountListItem(account: Account, games: List<Game>, accounts: List<Account>, onClick: () -> Unit) {
    AccountCard(account, games.find { it.id == account.gameId }, onClick)
    if (account.id == accounts.lastOrNull()?.id) Spacer(Modifier.height(4.dp))
}

@Composable
internal fun ReminderListItem(account: ReminderAccount, game: Game?, onAccount: (Int) -> Unit) {
    val days = daysUntil(account.dueDate)
    Card(
        { onAccount(account.id) },
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        border = BorderStroke(1.dp, goldBorder),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${game?.name ?: account.gameName} · ${account.accountNo}", fontWeight = FontWeight.Bold)
                Text("${account.loginUsername} · ${account.counterpartyName ?: "—"}", color = mutedText)
                Text("到期 ${account.dueDate}" + (account.loanAmount?.let { " · 放款 ${money(it)}" } ?: ""), color = mutedText)
            }
            ReminderBadgeText(days, if ((days ?: 0) < 0) danger else warning)
        }
    }
}
