/*
 * Runs the given suspending block, then emits the optional success message, or the exception's
 * user message if the block throws.
 */
package com.calbera.app.ui

internal suspend fun AppViewModel.runOperation(block: suspend () -> Unit, successMessage: String?) {
    try {
        block()
        if (successMessage != null) _messages.emit(successMessage)
    } catch (e: Exception) {
        _messages.emit(e.userMessage())
    }
}
