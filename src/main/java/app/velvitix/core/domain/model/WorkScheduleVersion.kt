/*
 * Models one dated version of a work schedule whose effective-from date must be a canonical
 * yyyy-MM-dd string, as checked by SchedulingPersistedValues.isCanonicalLocalDate. The constructor
 * throws IllegalArgumentException for a non-canonical date. The companion factory runs the same
 * check first and returns null instead, so callers that load stored or external text can avoid the
 * exception.
 */
package app.velvitix.core.domain.model

import java.time.Instant
import java.util.UUID

/**
 * Immutable schedule rule set.
 */
data class WorkScheduleVersion(
    val id: UUID,
    val workScheduleId: UUID,
    val effectiveFromLocalDate: String,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val deletedAt: Instant? = null,
) {
    init {
        require(SchedulingPersistedValues.isCanonicalLocalDate(effectiveFromLocalDate)) {
            "effectiveFromLocalDate must use canonical yyyy-MM-dd"
        }
    }

    /**
     * A version counts as deleted as soon as deletedAt holds any instant.
     */
    val isDeleted: Boolean
        get() = deletedAt != null

    companion object {
        fun createOrNull(
            id: UUID,
            workScheduleId: UUID,
            effectiveFromLocalDate: String,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): WorkScheduleVersion? =
            if (SchedulingPersistedValues.isCanonicalLocalDate(effectiveFromLocalDate)) {
                WorkScheduleVersion(
                    id = id,
                    workScheduleId = workScheduleId,
                    effectiveFromLocalDate = effectiveFromLocalDate,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    deletedAt = deletedAt,
                )
            } else {
                null
            }
    }
}
