/*
 * Holds one weekly schedule revision: an id, the date it takes effect, and time ranges per
 * weekday, with each day's list passed through LocalTimeRange.union at construction.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleWeekday
import java.util.UUID

/** Неизменяемая версия еженедельного рабочего расписания. */
class WorkScheduleRevision(
    val id: UUID,
    val effectiveFrom: ScheduleDate,
    weeklyRanges: Map<ScheduleWeekday, List<LocalTimeRange>>,
) {
    /** Диапазоны каждого дня объединены через [LocalTimeRange.union]. */
    val weeklyRanges: Map<ScheduleWeekday, List<LocalTimeRange>> = weeklyRanges.mapValues { (_, ranges) ->
        LocalTimeRange.union(ranges)
    }.toMap()

    /**
     * Compares the already-unioned ranges, so revisions whose raw inputs union to the same lists
     * are equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is WorkScheduleRevision &&
            id == other.id &&
            effectiveFrom == other.effectiveFrom &&
            weeklyRanges == other.weeklyRanges

    /**
     * Mixes the same three fields as equals, using the multiplier 31, so equal revisions hash
     * alike.
     */
    override fun hashCode(): Int =
        31 * (31 * id.hashCode() + effectiveFrom.hashCode()) + weeklyRanges.hashCode()

    override fun toString(): String =
        "WorkScheduleRevision(id=$id, effectiveFrom=$effectiveFrom, weeklyRanges=$weeklyRanges)"
}
