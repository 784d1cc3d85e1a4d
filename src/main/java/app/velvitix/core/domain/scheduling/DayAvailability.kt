/*
 * Works out one schedule date's working, busy and free time from a resolved workday and a list of
 * blockers, then answers start-range and conflict questions about that day. calculate turns the
 * workday ranges into instants in the given zone and merges them. On the current day it drops
 * working time before now. It then clips blockers to the working time and subtracts them to get
 * the free time. Days with no working time get a non-working state, empty interval lists and a
 * null occupied fraction, but keep their blockers for conflict checks.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

data class DayAvailability(
    val date: ScheduleDate,
    val state: DayAvailabilityState,
    val workingIntervals: List<InstantInterval>,
    val busyIntervals: List<InstantInterval>,
    val freeIntervals: List<InstantInterval>,
    val occupiedFraction: Double?,
    private val blockers: List<SchedulingBlocker>
) {
    /**
     * Null whenever occupiedFraction is null. A fully booked day reports 1.0, and any other state
     * is clamped to 0.0..0.92, so a day that still has free time never shows as full; for example,
     * 0.97 with some time left reports 0.92.
     */
    val loadFraction: Double?
        get() = occupiedFraction?.let { fraction ->
            if (state == DayAvailabilityState.FULLY_BOOKED) 1.0
            else fraction.coerceIn(0.0, MAXIMUM_PARTIALLY_BOOKED_FRACTION)
        }

    /**
     * Each free interval yields starts from its own start up to its end minus the duration; for
     * example, free 09:00–10:00 with 30 minutes gives 09:00–09:30. Intervals that
     * AllowedStartRange.createOrNull rejects are left out, and non-positive durations give an
     * empty list.
     */
    fun allowedStartRanges(durationMinutes: Int): List<AllowedStartRange> {
        if (durationMinutes <= 0) return emptyList()

        val duration = try {
            Duration.ofMinutes(durationMinutes.toLong())
        } catch (_: ArithmeticException) {
            return emptyList()
        }

        return freeIntervals.mapNotNull { freeInterval ->
            val latestStart = try {
                // Subtracting near the Instant range limits throws; only that interval is skipped
                // rather than failing the whole call.
                freeInterval.endExclusive.minus(duration)
            } catch (_: DateTimeException) {
                null
            } catch (_: ArithmeticException) {
                null
            }

            latestStart?.let { limit ->
                AllowedStartRange.createOrNull(
                    earliestStart = freeInterval.start,
                    latestStart = limit
                )
            }
        }
    }

    /**
     * Passes the original unclipped blockers, not busyIntervals, together with the trimmed working
     * intervals.
     */
    fun conflicts(candidate: InstantInterval): List<SchedulingConflict> =
        SchedulingConflictDetector.conflicts(
            candidate = candidate,
            workingIntervals = workingIntervals,
            blockers = blockers
        )

    companion object {
        const val MAXIMUM_PARTIALLY_BOOKED_FRACTION = 0.92

        fun calculate(
            date: ScheduleDate,
            workday: ResolvedWorkday,
            blockers: List<SchedulingBlocker>,
            now: Instant,
            zoneId: ZoneId
        ): DayAvailability {
            // Unconfigured and day-off workdays return early; Working falls through, so workday is
            // smart-cast and its ranges can be read below.
            when (workday) {
                ResolvedWorkday.Unconfigured ->
                    return nonWorking(date, DayAvailabilityState.UNCONFIGURED, blockers)

                is ResolvedWorkday.DayOff ->
                    return nonWorking(date, DayAvailabilityState.DAY_OFF, blockers)

                is ResolvedWorkday.Working -> Unit
            }

            // Ranges that cannot be placed on this date in this zone are dropped, and the union
            // merges overlaps so time is not counted twice.
            val unitedIntervals = workday.ranges
                .mapNotNull { range -> range.toInstantIntervalOrNull(date, zoneId) }
                .let(InstantIntervalOperations::union)

            // No usable range is treated as a day off, not as an unconfigured day.
            if (unitedIntervals.isEmpty()) {
                return nonWorking(date, DayAvailabilityState.DAY_OFF, blockers)
            }

            val isToday = ScheduleDate.fromInstantOrNull(now, zoneId) == date

            // On the current day, only the part of the working time after "now" counts.
            val workingIntervals = if (isToday) {
                // For example, 09:00–17:00 with now at 11:30 becomes 11:30–17:00, and an interval
                // that ends at or before now is dropped.
                unitedIntervals.mapNotNull { interval ->
                    val start = maxOf(interval.start, now)
                    if (start < interval.endExclusive) {
                        InstantInterval(start, interval.endExclusive)
                    } else {
                        null
                    }
                }
            } else {
                unitedIntervals
            }

            // FINISHED can only happen today, because other dates are never trimmed.
            if (isToday && workingIntervals.isEmpty()) {
                return nonWorking(date, DayAvailabilityState.FINISHED, blockers)
            }

            // Every blocker is intersected with every working interval and the pieces are merged,
            // so blocked time outside working hours, or blockers that overlap each other, do not
            // inflate busy time.
            val clippedBlockers = buildList {
                blockers.forEach { blocker ->
                    workingIntervals.forEach { workingInterval ->
                        InstantIntervalOperations.intersection(
                            blocker.interval,
                            workingInterval
                        )?.let(::add)
                    }
                }
            }.let(InstantIntervalOperations::union)

            val freeIntervals = InstantIntervalOperations.subtract(
                workingIntervals,
                clippedBlockers
            )
            val workingSeconds = workingIntervals.sumOf(
                InstantIntervalOperations::durationSeconds
            )
            val busySeconds = clippedBlockers.sumOf(
                InstantIntervalOperations::durationSeconds
            )
            // For example, 28 800 working seconds and 7 200 busy seconds give 0.25; zero working
            // seconds gives null.
            val occupiedFraction = workingSeconds
                .takeIf { it > 0.0 }
                ?.let { busySeconds / it }

            return DayAvailability(
                date = date,
                state = if (freeIntervals.isEmpty()) {
                    DayAvailabilityState.FULLY_BOOKED
                } else {
                    DayAvailabilityState.AVAILABLE
                },
                workingIntervals = workingIntervals,
                busyIntervals = clippedBlockers,
                freeIntervals = freeIntervals,
                occupiedFraction = occupiedFraction,
                blockers = blockers.toList()
            )
        }

        private fun nonWorking(
            date: ScheduleDate,
            state: DayAvailabilityState,
            blockers: List<SchedulingBlocker>
        ): DayAvailability =
            DayAvailability(
                date = date,
                state = state,
                workingIntervals = emptyList(),
                busyIntervals = emptyList(),
                freeIntervals = emptyList(),
                occupiedFraction = null,
                blockers = blockers.toList()
            )
    }
}
