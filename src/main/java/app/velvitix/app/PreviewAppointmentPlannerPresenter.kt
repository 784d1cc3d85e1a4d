/*
 * Gives Compose previews an AppointmentPlannerPresenter whose state is fixed at Inactive: the flow
 * is seeded once and no function writes to it. Activation for a new or an edited appointment, date
 * and start selection, stepping, ticking, duration changes and confirmation all return Unit and
 * keep nothing between calls.
 */
package app.velvitix.app

import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.ui.AppointmentPlannerPresenter
import app.velvitix.feature.appointments.ui.AppointmentPlannerSelection
import app.velvitix.feature.appointments.ui.AppointmentPlannerUiState
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewAppointmentPlannerPresenter : AppointmentPlannerPresenter {
    /**
     * Shared by every preview that uses this object; a collector receives Inactive on collection
     * and no further values afterwards.
     */
    override val appointmentPlannerState: StateFlow<AppointmentPlannerUiState> =
        MutableStateFlow(AppointmentPlannerUiState.Inactive)

    override fun activateNewAppointmentPlanner(
        clientId: UUID,
        selectedDay: Instant?,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    override fun activateEditAppointmentPlanner(
        appointmentId: UUID,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    /**
     * Returns false for any selection, so nothing the planner chose is ever handed back.
     */
    override fun consumeAppointmentPlannerSelection(
        selection: AppointmentPlannerSelection,
    ): Boolean = false

    override fun retryAppointmentPlanner(): Unit = Unit

    override fun reloadAppointmentPlanner(): Unit = Unit

    override fun selectAppointmentPlannerDate(value: ScheduleDate): Unit = Unit

    override fun selectAppointmentPlannerStart(startsAt: Instant): Unit = Unit

    override fun selectAppointmentPlannerStartTime(time: LocalTime): Unit = Unit

    override fun setAppointmentPlannerMonthExpanded(expanded: Boolean): Unit = Unit

    /**
     * Any direction, positive, negative or zero, is ignored.
     */
    override fun stepAppointmentPlanner(direction: Int): Unit = Unit

    override fun tickAppointmentPlanner(): Unit = Unit

    override fun changeAppointmentPlannerDuration(durationMinutes: Int): Unit = Unit

    override fun chooseAppointmentPlannerNearestTime(): Unit = Unit

    override fun confirmAppointmentPlanner(): Unit = Unit

    override fun closeAppointmentPlanner(): Unit = Unit
}
