/*
 * The two possible results of a version replacement: replaced, or already committed.
 */
package app.velvitix.feature.scheduling.domain

enum class ReplaceFutureWorkScheduleVersionOutcome {
    REPLACED,
    ALREADY_COMMITTED,
}
