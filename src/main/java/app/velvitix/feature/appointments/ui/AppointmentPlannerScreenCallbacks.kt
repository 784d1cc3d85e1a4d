/*
 * Groups the appointment planner screen's user actions into one value, so the screen reports
 * events as plain calls and its owner decides how each one changes state.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.LocalTime

/**
 * As a data class, two instances are equal only when every lambda property compares equal.
 */
data class AppointmentPlannerScreenCallbacks(
    val onClose: () -> Unit,
    val onRetryLoad: () -> Unit,
    val onTick: () -> Unit,
    val onChooseNearestTime: () -> Unit,
    val onSelectDate: (ScheduleDate) -> Unit,
    val onStep: (Int) -> Unit,
    val onSetMonthExpanded: (Boolean) -> Unit,
    val onChangeDuration: (Int) -> Unit,
    val onSelectStart: (Instant) -> Unit,
    val onSelectStartTime: (LocalTime) -> Unit,
    val onConfirm: () -> Unit,
    val onEditDay: (ScheduleDate) -> Unit,
    val onOpenWorkSchedule: () -> Unit,
)
