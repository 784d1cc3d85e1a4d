/*
 * Immutable result of a day-override removal, echoing the schedule and date with its outcome.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class RemoveScheduleDayOverrideCommit(
    val scheduleId: UUID,
    val localDate: String,
    val removedOverrideId: UUID?,
    val outcome: RemoveScheduleDayOverrideOutcome,
)
