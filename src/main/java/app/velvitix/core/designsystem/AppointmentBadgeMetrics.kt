/*
 * Holds fixed sizes and a fill opacity for appointment badges, so that every badge that reads them
 * lays out alike.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppointmentBadgeMetrics {
    val horizontalPadding: Dp = 6.dp
    val verticalPadding: Dp = 3.dp
    val iconSize: Dp = 14.dp
    val iconSpacing: Dp = 4.dp
    const val FILL_ALPHA: Float = 0.11f
}
