/*
 * Builds the app's top-level navigation shell around the screen content passed in. When the
 * caller's suite type is NavigationBar, NavigationSuiteScaffold is told to draw no navigation of
 * its own, and a custom pill-shaped tab bar is stacked under the content instead. For other types,
 * the scaffold draws its adaptive navigation from items built out of VelvitixRootDestinations.
 * Both paths compare selectedRoute against each destination's route to mark the current tab, and
 * they report taps through onDestinationSelected. The caller therefore owns selection and must
 * pass a new selectedRoute for the highlight to move.
 */
package app.velvitix.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey

import app.velvitix.core.designsystem.VelvitixTabBarMetrics

/**
 * Shell: [NavigationSuiteScaffold] with **floating** bottom tab pill on compact (handset)
 * and the default adaptive **rail / drawer** placement elsewhere.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun VelvitixNavigationSuiteScaffold(
    selectedRoute: NavKey,
    onDestinationSelected: (VelvitixRootDestination) -> Unit,
    navigationSuiteType: NavigationSuiteType,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shellModifier =
        modifier
            .testTag("velvitix-app-shell")
            .then(
                if (false) {
                    Modifier.semantics { testTagsAsResourceId = true }
                } else {
                    Modifier
                },
            )
    // Compact mode is decided only from the type the caller passes, not from window size measured
    // here. Only NavigationBar switches to the floating pill; any other type keeps scaffold-drawn
    // navigation.
    val isCompactBottomNav = navigationSuiteType == NavigationSuiteType.NavigationBar
    // Only the rail item colors are customised. The transparent indicator means a selected rail
    // item stands out by icon color alone. Bar and drawer items keep the library's default colors.
    val itemColors =
        NavigationSuiteDefaults.itemColors(
            navigationRailItemColors =
                NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
        )
    // The item-builder lambda is remembered against selection, callback and colors, so a new one
    // is made only when one of them changes. Each destination becomes one scaffold item, and its
    // selected flag uses NavKey equality with the current route. Icons have no content description
    // because the label is always shown beside them.
    val destinations =
        remember(selectedRoute, onDestinationSelected, itemColors) {
            { scope: NavigationSuiteScope ->
                VelvitixRootDestinations.forEach { destination ->
                    scope.item(
                        selected = selectedRoute == destination.route,
                        onClick = { onDestinationSelected(destination) },
                        alwaysShowLabel = true,
                        icon = {
                            Icon(
                                painter = painterResource(destination.iconRes),
                                contentDescription = null,
                            )
                        },
                        label = { Text(stringResource(destination.labelRes)) },
                        colors = itemColors,
                        modifier = Modifier.testTag(destination.testTag),
                    )
                }
            }
        }

    // In compact mode, layoutType None makes the scaffold draw no navigation UI. The floating bar
    // added below is then the only tab control, even though the items are still passed in.
    NavigationSuiteScaffold(
        modifier = shellModifier,
        layoutType = if (isCompactBottomNav) NavigationSuiteType.None else navigationSuiteType,
        navigationSuiteItems = destinations,
        navigationSuiteColors =
            NavigationSuiteDefaults.colors(
                navigationRailContainerColor = MaterialTheme.colorScheme.surface,
                navigationRailContentColor = MaterialTheme.colorScheme.onSurface,
            ),
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) makes the content fill all the height that the tab bar leaves over in the
            // Column.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .then(
                            if (isCompactBottomNav) {
                                // The floating bar pads itself for the navigation bar inset.
                                // Consuming that inset here keeps descendants of the content from
                                // padding for the same space a second time.
                                Modifier.consumeWindowInsets(WindowInsets.navigationBars)
                            } else {
                                Modifier
                            },
                        ),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
            // The bar comes after the content in the Column, so it sits below the content instead
            // of overlapping it.
            if (isCompactBottomNav) {
                VelvitixFloatingTabBar(
                    selectedRoute = selectedRoute,
                    onDestinationSelected = onDestinationSelected,
                )
            }
        }
    }
}

/**
 * A 50 percent corner radius fully rounds the short ends into a pill. This shape is used for both
 * the bar and each selected tab's highlight.
 */
private val TAB_PILL_SHAPE = RoundedCornerShape(50)
private val TAB_ITEM_MIN_HEIGHT = VelvitixTabBarMetrics.itemMinHeight
private val TAB_BAR_SIDE_MARGIN = VelvitixTabBarMetrics.sideMargin
private val TAB_BAR_TOP_MARGIN = VelvitixTabBarMetrics.topMargin
private val TAB_BAR_BOTTOM_MARGIN = VelvitixTabBarMetrics.bottomMargin
private val TAB_BAR_INNER_PADDING = VelvitixTabBarMetrics.innerPadding
/**
 * With TAB_LABEL_SPACING at 0dp, the label sits directly under the icon. The Spacer that uses it
 * only matters if that value is raised.
 */
private val TAB_BAR_ELEVATION = 4.dp
private val TAB_ICON_SIZE = 30.dp
private val TAB_LABEL_SPACING = 0.dp
private val TAB_LABEL_FONT_SIZE = 11.sp
private val TAB_LABEL_LINE_HEIGHT = 14.sp
private val TAB_LABEL_LETTER_SPACING = 0.1.sp

/**
 * Draws one equal-width tab per root destination inside an elevated pill, in the order of
 * VelvitixRootDestinations. It shares selection and the tap callback with the scaffold above.
 */
@Composable
private fun VelvitixFloatingTabBar(
    selectedRoute: NavKey,
    onDestinationSelected: (VelvitixRootDestination) -> Unit,
) {
    // The inset padding and margins are applied before the Surface draws its shape, color and
    // shadow, so all of them lie outside the pill. The system navigation bar height is reserved
    // first, and the pill then floats inside the side, top and bottom margins above it.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(
                    start = TAB_BAR_SIDE_MARGIN,
                    end = TAB_BAR_SIDE_MARGIN,
                    top = TAB_BAR_TOP_MARGIN,
                    bottom = TAB_BAR_BOTTOM_MARGIN,
                ),
        shape = TAB_PILL_SHAPE,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = TAB_BAR_ELEVATION,
    ) {
        // selectableGroup marks the row as one group of choices for accessibility services. Each
        // tab below is a selectable with the Tab role, so exactly the matching route is reported
        // as selected.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(TAB_BAR_INNER_PADDING)
                    .selectableGroup(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            VelvitixRootDestinations.forEach { destination ->
                val selected = selectedRoute == destination.route
                // The selected tab tints its icon and label with primary; all others use
                // onSurface.
                val contentColor =
                    if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                // weight(1f) on every tab splits the row evenly after the inner padding; for
                // example, four destinations get a quarter each. Clipping before background and
                // selectable confines both the highlight fill and the touch ripple to the pill
                // shape. The test tag sits on the clickable column itself.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .heightIn(min = TAB_ITEM_MIN_HEIGHT)
                            .clip(TAB_PILL_SHAPE)
                            .background(
                                if (selected) {
                                    MaterialTheme.colorScheme.surfaceContainerHighest
                                } else {
                                    Color.Transparent
                                },
                            ).selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = { onDestinationSelected(destination) },
                            ).testTag(destination.testTag),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        painter = painterResource(destination.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(TAB_ICON_SIZE),
                        tint = contentColor,
                    )
                    Spacer(Modifier.height(TAB_LABEL_SPACING))
                    // The label overrides the labelMedium size, line height, weight and letter
                    // spacing. It is held to one ellipsized line, so a long translation is cut
                    // short rather than making the bar taller.
                    val label = stringResource(destination.labelRes)
                    Text(
                        text = label,
                        style =
                            MaterialTheme.typography.labelMedium.copy(
                                fontSize = TAB_LABEL_FONT_SIZE,
                                lineHeight = TAB_LABEL_LINE_HEIGHT,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = TAB_LABEL_LETTER_SPACING,
                            ),
                        color = contentColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
