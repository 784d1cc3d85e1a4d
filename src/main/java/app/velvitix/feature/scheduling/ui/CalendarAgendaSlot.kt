package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * A single row's place in an agenda group: which corners the shared surface rounds, and
 * whether a divider precedes it.
 *
 * The first row rounds its top corners and the last row its bottom corners; the rest square
 * off. Every row after the first carries a divider, and only the first row gets top spacing.
 */
data class CalendarAgendaSlot(
    val shape: Shape,
    val showsDivider: Boolean,
    val topSpacing: Dp,
) {
    companion object {
        /**
         * Index is zero-based within a group of count rows. For example, index 2 of 3 gets a
         * divider, square top corners and rounded bottom corners.
         */
        fun at(index: Int, count: Int): CalendarAgendaSlot {
            val isFirst = index == 0
            // With count 1, index 0 is both first and last, so all four corners round and no
            // divider shows.
            val isLast = index == count - 1

            return CalendarAgendaSlot(
                shape = RoundedCornerShape(
                    topStart = if (isFirst) CALENDAR_CARD_CORNER_RADIUS else 0.dp,
                    topEnd = if (isFirst) CALENDAR_CARD_CORNER_RADIUS else 0.dp,
                    bottomEnd = if (isLast) CALENDAR_CARD_CORNER_RADIUS else 0.dp,
                    bottomStart = if (isLast) CALENDAR_CARD_CORNER_RADIUS else 0.dp,
                ),
                showsDivider = !isFirst,
                topSpacing = if (isFirst) VelvitixSpacing.small else 0.dp,
            )
        }
    }
}
