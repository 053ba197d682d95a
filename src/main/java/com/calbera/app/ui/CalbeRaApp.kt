/*
 * Picks the top-level screen from the view model's session state: a loading pane, login, PIN
 * setup, or the signed-in app. The signed-in app is a Scaffold holding a snackbar host, a bottom
 * tab bar and a NavHost, and it shows an update dialog on top when one is pending. AppViewModel is
 * the one shared object and feeds session, messages and update state to every route. An account id
 * passed in from outside opens that account's detail screen once; the caller is then told it was
 * used.
 */
package com.calbera.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.calbera.app.ui.components.LoadingPane
import com.calbera.app.ui.components.UpdateDialog
import com.calbera.app.ui.screens.LoginScreen
import com.calbera.app.ui.screens.PinSetupScreen
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.cardBackground
import com.calbera.app.ui.theme.goldBorder
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * Tabs in bar order. The bar shows only while the current destination is one of these routes, so
 * the market items, detail, credentials and edit screens have no bar.
 */
private val bottomDestinations = listOf(
    BottomDestination(Routes.HOME, "首页", Icons.Outlined.Home),
    BottomDestination(Routes.INTAKE, "录入", Icons.Outlined.AddCircleOutline),
    BottomDestination(Routes.ACCOUNTS, "账号", Icons.AutoMirrored.Outlined.ViewList),
    BottomDestination(Routes.STATS, "统计", Icons.Outlined.Insights),
    BottomDestination(Routes.SETTINGS, "设置", Icons.Outlined.Settings),
)

/**
 * The NavController and snackbar state are remembered inside AuthenticatedApp. Any move out of
 * Authenticated, such as a logout, drops them, so a new sign-in starts again at the home tab.
 */
@Composable
fun CalbeRaApp(
    viewModel: AppViewModel,
    pendingAccountId: Int?,
    onPendingAccountConsumed: () -> Unit,
    onInstallApk: (File) -> Unit
) {
    val sessionState by viewModel.session.collectAsState()

    // Binding `state` here smart-casts it in each `is` branch, so the screens get the exact
    // subtype. The `when` has no else branch, so adding a session state will not compile until it
    // gets a branch here.
    when (val state = sessionState) {
        SessionUiState.Initializing -> LoadingPane(message = "正在读取登录状态…")
        is SessionUiState.LoggedOut -> LoginScreen(
            session = state,
            onLogin = viewModel::login
        )
        is SessionUiState.PinRequired -> PinSetupScreen(
            session = state,
            onSubmitPin = viewModel::setInitialPin,
            onLogout = viewModel::logout
        )
        is SessionUiState.Authenticated -> AuthenticatedApp(
            viewModel = viewModel,
            pendingAccountId = pendingAccountId,
            onPendingAccountConsumed = onPendingAccountConsumed,
            onInstallApk = onInstallApk
        )
    }
}

@Composable
private fun AuthenticatedApp(
    viewModel: AppViewModel,
    pendingAccountId: Int?,
    onPendingAccountConsumed: () -> Unit,
    onInstallApk: (File) -> Unit
) {
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val updateState by viewModel.updateState.collectAsState()
    // Matching against the whole hierarchy also counts a destination nested under a tab's route.
    // For example, on the detail route no tab route matches, so the bar is hidden.
    val showBottomBar = bottomDestinations.any { dest ->
        currentDestination?.hierarchy?.any { it.route == dest.route } == true
    }

    // Keyed on Unit, so it collects for as long as this composable is shown. showSnackbar suspends
    // until the snackbar leaves, so messages appear one after another.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message -> snackbarHostState.showSnackbar(message) }
    }

    // Runs when AuthenticatedApp first composes, and again only if it leaves and re-enters
    // composition, such as after a logout and a new login.
    LaunchedEffect(Unit) {
        viewModel.checkUpdateOnce()
    }

    // Keyed on the id, so a new id restarts the effect and a null id does nothing. The caller
    // clearing the id after consumption changes the key to null, and the restarted effect then
    // skips.
    LaunchedEffect(pendingAccountId) {
        if (pendingAccountId != null) {
            // Waits for the NavHost to set its graph, which a cold start from a notification can race.
            navController.currentBackStackEntryFlow.first()
            // The detail route goes on top of the current stack, so Back returns to whatever tab
            // was showing.
            navController.navigate(Routes.detail(pendingAccountId))
            onPendingAccountConsumed()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (showBottomBar) {
                Column {
                    HorizontalDivider(color = goldBorder)
                    NavigationBar(containerColor = cardBackground, tonalElevation = 0.dp) {
                        bottomDestinations.forEach { destination ->
                            val selected = currentDestination?.hierarchy?.any { it.route == destination.route } == true
                            NavigationBarItem(
                                selected = selected,
                                onClick = {
                                    navController.navigate(destination.route) {
                                        // Popping to the start destination with saveState keeps
                                        // one tab's stack at a time while saving the others.
                                        // restoreState brings a tab's saved stack back when it is
                                        // chosen again, and launchSingleTop stops a reselected tab
                                        // from stacking a copy.
                                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(destination.icon, contentDescription = destination.label) },
                                label = { Text(destination.label) }
                            )
                        }
                    }
                }
            }
        },
        containerColor = appBackground
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Routes.HOME,
            modifier = Modifier.padding(innerPadding)
        ) {
            // Each route factory returns a composable lambda. It is called with the
            // AnimatedContentScope receiver and the NavBackStackEntry for that destination.
            composable(Routes.HOME) { HomeRoute(viewModel, navController)(this, it) }
            composable(Routes.INTAKE) { IntakeRoute(viewModel, navController)(this, it) }
            composable(Routes.ACCOUNTS) { AccountListRoute(viewModel, navController)(this, it) }
            composable(Routes.STATS) { StatsRoute(viewModel)(this, it) }
            composable(Routes.SETTINGS) { SettingsRoute(viewModel, navController)(this, it) }
            composable(Routes.MARKET_ITEMS) { MarketItemsRoute(viewModel, navController)(this, it) }
            // The detail, credentials and edit routes parse accountId as an Int. A route string
            // with a non-integer in that place does not match these destinations.
            composable(
                Routes.DETAIL,
                arguments = listOf(navArgument("accountId") { type = NavType.IntType })
            ) { AccountDetailRoute(viewModel, navController)(this, it) }
            composable(
                Routes.CREDENTIALS,
                arguments = listOf(navArgument("accountId") { type = NavType.IntType })
            ) { CredentialsRoute(viewModel, navController)(this, it) }
            composable(
                Routes.EDIT,
                arguments = listOf(navArgument("accountId") { type = NavType.IntType })
            ) { EditRoute(viewModel, navController)(this, it) }
        }
    }

    // Drawn after the Scaffold, so the dialog sits above it whenever a latest update exists.
    // requestInstall may return null, and then nothing is installed.
    updateState.latest?.let { latest ->
        UpdateDialog(
            state = updateState,
            force = latest.force,
            onDownload = { viewModel.downloadUpdate(onInstallApk) },
            onInstall = { viewModel.requestInstall()?.let(onInstallApk) },
            onDismiss = viewModel::dismissUpdate
        )
    }
}
