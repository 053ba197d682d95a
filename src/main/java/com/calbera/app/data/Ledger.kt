/*
 * One ledger entry on an account, with amount, direction, method, optional note and screenshot.
 */
package com.calbera.app.data

data class Ledger(
    val id: Int,
    val accountId: Int,
    val type: String,
    val direction: String,
    val amount: Double,
    val method: String,
    val note: String?,
    val screenshot: String?,
    val createdBy: Int,
    val createdAt: String,
)
