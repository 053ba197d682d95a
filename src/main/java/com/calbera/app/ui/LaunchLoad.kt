/*
 * Works with any suspending loader. On success, a new AsyncData holding only the fresh data
 * replaces the flow's whole value, and the emission happens only after block returns.
 */
package com.calbera.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** 拉取数据并写回 target；失败时保留原数据并记录错误。 */
private class LaunchLoad(private val target: MutableStateFlow<AsyncData<Any?>>, private val block: suspend () -> Any?) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        try { target.value = AsyncData(data = block()) }
        catch (e: Exception) { target.value = AsyncData(data = target.value.data, error = userMessage(e)) }
    }
}
