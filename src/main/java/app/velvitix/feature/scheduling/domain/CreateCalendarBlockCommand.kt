package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Команда создания блока времени. */
data class CreateCalendarBlockCommand(
    val calendarBlockId: UUID,
    val input: CalendarBlockInput,
)
