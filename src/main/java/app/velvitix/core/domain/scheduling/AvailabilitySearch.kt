/*
 * Builds per-day availability over a horizon capped at sixty days, then works out when a job of a
 * given length may start. projectedDays turns a start date, a work-schedule resolver and blockers
 * into DayAvailability values. daysWithTrailingContext adds days past the horizon, so a job that
 * starts late on the last day can run into them. allowedStartRanges merges free intervals into
 * continuous runs and keeps the starts in each target-day interval where the full duration fits.
 * nearestAllowedStart and fittingDays build on those ranges, and they search only the days list
 * they are given.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.DomainValueLimits
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

object AvailabilitySearch {
    /**
     * Every horizon passes through boundedDayCount, which clamps it to 0..60. A negative horizon
     * therefore yields no days, and 90 yields 60.
     */
    const val MAXIMUM_HORIZON_DAYS: Int = 60

    private const val MINUTES_PER_DAY: Int = 24 * 60

    fun days(
        startDate: ScheduleDate,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        zoneId: ZoneId,
        horizonDays: Int = MAXIMUM_HORIZON_DAYS,
    ): List<DayAvailability> =
        projectedDays(startDate, resolver, blockers, now, zoneId, boundedDayCount(horizonDays))

    fun daysWithTrailingContext(
        startDate: ScheduleDate,
        durationMinutes: Int,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        zoneId: ZoneId,
        horizonDays: Int = MAXIMUM_HORIZON_DAYS,
    ): List<DayAvailability> {
        if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return emptyList()
        val requestedDays = boundedDayCount(horizonDays)
        // A zero horizon returns nothing, so no trailing days are projected for it.
        if (requestedDays == 0) return emptyList()

        return projectedDays(
            startDate = startDate,
            resolver = resolver,
            blockers = blockers,
            now = now,
            zoneId = zoneId,
            dayCount = requestedDays + trailingContextDayCount(
                startDate = startDate,
                searchableDayCount = requestedDays,
                durationMinutes = durationMinutes,
                zoneId = zoneId,
            ),
        )
    }

    fun allowedStartRanges(
        date: ScheduleDate,
        durationMinutes: Int,
        days: List<DayAvailability>,
    ): List<AllowedStartRange> {
        if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return emptyList()

        // Later dates are kept here because their free time can extend a run that begins on the
        // target date.
        val orderedDays = days
            .filter { it.date >= date }
            .sortedBy { it.date }

        // Only free intervals of the target date give candidate starts. Merging them keeps one
        // range per span.
        val targetStarts = InstantIntervalOperations.union(
            orderedDays
                .filter { it.date == date }
                .flatMap(DayAvailability::freeIntervals),
        )
        if (targetStarts.isEmpty()) return emptyList()

        // Runs are merged over the target date and every later day, so a run may reach past the
        // target date's end.
        val continuousAvailability = InstantIntervalOperations.union(
            orderedDays.flatMap(DayAvailability::freeIntervals),
        )
        val requiredDuration = Duration.ofMinutes(durationMinutes.toLong())
        return targetStarts.mapNotNull { targetStart ->
            val availabilityRun = continuousAvailability
                .firstOrNull { run -> InstantIntervalOperations.contains(run, targetStart.start) }
                ?: return@mapNotNull null
            // Latest instant at which the full duration still fits inside the run.
            val shiftedEnd = try {
                // Subtracting can throw near the limits of Instant, and that target interval is
                // then dropped.
                availabilityRun.endExclusive.minus(requiredDuration)
            } catch (_: DateTimeException) {
                return@mapNotNull null
            } catch (_: ArithmeticException) {
                return@mapNotNull null
            }
            // Example: a run from 09:00 to 10:00 with 90 minutes gives 08:30, which is before
            // 09:00, so nothing fits.
            val latestStart = shiftedEnd
                .takeIf { it >= targetStart.start }
                ?: return@mapNotNull null

            // With a run from 09:00 to 12:00, a 60-minute target ends at 11:00, so latestStart is
            // 11:00. If the run goes on until 14:00, latestStart is 13:00, which is past the
            // interval. The range is then cut at 12:00 and excludes that end.
            if (latestStart < targetStart.endExclusive) {
                AllowedStartRange.createOrNull(
                    earliestStart = targetStart.start,
                    latestStart = latestStart,
                )
            } else {
                AllowedStartRange.createOrNull(
                    earliestStart = targetStart.start,
                    latestStart = targetStart.endExclusive,
                    includesLatestStart = false,
                )
            }
        }
    }

    fun nearestAllowedStart(
        startDate: ScheduleDate,
        durationMinutes: Int,
        days: List<DayAvailability>,
        horizonDays: Int = MAXIMUM_HORIZON_DAYS,
        lastCandidateDate: ScheduleDate? = null,
        notBefore: Instant? = null,
    ): Instant? {
        // The horizon caps the number of distinct dates present in days, not calendar days. Dates
        // past lastCandidateDate are skipped.
        val searchableDates = days
            .asSequence()
            .map(DayAvailability::date)
            .filter { it >= startDate }
            .filter { lastCandidateDate == null || it <= lastCandidateDate }
            .distinct()
            .sorted()
            .take(boundedDayCount(horizonDays))

        // The sequence is lazy, so ranges are built only until the first start is accepted.
        return searchableDates
            .asSequence()
            .flatMap { candidateDate ->
                allowedStartRanges(
                    date = candidateDate,
                    durationMinutes = durationMinutes,
                    days = days,
                )
            }
            .mapNotNull { range ->
                val candidate = notBefore?.let { maxOf(range.earliestStart, it) } ?: range.earliestStart
                // Example: for a range from 09:00 to 11:00, a notBefore of 10:15 gives 10:15. A
                // notBefore of 11:30 falls outside the range, so the search moves on to the next
                // range.
                candidate.takeIf(range::contains)
            }
            .firstOrNull()
    }

    fun fittingDays(
        startDate: ScheduleDate,
        durationMinutes: Int,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        zoneId: ZoneId,
        horizonDays: Int = MAXIMUM_HORIZON_DAYS,
    ): List<DayAvailability> {
        if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return emptyList()
        val requestedDays = boundedDayCount(horizonDays)
        // Trailing days stay in the list given to allowedStartRanges but are dropped from the
        // result by take.
        val projectedDays = daysWithTrailingContext(
            startDate = startDate,
            durationMinutes = durationMinutes,
            resolver = resolver,
            blockers = blockers,
            now = now,
            zoneId = zoneId,
            horizonDays = horizonDays,
        )

        return projectedDays
            .take(requestedDays)
            .filter { day ->
                allowedStartRanges(
                    date = day.date,
                    durationMinutes = durationMinutes,
                    days = projectedDays,
                ).isNotEmpty()
            }
    }

    private fun boundedDayCount(horizonDays: Int): Int =
        horizonDays.coerceIn(0, MAXIMUM_HORIZON_DAYS)

    private fun trailingContextDayCount(
        startDate: ScheduleDate,
        searchableDayCount: Int,
        durationMinutes: Int,
        zoneId: ZoneId,
    ): Int {
        // This is the duration rounded up to whole days. 90 minutes gives 1, 1440 gives 1 and 1441
        // gives 2.
        val baseOffset = (durationMinutes - 1) / MINUTES_PER_DAY + 1
        // The anchor is the start of the first day after the horizon. If that date or instant
        // can't be made, the rounded count is used.
        val searchAnchor = startDate.plusDaysOrNull(searchableDayCount)
            ?.startOfDayOrNull(zoneId)
            ?: return baseOffset

        val latestStartBoundary = try {
            // A job starting just before the anchor ends before this boundary, so every day up to
            // it must be projected.
            searchAnchor.plus(Duration.ofMinutes(durationMinutes.toLong()))
        } catch (_: DateTimeException) {
            return baseOffset
        } catch (_: ArithmeticException) {
            return baseOffset
        }

        var offset = baseOffset
        while (true) {
            val dayStart = startDate.plusDaysOrNull(searchableDayCount + offset)
                ?.startOfDayOrNull(zoneId)
                ?: return offset
            // Days are added until one starts at or after the boundary, which covers short days in
            // a time zone. Example: for 1440 minutes with a 23-hour day after the anchor, the next
            // day starts at anchor+23h, before the boundary, so the offset becomes 2.
            if (dayStart >= latestStartBoundary) return offset
            offset += 1
        }
    }

    /**
     * Dates that plusDaysOrNull can't produce are skipped, so the list can be shorter than
     * dayCount.
     */
    private fun projectedDays(
        startDate: ScheduleDate,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        zoneId: ZoneId,
        dayCount: Int,
    ): List<DayAvailability> = (0 until dayCount).mapNotNull { offset ->
        val date = startDate.plusDaysOrNull(offset) ?: return@mapNotNull null
        DayAvailability.calculate(
            date = date,
            workday = resolver.resolve(date),
            blockers = blockers,
            now = now,
            zoneId = zoneId,
        )
    }
}
