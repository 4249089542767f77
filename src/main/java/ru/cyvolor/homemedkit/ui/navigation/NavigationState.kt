package ru.cyvolor.homemedkit.ui.navigation

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

/** One back stack per top-level route; the deeplink route, if nested, is the first screen of its stack. */
class NavigationState(topLevel: MutableState<Int>, val topLevelRoutes: List<NavKey>, val backStacks: List<NavBackStack<NavKey>>) {
    /**
     * The index lives in the caller's saveable state, so the selected tab survives recreation.
     * Only routes from topLevelRoutes may be assigned here, because the setter goes through
     * indexOf.
     */
    private var topLevelIndex by topLevel
    var topLevelRoute: NavKey
        get() = topLevelRoutes[topLevelIndex]
        set(value) { topLevelIndex = topLevelRoutes.indexOf(value) }
    val currentStack: NavBackStack<NavKey> get() = backStacks[topLevelIndex]
    val currentRoute: NavKey get() = currentStack.last()
    /**
     * Null while the current stack holds a single screen.
     */
    val previousRoute: NavKey? get() = currentStack.getOrNull(currentStack.size - 2)

    @Composable
    fun toEntries(entryProvider: (NavKey) -> NavEntry<NavKey>): List<NavEntry<NavKey>> = rememberDecoratedNavEntries(
        currentStack,
        listOf(rememberSaveableStateHolderNavEntryDecorator(), rememberViewModelStoreNavEntryDecorator()),
        entryProvider,
    )
}

@Composable
fun rememberNavigationState(startRoute: NavKey, topLevelRoutes: Set<NavKey>, deeplinkRoute: NavKey): NavigationState {
    val routes = topLevelRoutes.toList()
    // A start route that is not in the set falls back to the first tab.
    val start = routes.indexOf(startRoute).coerceAtLeast(0)
    val topLevel = rememberSaveable { mutableStateOf(start) }
    val backStacks = routes.mapIndexed { i, route ->
        rememberNavBackStack(if (i == start && deeplinkRoute !in routes) deeplinkRoute else route)
    }
    // Built once without keys, so arguments passed on later recompositions are ignored.
    return remember { NavigationState(topLevel, routes, backStacks) }
}

class Navigator(private val state: NavigationState) {
    /**
     * A top-level route switches tabs and leaves every stack as it was. Any other route is pushed
     * onto the current tab.
     */
    fun navigate(route: NavKey) {
        if (route in state.topLevelRoutes) state.topLevelRoute = route else state.currentStack.add(route)
    }

    fun goBack() {
        val stack = state.currentStack
        // With one screen left, a deeplinked first screen is replaced by the tab's own route
        // rather than popped. A stack already at its tab root is left unchanged.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
        else if (stack.last() != state.topLevelRoute) stack[0] = state.topLevelRoute
    }

    fun navigateAndClearStack(route: NavKey) {
        navigate(route)
        // Switches tab first when the route is top-level, then leaves only that route on the
        // resulting stack.
        state.currentStack.apply { clear(); add(route) }
    }
}

class NavigationBarVisibility {
    private var visible by mutableStateOf(true)
    fun show() { visible = true }
    fun hide() { visible = false }
    fun isVisible() = visible
}

@Composable
fun rememberNavigationBarVisibility() = remember { NavigationBarVisibility() }

/**
 * When nothing provides a value, this fallback is a fresh instance that no other code shares.
 */
val LocalBarVisibility = staticCompositionLocalOf { NavigationBarVisibility() }

suspend fun showSnackbarEvent(hostState: SnackbarHostState, resources: Resources, @StringRes event: Int) {
    hostState.showSnackbar(resources.getString(event))
}
