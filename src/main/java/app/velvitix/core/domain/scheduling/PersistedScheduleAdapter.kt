package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkSchedule
import java.time.DateTimeException
import java.time.ZoneId

/**
 * Converts a repository snapshot into the fail-closed scheduling resolver.
 *
 * The adapter never silently skips malformed local rows: invalid persisted
 * ranges or duplicate effective dates make the whole graph untrusted instead of
 * quietly creating a more permissive schedule.
 */
object PersistedScheduleAdapter {

    /**
     * Resolves zone id.
     *
     * @param snapshot -- Persisted schedule snapshot, if any.
     * @param fallbackZoneId -- Local fallback zone used when snapshot zone data is unavailable.
     *
     * @return -- ZoneId instance produced by this operation.
     */
    fun zoneId(snapshot: WorkScheduleSnapshot?, fallbackZoneId: ZoneId): ZoneId {
        // A deleted schedule or an unparsable identifier falls back to fallbackZoneId instead of
        // failing.
        return snapshot
            ?.schedule
            ?.takeUnless { it.isDeleted }
            ?.timeZoneIdentifier
            ?.let { zoneIdOrNull(it) }
            ?: fallbackZoneId
    }

    /**
     * Resolves value from zone id or null.
     *
     * @param schedule -- Persisted work schedule.
     *
     * @return -- ZoneId, or null when the schedule is deleted or its zone is unavailable.
     */
    fun zoneIdOrNull(schedule: WorkSchedule): ZoneId? {
        val activeSchedule = schedule.takeUnless { it.isDeleted } ?: return null
        return activeSchedule.timeZoneIdentifier?.let { zoneIdOrNull(it) }
    }

    /**
     * Resolver.
     *
     * @param snapshot -- Persisted schedule snapshot, if any.
     *
     * @return -- WorkScheduleResolver instance produced by this operation.
     */
    fun resolver(snapshot: WorkScheduleSnapshot?): WorkScheduleResolver {
        return resolverOrNull(snapshot) ?: failClosedResolver()
    }

    /**
     * Resolves value from resolver or null.
     *
     * @param snapshot -- Persisted schedule snapshot, if any.
     *
     * @return -- WorkScheduleResolver, or null when the value is unavailable.
     */
    fun resolverOrNull(snapshot: WorkScheduleSnapshot?): WorkScheduleResolver? {
        // A missing snapshot gives a resolver with no revisions. Null is kept for an untrusted
        // graph, which resolver() also turns into an empty resolver.
        if (snapshot == null) return WorkScheduleResolver(emptyList())

        val schedule = snapshot.schedule.let { persistedSchedule ->
            persistedSchedule.takeUnless { it.isDeleted } ?: return null
        }
        // An unparsable zone rejects the whole graph here, even though zoneId() would fall back
        // for it.
        if (zoneIdOrNull(schedule.timeZoneIdentifier) == null) return null

        val revisions = mutableListOf<WorkScheduleRevision>()
        val revisionDates = mutableSetOf<String>()
        // forEach is inline, so every return null in these lambdas exits resolverOrNull itself and
        // discards all revisions built so far.
        snapshot.versions.forEach { (version, rawIntervals) ->
            if (version.isDeleted || version.workScheduleId != schedule.id) return null
            // Duplicate effective dates are detected on the raw string, before it is parsed.
            if (!revisionDates.add(version.effectiveFromLocalDate)) return null

            val effectiveFrom = ScheduleDate.fromCanonicalOrNull(version.effectiveFromLocalDate)
                ?: return null
            val intervalsByWeekday = mutableMapOf<ScheduleWeekday, MutableList<LocalTimeRange>>()
            // Deleted intervals are dropped before the ownership check, so a deleted row pointing
            // at another version never rejects the graph.
            val activeIntervals = rawIntervals.filterNot { it.isDeleted }

            activeIntervals.forEach { interval ->
                if (interval.scheduleVersionId != version.id) return null
                val range = LocalTimeRange.createOrNull(interval.startMinute, interval.endMinute) ?: return null
                intervalsByWeekday.getOrPut(interval.weekday) { mutableListOf() } += range
            }

            // Overlaps are checked per weekday. The same range on two different weekdays is
            // allowed.
            if (intervalsByWeekday.values.any { it.hasOverlaps() }) return null
            revisions += WorkScheduleRevision(
                id = version.id,
                effectiveFrom = effectiveFrom,
                weeklyRanges = intervalsByWeekday,
            )
        }

        val overrides = mutableListOf<ScheduleDayOverrideValue>()
        val overrideDates = mutableSetOf<String>()
        snapshot.dayOverrides.forEach { (override, rawIntervals) ->
            if (override.isDeleted || override.workScheduleId != schedule.id) return null
            if (!overrideDates.add(override.localDate)) return null

            val date = ScheduleDate.fromCanonicalOrNull(override.localDate) ?: return null
            val activeIntervals = rawIntervals.filterNot { it.isDeleted }
            activeIntervals.forEach { interval ->
                if (interval.dayOverrideId != override.id) return null
            }

            val rule = when (override.kind) {
                ScheduleDayOverrideKind.DAY_OFF -> {
                    // A day off that still has live intervals is contradictory, so the whole graph
                    // is rejected.
                    if (activeIntervals.isNotEmpty()) return null
                    ScheduleDayOverrideRule.DayOff
                }

                ScheduleDayOverrideKind.CUSTOM_HOURS -> {
                    val ranges = activeIntervals.map { interval ->
                        LocalTimeRange.createOrNull(interval.startMinute, interval.endMinute) ?: return null
                    }
                    if (ranges.hasOverlaps()) return null
                    ScheduleDayOverrideRule.CustomHours(ranges)
                }
            }

            overrides += ScheduleDayOverrideValue.createOrNull(
                id = override.id,
                date = date,
                rule = rule,
            ) ?: return null
        }

        return WorkScheduleResolver(
            revisions = revisions,
            overrides = overrides,
        )
    }

    /**
     * Resolves value from fail closed resolver.
     *
     * @return -- WorkScheduleResolver instance produced by this operation.
     */
    private fun failClosedResolver(): WorkScheduleResolver {
        return WorkScheduleResolver(emptyList())
    }

    /**
     * Checks whether overlaps.
     *
     * @return -- True when overlaps; false otherwise.
     */
    private fun List<LocalTimeRange>.hasOverlaps(): Boolean {
        // The strict < lets touching ranges such as 60–120 and 120–180 pass, while 60–120 and
        // 110–180 count as overlapping.
        return sorted().zipWithNext().any { (previous, next) -> next.startMinute < previous.endMinute }
    }

    /**
     * Resolves value from zone id or null.
     *
     * @param identifier -- Time zone identifier to parse.
     *
     * @return -- ZoneId, or null when the value is unavailable.
     */
    private fun zoneIdOrNull(identifier: String): ZoneId? {
        return try {
            ZoneId.of(identifier)
        } catch (_: DateTimeException) {
            null
        }
    }
}
