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

        // This literal must equal the route the market-items destination is registered under, or
        // navigate throws at tap time.
        SettingsScreen(
            viewModel = viewModel,
            onOpenMarketItems = { navController.navigate("market-items") }
        )

    }

}
