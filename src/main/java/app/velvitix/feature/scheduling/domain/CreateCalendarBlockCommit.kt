package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Результат создания блока времени. */
data class CreateCalendarBlockCommit(
    val calendarBlockId: UUID,
    val outcome: CreateCalendarBlockOutcome,
)
