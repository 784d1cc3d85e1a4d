/*
 * Result record pairing the schedule and override UUIDs with the save outcome.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class SaveScheduleDayOverrideCommit(
    val scheduleId: UUID,
    val overrideId: UUID,
    val outcome: SaveScheduleDayOverrideOutcome,
)
