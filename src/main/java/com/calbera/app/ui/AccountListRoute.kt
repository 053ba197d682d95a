package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.AccountListScreen

/**
 * A navigation destination's content: the NavHost's composable lambda invokes it with its scope
 * and entry.
 */
internal class AccountListRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {

        // Each opened account pushes a new detail entry.
        AccountListScreen(
            viewModel = viewModel,
            onAccount = { id -> navController.navigate(Routes.detail(id)) }
        )

    }

}
