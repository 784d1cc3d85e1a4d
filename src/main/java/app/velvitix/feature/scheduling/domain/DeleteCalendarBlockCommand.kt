package app.velvitix.feature.scheduling.domain

import java.time.Instant
import java.util.UUID

/** Команда удаления блока времени с ожидаемым временем последнего обновления. */
data class DeleteCalendarBlockCommand(
    val calendarBlockId: UUID,
    val expectedUpdatedAt: Instant,
)
