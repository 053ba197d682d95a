package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.AccountListScreen

/**
 * Has the navigation-destination content lambda type, so an instance can be passed wherever a
 * composable destination expects one.
 */
internal class AccountListRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable override fun invoke(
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
