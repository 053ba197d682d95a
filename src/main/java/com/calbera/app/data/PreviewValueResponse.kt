/*
 * Carries one game's valuation preview: a suggested value, breakdown entries, valuation items and
 * two totals.
 */
package com.calbera.app.data

data class PreviewValueResponse(
    val gameId: Int,
    val suggestedValue: Double,
    val breakdown: List<PreviewBreakdown>,
    val total: Double,
    val marketTotal: Double,
    val items: List<PreviewValuationItem>
)
