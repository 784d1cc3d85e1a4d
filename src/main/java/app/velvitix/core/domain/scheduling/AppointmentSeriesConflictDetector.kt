/*
 * Checks every planned start of a finite series against working hours and blockers before the
 * series exists, and returns one occurrence per date. A date whose interval cannot be built still
 * appears, with an empty conflict list, so no date is dropped. Each occurrence's conflicts join
 * working-hour gaps with blocker overlaps for the same interval.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval

import java.time.Instant
import java.time.ZoneId

/**
 * Deterministic pre-flight for a finite series. It never silently skips a date.
 */
object AppointmentSeriesConflictDetector {
    /**
     * Sorting makes the output order independent of input order; duplicate instants are kept as
     * separate occurrences.
     */
    fun occurrences(
        startDates: List<Instant>,
        durationMinutes: Int,
        resolver: WorkScheduleResolver,
        zoneId: ZoneId,
        blockers: List<SchedulingBlocker>,
    ): List<AppointmentSeriesOccurrence> =
        startDates.sorted().map { startsAt ->
            AppointmentSeriesOccurrence(
                startsAt = startsAt,
                durationMinutes = durationMinutes,
                conflicts = conflicts(startsAt, durationMinutes, resolver, zoneId, blockers),
            )
        }

    private fun conflicts(
        startsAt: Instant,
        durationMinutes: Int,
        resolver: WorkScheduleResolver,
        zoneId: ZoneId,
        blockers: List<SchedulingBlocker>,
    ): List<SchedulingConflict> {
        // A non-positive duration or an end that cannot be computed gives no interval, so that
        // date reports no conflicts instead of being removed.
        val interval = candidateOrNull(startsAt, durationMinutes) ?: return emptyList()
        val outsideHours = SchedulingConflictDetector.outsideWorkingHours(
            interval,
            resolver,
            zoneId,
            false,
        ).map { conflictingInterval ->
            SchedulingConflict(
                SchedulingConflictSource.OutsideWorkingHours,
                conflictingInterval,
            )
        }
        // Working-hour conflicts come first in the list, followed by blocker conflicts.
        return outsideHours + SchedulingConflictDetector.blockerConflicts(
            listOf(interval),
            blockers,
        )
    }

    private fun candidateOrNull(
        startsAt: Instant,
        durationMinutes: Int,
    ): InstantInterval? {
        if (durationMinutes <= 0) return null
        // multiplyExact throws ArithmeticException on overflow; both caught exception types turn
        // into null rather than failing the whole series.
        return try {
            InstantInterval(
                startsAt,
                startsAt.plusSeconds(Math.multiplyExact(durationMinutes.toLong(), SECONDS_PER_MINUTE)),
            )
        } catch (e: ArithmeticException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private const val SECONDS_PER_MINUTE = 60L
}
