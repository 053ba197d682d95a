/*
 * Fetches accounts from the repository, then narrows them locally by filter and keyword, and
 * publishes the result to the model's accounts flow. The server is asked to filter only where a
 * plain status matches.
 */
package com.calbera.app.ui

import com.calbera.app.data.Account
import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.SettingsResponse
import com.calbera.app.ui.components.isDueSoon
import com.calbera.app.ui.components.isOverdue
import kotlinx.coroutines.CoroutineScope

internal class LoadAccounts(
    private val filter: String,
    private val model: AppViewModel,
    private val gameId: Int?,
    private val keyword: String,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run(scope: CoroutineScope) {
        try {
            // Unrecognised filters such as "all", "due_soon" or "overdue" give null, so the
            // repository returns every status and the when block below does the narrowing.
            val status = filter.takeIf { it in setOf("pawn", "inventory", "sold", "redeemed", "forfeited", "bought", "due") }
            // The local inventory case also accepts "forfeited", so no server status is sent here.
            val accountStatus = if (filter == "inventory") null else status
            val accounts: List<Account> = model.repository.accounts(accountStatus, gameId, null).items
            val settings: SettingsResponse? = model._settings.value.data
            // Falls back to 1 day while settings are not yet loaded.
            val remindDays = settings?.remindDays ?: 1
            val query = keyword.trim().lowercase()
            model._accounts.value = AsyncData(
                data = accounts.filter { account ->
                    val statusOk = when (filter) {
                        "all" -> true
                        "inventory" -> account.status in setOf("inventory", "forfeited")
                        "due_soon" -> account.isDueSoon(remindDays)
                        "overdue" -> account.isOverdue()
                        else -> account.status == filter
                    }
                    // Both sides are lowercased, so the match is case-insensitive. Null fields are
                    // dropped by listOfNotNull, and a blank query keeps every account.
                    val keywordOk = query.isBlank() || listOfNotNull(
                        account.accountNo, account.gameName, account.loginUsername,
                        account.counterpartyName, account.counterpartyWechat, account.counterpartyPhone, account.pzOrderNo,
                    ).any { it.lowercase().contains(query) }
                    statusOk && keywordOk
                },
            )
        } catch (e: Exception) {
            // Unlike LaunchLoad, a failure here drops the previous list and keeps only the error.
            model._accounts.value = AsyncData(error = userMessage(e))
        }
    }
}
