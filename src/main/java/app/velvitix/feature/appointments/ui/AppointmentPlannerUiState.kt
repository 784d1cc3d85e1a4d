/*
 * Describes what the appointment planner screen shows, as one of four states: Inactive, Loading,
 * LoadFailed and Ready. Loading and LoadFailed carry only the request. Ready holds everything the
 * screen draws: the zone, today and the current instant, the visible month and its grid, the
 * selected day, search results and messages. It also holds the selection that was accepted, which
 * decides whether input stays open.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

sealed interface AppointmentPlannerUiState {
    data object Inactive : AppointmentPlannerUiState

    data class Loading(
        val request: AppointmentPlannerRequest,
    ) : AppointmentPlannerUiState

    data class LoadFailed(
        val request: AppointmentPlannerRequest,
    ) : AppointmentPlannerUiState

    data class Ready(
        val request: AppointmentPlannerRequest,
        val zoneId: ZoneId,
        val todayDate: ScheduleDate,
        val now: Instant,
        val durationMinutes: Int,
        val visibleMonth: YearMonth,
        val isMonthExpanded: Boolean,
        val selectedDate: ScheduleDate,
        val monthGrid: AppointmentPlannerMonthUiModel,
        val canStepBack: Boolean,
        val canStepForward: Boolean,
        val isLoaded: Boolean,
        val loadFailed: Boolean,
        val isScheduleConfigured: Boolean,
        val selectedDay: AppointmentPlannerSelectedDayUiModel,
        val result: AppointmentPlannerResultUiModel?,
        val nearestMessage: AppointmentPlannerNearestTimeMessage?,
        val isSearchingNearestTime: Boolean,
        val selectionFailure: AppointmentPlannerSelectionFailure? = null,
        val acceptedSelection: AppointmentPlannerSelection? = null,
    ) : AppointmentPlannerUiState {
        /**
         * Input is turned off once a selection has been accepted, and is turned back on only by a
         * Ready state whose acceptedSelection is null.
         */
        val inputEnabled: Boolean get() = acceptedSelection == null
    }
}
