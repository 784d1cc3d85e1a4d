/*
 * Bundles a calendar block id, an expected update instant and the new block input.
 */
package app.velvitix.feature.scheduling.domain

import java.time.Instant
import java.util.UUID

data class UpdateCalendarBlockCommand(
    val calendarBlockId: UUID,
    val expectedUpdatedAt: Instant,
    val input: CalendarBlockInput
)
