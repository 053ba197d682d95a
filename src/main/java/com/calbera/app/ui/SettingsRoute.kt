/*
 * Shows SettingsScreen with the shared view model and routes its one callback to the market items
 * destination, pushing Routes.MARKET_ITEMS onto the back stack so navigating up from there returns
 * to settings.
 */
package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.SettingsScreen

internal class SettingsRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {

        SettingsScreen(
            viewModel = viewModel,
            onOpenMarketItems = { navController.navigate(Routes.MARKET_ITEMS) }
        )

    }

}
