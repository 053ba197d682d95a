/*
 * Reply of balance: an ok flag, nullable quota figures, and an error string.
 */
package com.calbera.app.data

data class BalanceResponse(
    val ok: Boolean,
    val quota: Double?,
    val used: Double?,
    val remaining: Double?,
    val unit: String,
    val provider: String,
    val raw: String?,
    val error: String?
)
