/*
 * Immutable display state for one selected schedule date, combining its start ranges and entries
 * with flags about scheduling and editing.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

data class AppointmentPlannerSelectedDayUiModel(
    val date: ScheduleDate,
    val isPast: Boolean,
    val hasData: Boolean,
    val ranges: List<AppointmentPlannerStartRangeUiModel>,
    val emptyReason: AppointmentPlannerEmptyReason?,
    val showsScheduleCta: Boolean,
    val canEditDay: Boolean,
    val entries: List<AppointmentPlannerDayEntryUiModel>,
)
