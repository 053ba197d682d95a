/*
 * One named, priced entry, flagged by whether it is in the catalog.
 */
package com.calbera.app.data

data class ValuationItem(
    val name: String = "",
    val price: Double = 0.0,
    val inCatalog: Boolean = false
)
