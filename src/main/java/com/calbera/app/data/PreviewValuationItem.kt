/*
 * Per-field valuation row that pairs a unit-price subtotal with a market-price subtotal for the
 * same quantity.
 */
package com.calbera.app.data

data class PreviewValuationItem(
    val field: String,
    val qty: Double,
    val unitPrice: Double,
    val marketPrice: Double,
    val subtotal: Double,
    val marketSubtotal: Double
)
