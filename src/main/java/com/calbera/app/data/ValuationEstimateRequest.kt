/*
 * A request to value one game from a list of screenshot URLs.
 */
package com.calbera.app.data

data class ValuationEstimateRequest(
    val gameId: Int,
    val screenshotUrls: List<String>
)
