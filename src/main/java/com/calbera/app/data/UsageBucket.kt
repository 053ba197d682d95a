/*
 * The call count plus total, prompt and completion token counts for one period.
 */
package com.calbera.app.data

data class UsageBucket(
    val calls: Int,
    val totalTokens: Long,
    val promptTokens: Long,
    val completionTokens: Long
)
