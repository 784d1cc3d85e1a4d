/*
 * Holds navigation state: the top-level routes, the start route, the selected one, and one mutable
 * back stack per route.
 */
package app.velvitix.app.navigation

import androidx.navigation3.runtime.NavKey

internal interface VelvitixNavigationStore {
    val topLevelRoutes: Set<NavKey>
    val startRoute: NavKey

    var topLevelRoute: NavKey

    fun backStack(route: NavKey): MutableList<NavKey>
}
