/*
 * Prices one field at unit and market rates; max defaults to zero.
 */
package com.calbera.app.data

data class PriceRule(
    val field: String,
    val unitPrice: Double,
    val marketPrice: Double,
    val max: Int = 0,
    val remark: String
)
