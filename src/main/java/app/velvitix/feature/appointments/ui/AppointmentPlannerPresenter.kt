/*
 * The operations a screen calls to drive the appointment planner. It is activated for a new
 * appointment for a client or for editing an existing appointment. It then takes date, start,
 * duration and month-view changes, steps, reloads or retries, and finally confirms or consumes a
 * selection. Observers read the current state from a single nullable StateFlow.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface AppointmentPlannerPresenter {
    val appointmentPlannerState: StateFlow<AppointmentPlannerUiState?>

    /**
     * Only clientId is required; by default no day is preselected and both package billing and
     * series creation are allowed.
     */
    fun activateNewAppointmentPlanner(
        clientId: UUID,
        selectedDay: Instant? = null,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    )

    fun activateEditAppointmentPlanner(
        appointmentId: UUID,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    )

    fun closeAppointmentPlanner()
    fun tickAppointmentPlanner()
    fun reloadAppointmentPlanner()
    fun retryAppointmentPlanner()
    fun selectAppointmentPlannerDate(value: ScheduleDate)
    fun selectAppointmentPlannerStart(startsAt: Instant)
    fun selectAppointmentPlannerStartTime(time: LocalTime)
    fun changeAppointmentPlannerDuration(durationMinutes: Int)
    fun chooseAppointmentPlannerNearestTime()
    fun setAppointmentPlannerMonthExpanded(expanded: Boolean)
    fun stepAppointmentPlanner(direction: Int)
    fun confirmAppointmentPlanner()
    fun consumeAppointmentPlannerSelection(selection: AppointmentPlannerSelection): Boolean
}
