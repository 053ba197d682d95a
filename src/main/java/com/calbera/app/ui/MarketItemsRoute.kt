/*
 * Shows MarketItemsScreen as a navigation destination with the shared view model; its only
 * navigation is the back callback, which pops one level with navigateUp.
 */
package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.MarketItemsScreen

internal class MarketItemsRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {

        MarketItemsScreen(
            viewModel = viewModel,
            onBack = { navController.navigateUp() }
        )

    }

}
