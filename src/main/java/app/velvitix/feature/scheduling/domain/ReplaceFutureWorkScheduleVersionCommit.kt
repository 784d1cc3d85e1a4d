/*
 * Immutable result of a version replacement, naming both version ids and the outcome reached.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

data class ReplaceFutureWorkScheduleVersionCommit(
    val scheduleId: UUID,
    val sourceVersionId: UUID,
    val replacementVersionId: UUID,
    val outcome: ReplaceFutureWorkScheduleVersionOutcome,
)
