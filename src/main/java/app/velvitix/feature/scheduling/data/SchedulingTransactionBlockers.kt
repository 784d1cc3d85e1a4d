/*
 * Gathers scheduling blockers from open appointments and active calendar blocks, either those
 * overlapping a window or those ending after an instant. Appointment queries start seven days
 * early so that appointments begun before the boundary are still fetched, and an in-memory filter
 * then keeps only true matches.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.scheduling.SchedulingBlocker
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant

private const val MILLIS_PER_MINUTE = 60_000L

/**
 * An appointment from day 1 to day 5 is fetched for a window starting on day 3, because day 3
 * minus seven days comes before day 1, and it then passes overlaps.
 */
internal suspend fun VelvitixWriteScope.getSchedulingBlockersOverlapping(
    window: InstantInterval,
): List<SchedulingBlocker> =
    SchedulingBlocker.from(
        appointments = getOpenAppointmentCandidates(
            InstantInterval(window.start.minusMaximumAppointmentDuration(), window.endExclusive),
        ).filter { it.interval.overlaps(window) },
        calendarBlocks = scheduling.getActiveCalendarBlocksOverlapping(window),
    )

/**
 * An appointment ending exactly at startInclusive is dropped, since isAfter is strict.
 */
internal suspend fun VelvitixWriteScope.getSchedulingBlockersEndingAfter(
    startInclusive: Instant,
): List<SchedulingBlocker> =
    SchedulingBlocker.from(
        appointments = scheduling.getOpenAppointmentsStartingAtOrAfter(
            startInclusive = startInclusive.minusMaximumAppointmentDuration(),
        ).filter { it.interval.endExclusive.isAfter(startInclusive) },
        calendarBlocks = scheduling.getActiveCalendarBlocksEndingAfter(startInclusive),
    )

// Moves back by the longest possible appointment (seven days), saturating at Long.MIN_VALUE.
private fun Instant.minusMaximumAppointmentDuration(): Instant = Instant.ofEpochMilli(
    toEpochMilli().let { epochMilli ->
        if (epochMilli < Long.MIN_VALUE + 7L * 24 * 60 * MILLIS_PER_MINUTE) {
            Long.MIN_VALUE
        } else {
            epochMilli - 7L * 24 * 60 * MILLIS_PER_MINUTE
        }
    },
)
