/*
 * Shows StatsScreen with the shared view model; unlike the other routes it holds no navigation
 * controller, so the screen gets no navigation callbacks.
 */
package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.calbera.app.ui.screens.StatsScreen

internal class StatsRoute(
    private val viewModel: AppViewModel,
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {

        StatsScreen(viewModel)

    }

}
