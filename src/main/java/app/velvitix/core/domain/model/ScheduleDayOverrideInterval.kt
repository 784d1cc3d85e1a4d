/*
 * Holds one minute range inside a day override, linked by dayOverrideId, with the same soft-delete
 * timestamps as the override. The range is checked by isValidMinuteRange in both the factory and
 * init, so an invalid pair gives null from createOrNull or an IllegalArgumentException from the
 * constructor.
 */
package app.velvitix.core.domain.model

import java.time.Instant
import java.util.UUID

data class ScheduleDayOverrideInterval(
    val id: UUID,
    val dayOverrideId: UUID,
    val startMinute: Int,
    val endMinute: Int,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    val isDeleted: Boolean
        get() = deletedAt != null

    companion object {
        fun createOrNull(
            id: UUID,
            dayOverrideId: UUID,
            startMinute: Int,
            endMinute: Int,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): ScheduleDayOverrideInterval? {
            if (!SchedulingPersistedValues.isValidMinuteRange(startMinute = startMinute, endMinute = endMinute)) {
                return null
            }

            return ScheduleDayOverrideInterval(
                id = id,
                dayOverrideId = dayOverrideId,
                startMinute = startMinute,
                endMinute = endMinute,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }
    }

    /**
     * Example: 540 to 1020 passes, but 1020 to 540, 0 to 0 or 1430 to 1441 fail, because end must
     * exceed start and be at most 1440.
     */
    init {
        require(
            SchedulingPersistedValues.isValidMinuteRange(
                startMinute = startMinute,
                endMinute = endMinute,
            ),
        ) { "minute range must stay within one civil day" }
    }
}
