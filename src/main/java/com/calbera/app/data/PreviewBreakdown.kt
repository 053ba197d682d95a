/*
 * One breakdown row holding a field name, its quantity, unit price, subtotal and a non-null text
 * remark.
 */
package com.calbera.app.data

data class PreviewBreakdown(
    val field: String,
    val quantity: Double,
    val unitPrice: Double,
    val subtotal: Double,
    val remark: String
)
