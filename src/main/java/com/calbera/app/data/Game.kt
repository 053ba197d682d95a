/*
 * Game definition with display data, region types, screenshot checklist and price rules.
 */
package com.calbera.app.data

data class Game(
    val id: Int,
    val name: String,
    val icon: String,
    val color: String,
    val regionTypes: List<String>,
    val screenshotChecklist: List<String>,
    val priceRules: List<PriceRule>,
)
