/*
 * Creates an account through the repository, passes it to onSaved and emits a confirmation, and
 * turns any exception into a user message.
 */
package com.calbera.app.ui

import com.calbera.app.data.Account
import com.calbera.app.data.AccountCreateRequest
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.saveAccount(onSaved: (Account) -> Unit, body: AccountCreateRequest) {
    try {
        try {
            // If onSaved throws, the confirmation is skipped and that exception's message is
            // emitted instead.
            onSaved(repository.createAccount(body))
            _messages.emit("收号记录已保存")
        } catch (e: Exception) {
            _messages.emit(e.userMessage())
        }
    } finally {
        // The saving flag is cleared whether the request succeeded or not.
        _intakeActions.update { it.copy(saving = false) }
    }
}
