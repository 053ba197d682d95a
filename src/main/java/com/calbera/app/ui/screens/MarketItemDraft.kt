/*
 * Holds one item's name, price and remark as plain strings, plus a Long key.
 */
package com.calbera.app.ui.screens

internal data class MarketItemDraft(
    val key: Long,
    val name: String,
    val price: String,
    val remark: String,
)
