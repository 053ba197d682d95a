/*
 * Shows one account: takes its id from the entry's arguments, passes it to AccountDetailScreen and
 * turns the screen's callbacks into calls on the shared NavHostController.
 */
package com.calbera.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calbera.app.ui.screens.AccountDetailScreen

internal class AccountDetailRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {


    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {

        // Nothing is shown when the entry carries no arguments.
        val accountId =
            entry.arguments?.getInt("accountId") ?: return

        // When the bundle exists but lacks the key, getInt gives 0 and the screen still renders;
        // the same id builds the credentials and edit routes.
        AccountDetailScreen(
            viewModel = viewModel,
            accountId = accountId,
            onBack = { navController.navigateUp() },
            onOpenCredentials = {
                navController.navigate(Routes.credentials(accountId))
            },
            onEditAccount = { navController.navigate(Routes.edit(accountId)) }
        )

    }

}
