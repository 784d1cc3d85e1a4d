package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Интервал часов в команде переопределения дня. */
data class DayOverrideIntervalCommand(
    val id: UUID,
    val startMinute: Int,
    val endMinute: Int,
)
