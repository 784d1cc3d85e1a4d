package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

/**
 * Holds navigation state for the top level route and the back stack of each top level
 * route.
 */
internal class VelvitixNavigationState(
  override val startRoute: NavKey,
  topLevelRoute: MutableState<NavKey>,
  private val backStacks: Map<NavKey, NavBackStack<NavKey>>,
) : VelvitixNavigationStore {
  /**
   * Reads and writes go through the passed MutableState, so Compose observes every change of
   * selection.
   */
  override var topLevelRoute: NavKey by topLevelRoute

  override val topLevelRoutes: Set<NavKey>
    get() = backStacks.keys

  /**
   * Throws if the selected route has no back stack or its back stack is empty.
   */
  val currentRoute: NavKey
    get() = backStack(topLevelRoute).last()

  /**
   * Only keys of backStacks are valid; getValue throws for any other route.
   */
  override fun backStack(route: NavKey): MutableList<NavKey> = backStacks.getValue(route)

  /**
   * Decorates the entries of every top-level back stack, each with its own saveable
   * state holder, and returns the entries of the active top-level routes in order.
   */
  @Composable
  public fun decoratedEntries(
    entryProvider: (NavKey) -> NavEntry<NavKey>
  ): List<NavEntry<NavKey>> {
    // Every back stack is decorated, not only active ones, so the remembered calls keep a fixed
    // order when the selection changes.
    val decoratedEntriesByTopLevelRoute = backStacks.mapValues { (_, backStack) ->
      rememberDecoratedNavEntries(
        backStack = backStack,
        entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator()),
        entryProvider = entryProvider,
      )
    }

    // Start route entries come first, then the selected route's entries.
    return activeTopLevelRoutes().flatMap { route -> decoratedEntriesByTopLevelRoute.getValue(route) }
  }

  /**
   * The start route is always included exactly once: selected equal to start gives [start],
   * otherwise [start, selected].
   */
  private fun activeTopLevelRoutes(): List<NavKey> = if (topLevelRoute == startRoute) {
    listOf(startRoute)
  } else {
    listOf(startRoute, topLevelRoute)
  }
}
