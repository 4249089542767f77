/*
 * Builds the app's root screen: it reads the launching intent's data, asks MainViewModel for a
 * deep link route, and uses that route as both the start route and the deep link route of the
 * navigation state. A single Navigator wraps that state and is passed to every screen and to the
 * bottom bar, so all route changes go through it. Whether the current route is a top-level
 * destination decides if the bottom bar is shown. Snackbar events from the model are shown one by
 * one, and the sync worker's state adds a spinner to each snackbar.
 */
package ru.cyvolor.homemedkit.ui.navigation

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShortNavigationBar
import androidx.compose.material3.ShortNavigationBarItem
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import androidx.work.WorkInfo
import kotlinx.coroutines.flow.collectLatest
import ru.cyvolor.homemedkit.models.viewModels.AuthViewModel
import ru.cyvolor.homemedkit.models.viewModels.IntakeViewModel
import ru.cyvolor.homemedkit.models.viewModels.MainViewModel
import ru.cyvolor.homemedkit.models.viewModels.MedicineViewModel
import ru.cyvolor.homemedkit.ui.elements.VectorIcon
import ru.cyvolor.homemedkit.ui.screens.AuthScreen
import ru.cyvolor.homemedkit.ui.screens.IntakeFullScreen
import ru.cyvolor.homemedkit.ui.screens.IntakeScreen
import ru.cyvolor.homemedkit.ui.screens.IntakesScreen
import ru.cyvolor.homemedkit.ui.screens.MedicineScreen
import ru.cyvolor.homemedkit.ui.screens.MedicinesScreen
import ru.cyvolor.homemedkit.ui.screens.ScannerScreen
import ru.cyvolor.homemedkit.ui.screens.SettingsScreen

/**
 * Корневой composable навигации.
 * Собирает [NavDisplay], bottom bar и snackbar.
 *
 * @param model [MainViewModel] для получения deeplink, sync-статуса и событий snackbar.
 */
@Composable
fun Navigation(
    model: MainViewModel = viewModel(),
) {
    val resources = LocalResources.current
    val activity = LocalActivity.current
    val navigationBarVisibility = rememberNavigationBarVisibility()
    // The activity or its intent may be absent, so data can be null; getDeepLink receives it
    // unchanged.
    val data = activity?.intent?.data
    val deeplink = model.getDeepLink(data)

    val navigationState = rememberNavigationState(
        startRoute = deeplink,
        topLevelRoutes = TOP_LEVEL_DESTINATIONS.keys,
        deeplinkRoute = deeplink,
    )
    // Created once with no keys, so the Navigator stays bound to the first navigationState
    // instance for the life of this composition.
    val navigator = remember { Navigator(navigationState) }
    // Recomputed only when currentRoute changes, so a stack update that keeps the same current
    // route does not trigger the bar effect below.
    val isTopLevel = remember(navigationState.currentRoute) {
        TOP_LEVEL_DESTINATIONS.keys.contains(navigationState.currentRoute)
    }

    val snackbarHostState = remember { SnackbarHostState() }

    val syncState by model.syncWorkState.collectAsStateWithLifecycle()

    // Restarts on every change of isTopLevel, so returning to a tab shows the bar again even if a
    // nested screen hid it.
    LaunchedEffect(isTopLevel) {
        if (isTopLevel) navigationBarVisibility.show() else navigationBarVisibility.hide()
    }

    LaunchedEffect(model.snackbarEvent) {
        // collectLatest cancels a snackbar still waiting to be shown when a newer event arrives,
        // so only the latest event is displayed.
        model.snackbarEvent.collectLatest { snackbarEvent ->
            showSnackbarEvent(snackbarHostState, resources, snackbarEvent)
        }
    }

    Scaffold(
        bottomBar = {
            AnimatedVisibility(
                visible = isTopLevel && navigationBarVisibility.isVisible(),
                enter = slideInVertically { it } + expandVertically(),
                exit = slideOutVertically { it } + shrinkVertically(),
            ) {
                // Tab taps use the same navigate call as screens; the highlighted item follows
                // topLevelRoute, not the current nested route.
                BottomNavigationBar(
                    selected = navigationState.topLevelRoute,
                    onSelect = navigator::navigate,
                )
            }
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                snackbar = { data -> SnackbarSync(data, syncState) },
            )
        },
    ) { padding ->
        CompositionLocalProvider(LocalBarVisibility provides navigationBarVisibility) {
            // Scaffold padding keeps content clear of the bar and snackbar; the bar visibility
            // holder is provided to every screen inside.
            AppNavDisplay(
                navigator = navigator,
                state = navigationState,
                modifier = Modifier.padding(paddingValues = padding),
            )
        }
    }
}

/**
 * NavDisplay со всеми экранами приложения.
 * Верхнеуровневые экраны и экран авторизации при предиктивном возврате используют плавное затухание.
 */
@Composable
private fun AppNavDisplay(
    navigator: Navigator,
    state: NavigationState,
    modifier: Modifier,
) {
    // Entries are built from the navigation state's stacks; each entry block below maps one Screen
    // key type to its composable.
    NavDisplay(
        entries = state.toEntries(
            entryProvider {
                entry<Screen.Medicines>(
                    metadata = NavDisplay.predictivePopTransitionSpec {
                        ContentTransform(fadeIn(tween()), fadeOut(tween()))
                    }
                ) {
                    MedicinesScreen(onNavigate = navigator::navigate)
                }

                entry<Screen.Intakes>(
                    metadata = NavDisplay.predictivePopTransitionSpec {
                        ContentTransform(fadeIn(tween()), fadeOut(tween()))
                    }
                ) {
                    // The tapped value becomes the first constructor argument of Screen.Intake,
                    // the intakeId used in the Intake entry below.
                    IntakesScreen { navigator.navigate(Screen.Intake(it)) }
                }

                entry<Screen.Settings>(
                    metadata = NavDisplay.predictivePopTransitionSpec {
                        ContentTransform(fadeIn(tween()), fadeOut(tween()))
                    }
                ) {
                    // Opens a fresh Screen.Auth with its default arguments.
                    SettingsScreen { navigator.navigate(Screen.Auth()) }
                }

                entry<Screen.Auth>(
                    metadata = NavDisplay.predictivePopTransitionSpec {
                        ContentTransform(fadeIn(tween()), fadeOut(tween()))
                    }
                ) {
                    // The lambda's it is the Screen.Auth key; the factory runs only when no
                    // AuthViewModel exists yet for this entry, so code is read once.
                    val model = viewModel { AuthViewModel(it.code) }
                    AuthScreen(model, navigator::goBack)
                }

                // No transition metadata here, so NavDisplay's default predictive pop animation
                // applies.
                entry<Screen.Scanner> {
                    ScannerScreen(
                        onBack = navigator::goBack,
                        onNavigate = navigator::navigate,
                    )
                }

                entry<Screen.Medicine> { (id, cis, duplicate) ->
                    val model = viewModel { MedicineViewModel(id, cis, duplicate) }
                    // The save callback resets the stack to Medicines instead of going back, and
                    // the second callback opens a new intake prefilled with this medicine.
                    MedicineScreen(
                        model,
                        { navigator.navigateAndClearStack(Screen.Medicines) },
                        { navigator.navigate(Screen.Intake(medicineId = it)) },
                    )
                }

                // A null or absent intakeId is left to IntakeViewModel to handle; this entry only
                // forwards both ids.
                entry<Screen.Intake> { (intakeId, medicineId) ->
                    val model = viewModel { IntakeViewModel(intakeId, medicineId) }
                    IntakeScreen(model, navigator::goBack)
                }

                entry<Screen.IntakeFullScreen> { (intakeId, alarmId, amount) ->
                    // Без кнопки "назад", если экран открыт поверх списка приёмов
                    val onBack = when {
                        // Checked first: stacked full-screen intakes always allow going back.
                        // Example: stack [Intakes, IntakeFullScreen] gives null; [Medicines,
                        // IntakeFullScreen] gives goBack.
                        state.previousRoute is Screen.IntakeFullScreen -> navigator::goBack
                        state.currentStack.size <= 2 && state.currentStack.firstOrNull() is Screen.Intakes -> null
                        else -> navigator::goBack
                    }
                    // Note the argument order: alarmId comes before intakeId here, unlike the
                    // key's destructuring order.
                    IntakeFullScreen(alarmId, intakeId, amount, onBack)
                }
            }
        ),
        modifier = modifier.consumeWindowInsets(WindowInsets.systemBars),
        onBack = navigator::goBack,
    )
}

/**
 * Draws one item per entry of TOP_LEVEL_DESTINATIONS in that map's iteration order; an item is
 * selected when its key equals the given route.
 */
@Composable
private fun BottomNavigationBar(
    selected: NavKey,
    onSelect: (NavKey) -> Unit,
) {
    ShortNavigationBar {
        TOP_LEVEL_DESTINATIONS.forEach { (key, metadata) ->
            ShortNavigationBarItem(
                selected = key == selected,
                onClick = { onSelect(key) },
                icon = { VectorIcon(metadata.icon) },
                label = { Text(text = stringResource(id = metadata.title)) },
            )
        }
    }
}

/**
 * Puts the snackbar message and, while the sync work is running, a progress spinner on one row.
 */
@Composable
private fun SnackbarSync(
    data: SnackbarData,
    workStatus: WorkInfo.State?,
) {
    Snackbar(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(data.visuals.message)
            // Null or any state other than RUNNING shows the message alone.
            if (workStatus == WorkInfo.State.RUNNING) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
    }
}
