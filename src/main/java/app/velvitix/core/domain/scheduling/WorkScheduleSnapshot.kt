package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.WorkSchedule

/** Снимок графика вместе с его версиями и переопределениями дней. */
data class WorkScheduleSnapshot(
    val schedule: WorkSchedule,
    val versions: List<WorkScheduleVersionSnapshot>,
    val dayOverrides: List<ScheduleDayOverrideSnapshot>,
)
