/*
 * Immutable request data: schedule id, date as text, and an optional expected override id.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class RemoveScheduleDayOverrideCommand(
    val scheduleId: UUID,
    val localDate: String,
    val expectedOverrideId: UUID?,
)
