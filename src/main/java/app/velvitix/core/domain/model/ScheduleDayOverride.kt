/*
 * Holds one per-date exception to a work schedule, keyed by a canonical yyyy-MM-dd string and a
 * kind, with soft-delete timestamps. Both the constructor and createOrNull check the date through
 * SchedulingPersistedValues. The constructor throws on a bad date, while createOrNull returns null
 * before it reaches the constructor, so the init check never fails on that path.
 */
package app.velvitix.core.domain.model

import java.time.Instant
import java.util.UUID

data class ScheduleDayOverride(
    val id: UUID,
    val workScheduleId: UUID,
    val localDate: String,
    val kind: ScheduleDayOverrideKind,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    /**
     * A row counts as deleted whenever deletedAt is set; updatedAt plays no part.
     */
    val isDeleted: Boolean
        get() = deletedAt != null

    companion object {
        fun createOrNull(
            id: UUID,
            workScheduleId: UUID,
            localDate: String,
            kind: ScheduleDayOverrideKind,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): ScheduleDayOverride? {
            if (!SchedulingPersistedValues.isCanonicalLocalDate(localDate)) return null

            return ScheduleDayOverride(
                id = id,
                workScheduleId = workScheduleId,
                localDate = localDate,
                kind = kind,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }
    }

    init {
        require(SchedulingPersistedValues.isCanonicalLocalDate(localDate)) {
            "localDate must use canonical yyyy-MM-dd"
        }
    }
}
