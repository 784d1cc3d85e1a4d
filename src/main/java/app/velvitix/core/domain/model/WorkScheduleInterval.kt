/*
 * Models one weekday interval of a schedule version as a start minute and an end minute, validated
 * by SchedulingPersistedValues.isValidMinuteRange. The constructor throws IllegalArgumentException
 * on a rejected range, while createOrNull returns null for the same input.
 */
package app.velvitix.core.domain.model

import java.time.Instant
import java.util.UUID

data class WorkScheduleInterval(
    val id: UUID,
    val scheduleVersionId: UUID,
    val weekday: ScheduleWeekday,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    /**
     * Soft deletion is derived from deletedAt alone, and a deleted interval still has to carry a
     * valid minute range.
     */
    val isDeleted: Boolean
        get() = deletedAt != null

    init {
        require(SchedulingPersistedValues.isValidMinuteRange(startMinute, endMinute)) {
            "minute range must stay within one civil day"
        }
    }

    companion object {
        fun createOrNull(
            id: UUID,
            scheduleVersionId: UUID,
            weekday: ScheduleWeekday,
            startMinute: Int,
            endMinute: Int,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): WorkScheduleInterval? {
            // The range is checked before construction, so an invalid range yields null rather
            // than the exception the init block would throw.
            if (!SchedulingPersistedValues.isValidMinuteRange(startMinute, endMinute)) {
                return null
            }
            return WorkScheduleInterval(
                id = id,
                scheduleVersionId = scheduleVersionId,
                weekday = weekday,
                startMinute = startMinute,
                endMinute = endMinute,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }
    }
}
