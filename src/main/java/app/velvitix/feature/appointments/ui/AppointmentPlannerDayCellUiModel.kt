/*
 * Describes one calendar day cell: its date, an availability state that may be null, today and
 * past flags, a fits flag, and optional fill and occupied fractions.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.DayAvailabilityState
import app.velvitix.core.domain.scheduling.ScheduleDate

data class AppointmentPlannerDayCellUiModel(
    val date: ScheduleDate,
    val state: DayAvailabilityState?,
    val isToday: Boolean,
    val isPast: Boolean,
    val fits: Boolean,
    val showsTile: Boolean,
    val fillFraction: Double?,
    val occupiedFraction: Double?
)
