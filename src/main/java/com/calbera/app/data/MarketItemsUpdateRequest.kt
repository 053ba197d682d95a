/*
 * Carries a game id together with a list of market items to update for that game.
 */
package com.calbera.app.data

data class MarketItemsUpdateRequest(
    val gameId: Int,
    val items: List<MarketItem>
)
