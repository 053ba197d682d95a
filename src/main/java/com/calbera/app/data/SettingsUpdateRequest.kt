/*
 * Mirrors the editable settings with every field nullable and defaulting to null, so an instance
 * can carry just some values.
 */
package com.calbera.app.data

data class SettingsUpdateRequest(
    val dailyFee: Double? = null,
    val overdueDailyFee: Double? = null,
    val loanRatio: Double? = null,
    val buyRatio: Double? = null,
    val remindDays: Int? = null,
    val graceDays: Int? = null,
    val valuationLlmBaseUrl: String? = null,
    val valuationLlmApiKey: String? = null,
    val valuationLlmModel: String? = null,
)
