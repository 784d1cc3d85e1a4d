/*
 * The two outcomes a day-override save can report: saved or already committed.
 */
package app.velvitix.feature.scheduling.domain

enum class SaveScheduleDayOverrideOutcome {
    SAVED,
    ALREADY_COMMITTED,
}
