/*
 * Renders one account row of a lazy list by index, pairing the account from items with its game
 * from the loaded games list, then showing an AccountCard.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbera.app.data.Account
import com.calbera.app.data.Game
import com.calbera.app.ui.AsyncData
import com.calbera.app.ui.components.AccountCard

private class AccountListIndexedItem(
    private val items: List<Account>,
    private val onAccount: (Account) -> Unit,
    private val gamesState: State<AsyncData<List<Game>>>,
    private val state: State<AsyncData<List<Account>>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val account = items[index]
        // Game is null while games data is absent or when no game id matches.
        val game = gamesState.value.data?.find { it.id == account.gameId }
        // Remembering keeps the same click lambda across recompositions until onAccount or account
        // changes.
        val action = remember(onAccount, account) { { onAccount(account) } }
        AccountCard(account, game, action)
        // Extra bottom spacing after the last account in the list
        if (index == state.value.data.orEmpty().lastIndex) Spacer(Modifier.height(4.dp))
    }
}
