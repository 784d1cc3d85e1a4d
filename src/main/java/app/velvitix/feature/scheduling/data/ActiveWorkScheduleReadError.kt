/*
 * Reasons carried by an invalid active work schedule read.
 */
package app.velvitix.feature.scheduling.data

internal enum class ActiveWorkScheduleReadError {
    MULTIPLE_ACTIVE_SCHEDULES,
    DUPLICATE_EFFECTIVE_DATE,
    MULTIPLE_ACTIVE_OVERRIDES,
    INVALID_PERSISTED_MODEL,
}
