/*
 * Models each stage of the series extension flow as one sealed type, so a when over it must handle
 * the inactive, loading, failed and ready cases. Ready holds the computed series and the form
 * state, and its derived flags decide whether saving is possible.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

sealed interface AppointmentSeriesExtensionUiState {
    data object Inactive : AppointmentSeriesExtensionUiState

    data class Loading(
        val appointmentId: UUID
    ) : AppointmentSeriesExtensionUiState

    data class LoadFailed(
        val appointmentId: UUID,
        val failure: AppointmentSeriesExtensionLoadFailure
    ) : AppointmentSeriesExtensionUiState

    data class Ready(
        val appointmentId: UUID,
        val weekdays: List<ScheduleWeekday>,
        val anchorStartsAt: Instant,
        val durationMinutes: Int,
        val firstAvailableDate: ScheduleDate?,
        val latestEndDate: ScheduleDate?,
        val endDate: ScheduleDate?,
        val startDates: List<Instant>,
        val packageCoveredCount: Int?,
        val zoneId: ZoneId,
        val isSaving: Boolean = false,
        val overlay: AppointmentSeriesExtensionOverlay = AppointmentSeriesExtensionOverlay.None,
        val validation: AppointmentSeriesExtensionValidation? = null,
        val savedAppointmentId: UUID? = null
    ) : AppointmentSeriesExtensionUiState {
        /**
         * Both bounds must be present, and a null value for either leaves the horizon unknown.
         */
        val hasHorizon: Boolean
            get() = firstAvailableDate != null && latestEndDate != null

        /**
         * Example: with both bounds set and three start dates, this is true until isSaving becomes
         * true. An empty startDates list blocks saving even when a horizon exists.
         */
        val canSave: Boolean
            get() = hasHorizon && startDates.isNotEmpty() && !isSaving

        /**
         * Takes the last element, so it is null for an empty list and is the latest start only
         * when startDates is in ascending order.
         */
        val lastStartsAt: Instant?
            get() = startDates.lastOrNull()
    }
}
