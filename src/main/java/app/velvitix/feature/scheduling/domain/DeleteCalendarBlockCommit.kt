package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Идентификатор блока времени и исход удаления. */
data class DeleteCalendarBlockCommit(
    val calendarBlockId: UUID,
    val outcome: DeleteCalendarBlockOutcome,
)
