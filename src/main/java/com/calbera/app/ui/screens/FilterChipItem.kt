/*
 * Renders one filter chip by index; it shows as selected when the shared filterState value equals
 * the filter's value.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class FilterChipItem(
    private val items: List<AccountFilter>,
    private val filterState: MutableState<Any>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val filter = items[index]
        FilterChip(
            selected = filterState.value == filter.value,
            onClick = remember(filterState, filter) { { filterState.value = filter.value } },
            label = { FilterChipLabel(filter) },
        )
    }
}
