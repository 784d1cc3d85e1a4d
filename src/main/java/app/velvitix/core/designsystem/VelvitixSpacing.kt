/*
 * Spacing runs in even 4 dp steps from 4 to 32 dp; small separates the primary button's icon from
 * its title.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.dp

/** The spacing scale. */
object VelvitixSpacing {
    val xSmall = 4.dp
    val small = 8.dp
    val medium = 12.dp
    val large = 16.dp
    val xLarge = 20.dp
    val xxLarge = 24.dp
    val xxxLarge = 28.dp
    val jumbo = 32.dp
}
