/*
 * Models the single dialog or picker shown over the appointment editor, with None for no overlay;
 * the warning and choice cases carry the data those dialogs show.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentSeriesEditPlan
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.ZoneId

sealed interface AppointmentEditorOverlay {
    data object None : AppointmentEditorOverlay

    data object PackagePicker : AppointmentEditorOverlay

    data object DurationPicker : AppointmentEditorOverlay

    data object RepeatEndDatePicker : AppointmentEditorOverlay

    data object DiscardConfirmation : AppointmentEditorOverlay

    /**
     * seriesPlan defaults to SingleAppointment, so callers warning about one appointment can leave
     * it out.
     */
    data class OverlapWarning(
        val warnings: AppointmentSchedulingUiWarnings,
        val confirmation: SchedulingWarningConfirmation,
        val displayZoneId: ZoneId,
        val seriesPlan: AppointmentSeriesEditPlan = AppointmentSeriesEditPlan.SingleAppointment,
    ) : AppointmentEditorOverlay

    data class SeriesScopeChoice(
        val followingCount: Int,
    ) : AppointmentEditorOverlay

    /**
     * skipConflictingConfirmation is nullable, unlike createAllConfirmation, so this warning may
     * come without a skip option.
     */
    data class SeriesOverlapWarning(
        val days: List<AppointmentSeriesUiConflictDay>,
        val totalCount: Int,
        val conflictFreeCount: Int,
        val createAllConfirmation: SchedulingWarningConfirmation,
        val skipConflictingConfirmation: SchedulingWarningConfirmation?,
        val displayZoneId: ZoneId,
    ) : AppointmentEditorOverlay {
        /**
         * Computed on each read rather than stored: totalCount 10 with conflictFreeCount 7 gives
         * 3.
         */
        val skippedCount: Int
            get() = totalCount - conflictFreeCount
    }
}
