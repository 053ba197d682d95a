/*
 * Holds the values sent to create an account: four required ones, plus many optional ones that
 * take a default when left out.
 */
package com.calbera.app.data

/**
 * Only gameId, loginUsername, loginPassword and mode lack defaults; other fields fall back to
 * null, an empty map or list, or a fixed method string.
 */
data class AccountCreateRequest(
    val gameId: Int,
    val loginUsername: String,
    val loginPassword: String,
    val mode: String,
    val region: String? = null,
    val server: String? = null,
    val boundPhone: String? = null,
    val boundEmail: String? = null,
    val realNameStatus: String? = null,
    val assetFields: Map<String, Double> = emptyMap(),
    val appraisedValue: Double? = null,
    val note: String? = null,
    val screenshots: List<String> = emptyList(),
    val counterpartyName: String? = null,
    val counterpartyWechat: String? = null,
    val counterpartyPhone: String? = null,
    val counterpartyXianyuId: String? = null,
    val pzLink: String? = null,
    val pzOrderNo: String? = null,
    val pawnStartDate: String? = null,
    val dueDate: String? = null,
    val buyPrice: Double? = null,
    val method: String = "其他",
    val dailyFee: Double? = null,
    val overdueDailyFee: Double? = null,
    val loanRatio: Double? = null,
    val remindDays: Int? = null,
    val graceDays: Int? = null,
)
