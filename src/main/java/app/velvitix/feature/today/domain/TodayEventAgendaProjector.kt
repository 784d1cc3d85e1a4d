/*
 * Keeps the non-deleted calendar blocks that overlap the scope's date in its zone and returns them
 * in a fixed agenda order. CalendarBlockDayProjection decides day overlap, and the id string
 * breaks any remaining ties.
 */
package app.velvitix.feature.today.domain

import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.CalendarBlockDayProjection

object TodayEventAgendaProjector {

    /**
     * Deleted blocks are dropped before the overlap check ever sees them, and an empty input gives
     * an empty list.
     */
    fun project(
        calendarBlocks: List<CalendarBlock>,
        scope: TodayAppointmentScope,
    ): List<CalendarBlock> =
        calendarBlocks
            .asSequence()
            .filterNot(CalendarBlock::isDeleted)
            .filter { block ->
                CalendarBlockDayProjection.overlaps(
                    calendarBlock = block,
                    day = scope.date,
                    displayZoneId = scope.zoneId,
                )
            }
            .sortedWith(EVENT_ORDERING)
            .toList()

    // All-day events first, then by start, end, creation time and id.
    private val EVENT_ORDERING = compareByDescending<CalendarBlock> { it.isAllDay }
        .thenBy { it.startsAt }
        .thenBy { it.endsAt }
        .thenBy { it.createdAt }
        .thenBy { it.id.toString() }
}
