/*
 * Holds an editable, immutable draft of one weekday's schedule: an enabled flag plus its
 * intervals. Every change returns a copy, or this same instance when nothing changed. Add and
 * remove do nothing while the day is disabled, but interval updates still apply. Enabling an empty
 * day adds one default interval with a fresh id.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.domain.model.ScheduleWeekday
import java.util.UUID

data class WorkScheduleDayDraft(
    val weekday: ScheduleWeekday,
    val isEnabled: Boolean,
    val intervals: List<ScheduleIntervalDraft>,
) {
    /**
     * Adding needs the day enabled and the interval list's own limit check to pass.
     */
    val canAddInterval: Boolean
        get() = isEnabled && intervals.canAddScheduleInterval()

    fun withEnabled(
        enabled: Boolean,
        uuidGenerator: UuidGenerator,
    ): WorkScheduleDayDraft {
        // Returning early means no id is generated and callers comparing references see no change.
        if (enabled == isEnabled) return this
        // Disabling keeps the intervals, so enabling the day again restores them; only an empty
        // day gets the default.
        val updatedIntervals = if (enabled && intervals.isEmpty()) {
            // Default working interval 09:00–18:00, in minutes of the day
            listOf(
                ScheduleIntervalDraft(
                    id = uuidGenerator.generate(),
                    startMinute = DEFAULT_START_MINUTE,
                    endMinute = DEFAULT_END_MINUTE,
                ),
            )
        } else {
            intervals
        }
        return copy(isEnabled = enabled, intervals = updatedIntervals)
    }

    fun withAddedInterval(uuidGenerator: UuidGenerator): WorkScheduleDayDraft {
        if (!isEnabled) return this
        val updatedIntervals = intervals.withAddedScheduleInterval(uuidGenerator)
        // The reference check works because the helper returns the same list when it makes no
        // change, so the draft keeps its identity.
        return if (updatedIntervals === intervals) this else copy(intervals = updatedIntervals)
    }

    fun withRemovedInterval(intervalId: UUID): WorkScheduleDayDraft {
        if (!isEnabled) return this
        val updatedIntervals = intervals.withRemovedScheduleInterval(intervalId)
        return if (updatedIntervals === intervals) this else copy(intervals = updatedIntervals)
    }

    /**
     * This method has no isEnabled guard, so a disabled day's intervals can still be changed.
     */
    fun withUpdatedInterval(
        intervalId: UUID,
        startMinute: Int,
        endMinute: Int,
    ): WorkScheduleDayDraft {
        val updatedIntervals = intervals.withUpdatedScheduleInterval(intervalId, startMinute, endMinute)
        return if (updatedIntervals === intervals) this else copy(intervals = updatedIntervals)
    }
}
