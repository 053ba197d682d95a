/*
 * Holds fees, ratios, reminder and grace day counts, vision model names and valuation LLM
 * settings, all defaulted; the API key is only a Boolean here.
 */
package com.calbera.app.data

data class SettingsResponse(
    val dailyFee: Double = 10.0,
    val overdueDailyFee: Double = 20.0,
    val loanRatio: Double = 0.6,
    val buyRatio: Double = 0.65,
    val remindDays: Int = 1,
    val graceDays: Int = 1,
    val visionModels: List<String> = emptyList(),
    val valuationLlmConfigured: Boolean = false,
    val valuationLlmBaseUrl: String = "",
    val valuationLlmApiKey: Boolean = false,
    val valuationLlmModel: String = "",
)
