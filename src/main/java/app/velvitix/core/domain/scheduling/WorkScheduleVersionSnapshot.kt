package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion

/** Версия графика вместе с ее интервалами. */
data class WorkScheduleVersionSnapshot(
    val version: WorkScheduleVersion,
    val intervals: List<WorkScheduleInterval>,
)
