/*
 * Names the two results an add-version request can report.
 */
package app.velvitix.feature.scheduling.domain

enum class AddWorkScheduleVersionOutcome {
    ADDED,
    ALREADY_COMMITTED,
}
