/*
 * Fixed Dp measurements for laying out the tab bar.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object VelvitixTabBarMetrics {
    val itemMinHeight: Dp = 48.dp
    val innerPadding: Dp = 5.dp
    val sideMargin: Dp = 20.dp
    val topMargin: Dp = 6.dp
    val bottomMargin: Dp = 10.dp
    /**
     * Bottom margin, both inner paddings and the item height: 10 + 5 + 48 + 5 = 68dp.
     */
    val heightAboveNavigationInset: Dp =
        bottomMargin + innerPadding + itemMinHeight + innerPadding
}
