/*
 * Groups the theme colors for day-off days, finished days and separators.
 */
package app.velvitix.core.designsystem

import androidx.compose.ui.graphics.Color

data class VelvitixCalendarColors(
    val dayOff: Color,
    val finishedDay: Color,
    val separator: Color,
)
