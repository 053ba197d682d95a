/*
 * The preview result reaches the caller only through onResult, and errors reach it only through
 * the messages flow.
 */
package com.calbera.app.ui

import com.calbera.app.data.PreviewValueResponse
import kotlinx.coroutines.flow.update

/** 评估估值并回调结果；失败时发出提示，结束时清除评估状态。 */
private class PreviewValue(
    private val onResult: (PreviewValueResponse) -> Unit,
    private val model: AppViewModel,
    private val gameId: Int,
    private val fields: Map<String, Double>,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        try {
            // onResult runs inside the try, so an exception thrown by the callback itself is also
            // reported as a message.
            onResult(model.repository.preview(gameId, fields))
        } catch (e: Exception) {
            model._messages.emit(userMessage(e)) // 评估失败：通过消息流提示
        } finally {
            // Runs after success or failure, so previewing always resets.
            model._intakeActions.update { it.copy(previewing = false) }
        }
    }
}
