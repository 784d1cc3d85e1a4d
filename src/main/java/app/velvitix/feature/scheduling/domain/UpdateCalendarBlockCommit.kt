/*
 * Pairs a calendar block id with the outcome reported for its update.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class UpdateCalendarBlockCommit(
    val calendarBlockId: UUID,
    val outcome: UpdateCalendarBlockOutcome
)
