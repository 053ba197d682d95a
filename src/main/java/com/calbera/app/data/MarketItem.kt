/*
 * Named item with a price and optional remark; every field has a default, so it can be built with
 * no arguments.
 */
package com.calbera.app.data

data class MarketItem(
    val name: String = "",
    val price: Double = 0.0,
    val remark: String? = null
)
