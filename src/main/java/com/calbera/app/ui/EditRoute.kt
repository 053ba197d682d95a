package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.IntakeScreen

internal class EditRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val accountId = entry.arguments?.getInt("accountId") ?: return
        IntakeScreen(viewModel = viewModel, editAccountId = accountId, onSaved = { navController.navigateUp() })
    }
}
