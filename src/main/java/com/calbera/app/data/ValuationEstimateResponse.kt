/*
 * The result of a valuation: priced items, market total, buy price and profit, plus unpriced
 * names, clamped fields and warnings.
 */
package com.calbera.app.data

/**
 * Every parameter has a default, so a caller can leave any of them out and get zero, false, null
 * or an empty list.
 */
data class ValuationEstimateResponse(
    val gameId: Int = 0,
    val items: List<ValuationItem> = emptyList(),
    val marketTotal: Double = 0.0,
    val buyPrice: Double = 0.0,
    val profit: Double = 0.0,
    val summary: String? = null,
    val recognizedByAi: Boolean = false,
    val unpriced: List<String> = emptyList(),
    val clampedFields: List<ClampedField> = emptyList(),
    val warnings: List<String> = emptyList()
)
