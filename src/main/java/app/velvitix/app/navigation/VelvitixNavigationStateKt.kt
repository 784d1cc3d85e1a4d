@file:JvmName("VelvitixNavigationStateKt")

package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSerializable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.serialization.NavKeySerializer
import androidx.savedstate.compose.serialization.serializers.MutableStateSerializer

/**
 * Remembers navigation state for the app's root routes. A back stack is remembered for
 * every root route up front, and the selected top-level route is saved across state
 * restoration.
 */
@Composable
internal fun rememberVelvitixNavigationState(): VelvitixNavigationState {
  val topLevelRouteSerializer = MutableStateSerializer(NavKeySerializer<NavKey>())
  // Keyed on TodayRoute and VelvitixRootRoutes; a change to either drops the saved selection and
  // restarts at TodayRoute.
  val topLevelRouteState = rememberSerializable(
    TodayRoute,
    VelvitixRootRoutes,
    serializer = topLevelRouteSerializer,
  ) {
    mutableStateOf<NavKey>(TodayRoute)
  }

  // One back stack per root route, each seeded with that route, so every top-level route has a
  // non-empty stack.
  val backStacks = VelvitixRootRoutes.associateWith { route -> rememberNavBackStack(route) }

  // Rebuilt only when VelvitixRootRoutes changes; until then the state and back stacks captured
  // here are reused.
  return remember(VelvitixRootRoutes) {
    VelvitixNavigationState(
      startRoute = TodayRoute,
      topLevelRoute = topLevelRouteState,
      backStacks = backStacks,
    )
  }
}
