/*
 * Changes the navigation state held in a store. Top-level routes switch the selected tab, and
 * other routes are pushed onto that tab's own back stack. No operation here ever removes a stack's
 * first entry.
 */
package app.velvitix.app.navigation

import androidx.navigation3.runtime.NavKey

internal class VelvitixNavigator(
    private val store: VelvitixNavigationStore,
) {
    fun navigate(route: NavKey) {
        if (route in store.topLevelRoutes) {
            store.topLevelRoute = route
        } else {
            store.backStack(store.topLevelRoute).add(route)
        }
    }

    /**
     * Refuses top-level routes and stacks holding only their root, so the root is never
     * overwritten; for example, [A, B] becomes [A, C].
     */
    fun replaceCurrent(route: NavKey): Boolean {
        if (route in store.topLevelRoutes) return false

        val currentBackStack = store.backStack(store.topLevelRoute)
        if (currentBackStack.size <= 1) return false

        currentBackStack[currentBackStack.lastIndex] = route
        return true
    }

    fun popCurrentToRoot(): Boolean {
        val currentBackStack = store.backStack(store.topLevelRoute)
        if (currentBackStack.size <= 1) return false

        currentBackStack.subList(1, currentBackStack.size).clear()
        return true
    }

    /**
     * Pops within the current tab first; with only its root left, it falls back to the start
     * route, and false means there is nothing left to go back to.
     */
    fun goBack(): Boolean {
        val currentRoute = store.topLevelRoute
        val currentBackStack = store.backStack(currentRoute)

        return if (currentBackStack.size > 1) {
            currentBackStack.removeAt(currentBackStack.lastIndex)
            true
        } else if (currentRoute != store.startRoute) {
            store.topLevelRoute = store.startRoute
            true
        } else {
            false
        }
    }
}
