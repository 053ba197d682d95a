/*
 * Updates the account with the given id through the repository, passes the result to onSaved and
 * emits a confirmation, and turns any exception into a user message.
 */
package com.calbera.app.ui

import com.calbera.app.data.Account
import com.calbera.app.data.AccountUpdateRequest
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.updateAccount(onSaved: (Account) -> Unit, id: Int, body: AccountUpdateRequest) {
    try {
        try {
            // If onSaved throws, the confirmation is skipped and that exception's message is
            // emitted instead.
            onSaved(repository.updateAccount(id, body))
            _messages.emit("账号资料已更新")
        } catch (e: Exception) {
            _messages.emit(e.userMessage())
        }
    } finally {
        // The saving flag is cleared whether the request succeeded or not.
        _intakeActions.update { it.copy(saving = false) }
    }
}
