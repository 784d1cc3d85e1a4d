/*
 * Two fixed disclosure icon sizes in dp, named caption (14.6) and caption2 (13.4).
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.dp

object VelvitixDisclosureIconSize {
    val caption = 14.6.dp
    val caption2 = 13.4.dp
}
