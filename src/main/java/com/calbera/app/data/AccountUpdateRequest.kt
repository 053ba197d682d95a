/*
 * Holds the values for an account update request; every property is nullable with a null default,
 * so callers pass only the named arguments they need.
 */
package com.calbera.app.data

/**
 * Dates such as pawnStartDate and dueDate are plain strings, so no format is checked here;
 * assetFields maps string keys to numeric values.
 */
data class AccountUpdateRequest(
    val gameId: Int? = null, val region: String? = null, val server: String? = null,
    val loginUsername: String? = null, val loginPassword: String? = null,
    val boundPhone: String? = null, val boundEmail: String? = null, val realNameStatus: String? = null,
    val assetFields: Map<String, Double>? = null, val appraisedValue: Double? = null,
    val note: String? = null, val screenshots: List<String>? = null,
    val counterpartyName: String? = null, val counterpartyWechat: String? = null, val counterpartyPhone: String? = null, val counterpartyXianyuId: String? = null,
    val pzLink: String? = null, val pzOrderNo: String? = null, val pawnStartDate: String? = null, val dueDate: String? = null, val buyPrice: Double? = null,
    val dailyFee: Double? = null, val overdueDailyFee: Double? = null, val loanRatio: Double? = null,
    val remindDays: Int? = null, val graceDays: Int? = null
)
