/*
 * Request body for a new ledger entry; method has a default, while note and screenshot may be
 * null.
 */
package com.calbera.app.data

data class LedgerCreateRequest(
    val type: String,
    val direction: String,
    val amount: Double,
    val method: String = "其他",
    val note: String? = null,
    val screenshot: String? = null
)
