/*
 * Holds one planned series start with its duration and conflicts; the end time is computed again
 * on each read.
 */
package app.velvitix.core.domain.scheduling

import java.time.Instant

data class AppointmentSeriesOccurrence(
    val startsAt: Instant,
    val durationMinutes: Int,
    val conflicts: List<SchedulingConflict>,
) {
    val hasConflicts: Boolean get() = conflicts.isNotEmpty()

    /**
     * The Int times Long product is a Long, so 90 minutes adds 5400 seconds.
     */
    val endsAt: Instant
        get() = startsAt.plusSeconds(durationMinutes * SECONDS_PER_MINUTE)

    private companion object {
        const val SECONDS_PER_MINUTE = 60L
    }
}
