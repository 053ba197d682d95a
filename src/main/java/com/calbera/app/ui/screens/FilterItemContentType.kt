/*
 * Turns a per-filter content type function into a lookup by index over items.
 */
package com.calbera.app.ui.screens

private class FilterItemContentType(
    private val contentType: (AccountFilter) -> Any,
    private val items: List<AccountFilter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
