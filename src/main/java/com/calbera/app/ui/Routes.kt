/*
 * Holds the navigation route strings; each pattern containing {accountId} has a matching builder
 * function that puts a concrete id in that slot.
 */
package com.calbera.app.ui

internal object Routes {
    const val HOME = "home"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val ACCOUNTS = "accounts"
    const val INTAKE = "intake"
    const val MARKET_ITEMS = "market-items"
    const val DETAIL = "detail/{accountId}"
    const val EDIT = "edit/{accountId}"
    const val CREDENTIALS = "credentials/{accountId}"

    /**
     * For example, detail(7) returns "detail/7", which matches the DETAIL pattern with accountId =
     * 7.
     */
    fun detail(id: Int) = "detail/$id"
    fun edit(id: Int) = "edit/$id"
    fun credentials(id: Int) = "credentials/$id"
}
