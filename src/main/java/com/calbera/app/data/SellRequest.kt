/*
 * Carries a sale price; method falls back to a fixed default string when omitted.
 */
package com.calbera.app.data

data class SellRequest(
    val price: Double,
    val method: String = "其他"
)
