/*
 * Picks display text for a throwable: its own message, or a fallback when that message is null.
 */
package com.calbera.app.ui

import com.calbera.app.data.ApiException

/**
 * The JVM name differs because this function would otherwise clash with the extension, which
 * compiles to the same static signature.
 */
@JvmName("userMessageOf")
internal fun userMessage(e: Throwable): String = e.userMessage()

internal fun Throwable.userMessage(): String {
    return when (this) {
        is ApiException -> message ?: "请求失败"
        else -> message ?: "操作失败，请稍后重试"
    }
}
