/*
 * Reports which schedule version an add request touched and how it ended.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class AddWorkScheduleVersionCommit(
    val scheduleId: UUID,
    val versionId: UUID,
    val outcome: AddWorkScheduleVersionOutcome,
)
