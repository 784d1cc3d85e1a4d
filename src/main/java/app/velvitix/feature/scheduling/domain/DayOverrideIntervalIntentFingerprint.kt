package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Интервал в отпечатке намерения переопределения дня. */
data class DayOverrideIntervalIntentFingerprint(
    val id: UUID,
    val startMinute: Int,
    val endMinute: Int,
)
