package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.DashboardScreen

internal class HomeRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        DashboardScreen(viewModel = viewModel, onAccount = { id -> navController.navigate(Routes.detail(id)) })
    }
}
