/*
 * Finds where candidate or blocker time spans overlap other bookings or fall outside working
 * hours. Interval maths is delegated to InstantIntervalOperations. Working hours arrive either as
 * ready-made instant lists in conflicts or are resolved day by day through WorkScheduleResolver in
 * outsideWorkingHours, which both blocker-level checks call once per clipped blocker. Every public
 * result except the conversion-failure fallbacks is sorted with one of the two comparators, so
 * output order does not depend on input order.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.time.ZoneId

object SchedulingConflictDetector {

    // Conflicts are ordered by start, then end, then source so the output is deterministic.
    private val CONFLICT_ORDERING: Comparator<SchedulingConflict> = compareBy(
        { conflict -> conflict.interval.start },
        { conflict -> conflict.interval.endExclusive },
        { conflict -> conflict.source.sortKey },
    )

    /**
     * Blockers sort by start, then end, then source key, which puts appointments ahead of calendar
     * blocks when times are equal.
     */
    private val BLOCKER_ORDERING: Comparator<SchedulingBlocker> = compareBy(
        { blocker -> blocker.interval.start },
        { blocker -> blocker.interval.endExclusive },
        { blocker -> blocker.source.sortKey },
    )

    /**
     * Candidates are merged with union first so that overlapping candidates do not report the same
     * blocker overlap twice. Each merged span is then intersected with every blocker, and only
     * non-null overlaps become conflicts tagged with that blocker's source.
     */
    fun blockerConflicts(
        candidateIntervals: List<InstantInterval>,
        blockers: List<SchedulingBlocker>,
    ): List<SchedulingConflict> {
        return InstantIntervalOperations.union(candidateIntervals)
            .flatMap { interval ->
                blockers.mapNotNull { blocker ->
                    InstantIntervalOperations.intersection(interval, blocker.interval)?.let { overlap ->
                        SchedulingConflict(
                            source = blocker.source.toConflictSource(),
                            interval = overlap,
                        )
                    }
                }
            }
            .sortedWith(CONFLICT_ORDERING)
    }

    fun conflicts(
        candidate: InstantInterval,
        workingIntervals: List<InstantInterval>,
        blockers: List<SchedulingBlocker>,
    ): List<SchedulingConflict> {
        // Whatever remains of the candidate after removing the working intervals becomes
        // OutsideWorkingHours conflicts, so with no working intervals the whole candidate is one
        // such conflict.
        val outside = InstantIntervalOperations.subtract(listOf(candidate), workingIntervals)
            .map { interval ->
                SchedulingConflict(
                    source = SchedulingConflictSource.OutsideWorkingHours,
                    interval = interval,
                )
            }

        return (outside + blockerConflicts(listOf(candidate), blockers))
            .sortedWith(CONFLICT_ORDERING)
    }

    /**
     * Walks each zone day the candidate touches, clips the candidate to that day's window from
     * start of day to the next start of day, and subtracts the day's resolved ranges. Any failed
     * date or time conversion makes the whole candidate count as outside. For a candidate from
     * 08:00 to 18:00 on a day whose only range maps to 09:00–17:00, the result is 08:00–09:00 and
     * 17:00–18:00.
     */
    fun outsideWorkingHours(
        candidate: InstantInterval,
        resolver: WorkScheduleResolver,
        zoneId: ZoneId,
        treatUnconfiguredAsOutside: Boolean = true,
    ): List<InstantInterval> {
        val firstDate = ScheduleDate.fromInstantOrNull(candidate.start, zoneId) ?: return listOf(candidate)
        val outsideIntervals = mutableListOf<InstantInterval>()
        var date = firstDate

        while (true) {
            val dayStart = date.startOfDayOrNull(zoneId) ?: return listOf(candidate)
            if (dayStart >= candidate.endExclusive) break

            val nextDate = date.plusDaysOrNull(1) ?: return listOf(candidate)
            val nextDayStart = nextDate.startOfDayOrNull(zoneId) ?: return listOf(candidate)
            // Without this guard, a next day that does not start later would never move date past
            // the candidate's end, and the loop would not terminate.
            if (nextDayStart <= dayStart) return listOf(candidate)

            InstantIntervalOperations.intersection(
                candidate,
                InstantInterval(dayStart, nextDayStart),
            )?.let { dayCandidate ->
                val resolved = resolver.resolve(date)
                // An Unconfigured day with treatUnconfiguredAsOutside false adds nothing, so it
                // counts as fully inside working hours.
                if (resolved != ResolvedWorkday.Unconfigured || treatUnconfiguredAsOutside) {
                    outsideIntervals += InstantIntervalOperations.subtract(
                        listOf(dayCandidate),
                        resolved.ranges.mapNotNull { range ->
                            range.toInstantIntervalOrNull(date, zoneId)
                        },
                    )
                }
            }

            date = nextDate
        }

        return InstantIntervalOperations.union(outsideIntervals)
    }

    /**
     * The horizon runs from the start of effectiveFrom to the start of effectiveUntil, which
     * leaves out effectiveUntil's own day, or to the latest blocker end when no end date is given.
     * If a start of day cannot be computed, every blocker is reported over its full interval. An
     * empty blocker list or an empty horizon yields no conflicts.
     */
    fun blockerOutsideWorkingHourConflicts(
        blockers: List<SchedulingBlocker>,
        resolver: WorkScheduleResolver,
        effectiveFrom: ScheduleDate,
        zoneId: ZoneId,
        effectiveUntil: ScheduleDate? = null,
        treatUnconfiguredAsOutside: Boolean = true,
    ): List<SchedulingConflict> {
        val from = effectiveFrom.startOfDayOrNull(zoneId) ?: return blockers
            .map { blocker -> SchedulingConflict(blocker.source.toConflictSource(), blocker.interval) }
            .sortedWith(CONFLICT_ORDERING)
        val until: Instant = if (effectiveUntil != null) {
            effectiveUntil.startOfDayOrNull(zoneId) ?: return blockers
                .map { blocker -> SchedulingConflict(blocker.source.toConflictSource(), blocker.interval) }
                .sortedWith(CONFLICT_ORDERING)
        } else {
            blockers
                .maxOfOrNull { blocker -> blocker.interval.endExclusive }
                ?: from
        }
        if (from >= until) return emptyList()

        val horizon = InstantInterval(from, until)
        return blockers
            .flatMap { blocker ->
                InstantIntervalOperations.intersection(blocker.interval, horizon)
                    ?.let { clipped ->
                        outsideWorkingHours(clipped, resolver, zoneId, treatUnconfiguredAsOutside)
                            .map { interval ->
                                SchedulingConflict(
                                    source = blocker.source.toConflictSource(),
                                    interval = interval,
                                )
                            }
                    }
                    .orEmpty()
            }
            .sortedWith(CONFLICT_ORDERING)
    }

    /**
     * Uses the same horizon rules as blockerOutsideWorkingHourConflicts, but keeps each whole
     * blocker that has any outside portion. On a failed start-of-day conversion, the input list is
     * returned as given, unfiltered and unsorted.
     */
    fun blockersOutsideWorkingHours(
        blockers: List<SchedulingBlocker>,
        resolver: WorkScheduleResolver,
        effectiveFrom: ScheduleDate,
        zoneId: ZoneId,
        effectiveUntil: ScheduleDate? = null,
        treatUnconfiguredAsOutside: Boolean = true,
    ): List<SchedulingBlocker> {
        val from = effectiveFrom.startOfDayOrNull(zoneId) ?: return blockers
        val until: Instant = if (effectiveUntil != null) {
            effectiveUntil.startOfDayOrNull(zoneId) ?: return blockers
        } else {
            blockers
                .maxOfOrNull { blocker -> blocker.interval.endExclusive }
                ?: from
        }
        if (from >= until) return emptyList()

        val horizon = InstantInterval(from, until)
        return blockers
            .filter { blocker ->
                InstantIntervalOperations.intersection(blocker.interval, horizon)?.let { clipped ->
                    outsideWorkingHours(clipped, resolver, zoneId, treatUnconfiguredAsOutside).isNotEmpty()
                } == true
            }
            .sortedWith(BLOCKER_ORDERING)
    }
}

private fun SchedulingBlockerSource.toConflictSource(): SchedulingConflictSource =
    when (this) {
        is SchedulingBlockerSource.Appointment -> SchedulingConflictSource.Appointment(id)
        is SchedulingBlockerSource.CalendarBlock -> SchedulingConflictSource.CalendarBlock(id)
    }

private val SchedulingConflictSource.sortKey: String
    get() = when (this) {
        // Key 0 makes OutsideWorkingHours sort before appointments (1-) and calendar blocks (2-)
        // at equal times. Within each kind, ids compare as text.
        SchedulingConflictSource.OutsideWorkingHours -> "0"
        is SchedulingConflictSource.Appointment -> "1-$id"
        is SchedulingConflictSource.CalendarBlock -> "2-$id"
    }

private val SchedulingBlockerSource.sortKey: String
    get() = when (this) {
        is SchedulingBlockerSource.Appointment -> "0-$id"
        is SchedulingBlockerSource.CalendarBlock -> "1-$id"
    }
