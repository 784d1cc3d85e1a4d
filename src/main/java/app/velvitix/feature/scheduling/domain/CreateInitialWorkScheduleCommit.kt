package app.velvitix.feature.scheduling.domain

import java.util.UUID

/** Идентичность созданного либо сохранённого существующего расписания и его исход. */
data class CreateInitialWorkScheduleCommit(
    val scheduleId: UUID,
    val outcome: CreateInitialWorkScheduleOutcome,
)
