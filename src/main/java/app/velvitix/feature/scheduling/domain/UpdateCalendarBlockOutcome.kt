/*
 * Names the two outcomes that an update commit can report.
 */
package app.velvitix.feature.scheduling.domain

enum class UpdateCalendarBlockOutcome {
    UPDATED,
    ALREADY_COMMITTED
}
