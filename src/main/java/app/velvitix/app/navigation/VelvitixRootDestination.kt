package app.velvitix.app.navigation

/**
 * Pairs a root route with its tab label, its icon resources and its test tag.
 */
internal data class VelvitixRootDestination(
    val route: VelvitixRoute,
    val labelRes: Int,
    val iconRes: Int,
    val testTag: String,
)
