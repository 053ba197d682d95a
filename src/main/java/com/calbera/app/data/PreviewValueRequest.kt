/*
 * Request pairing a game id with asset field names mapped to numeric values.
 */
package com.calbera.app.data

data class PreviewValueRequest(
    val gameId: Int,
    val assetFields: Map<String, Double>
)
