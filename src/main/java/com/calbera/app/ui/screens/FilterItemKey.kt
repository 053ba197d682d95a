/*
 * Turns a per-filter key function into a lookup by index over items.
 */
package com.calbera.app.ui.screens

private class FilterItemKey(
    private val key: (AccountFilter) -> Any,
    private val items: List<AccountFilter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
