/*
 * Lets Compose previews render the appointment editor without a data source by answering every
 * AppointmentEditorPresenter member with a constant. The state starts at Inactive and stays there
 * because no function here writes to it, so service search, pricing, billing, duration, repeat and
 * series-scope commands all return without effect. Both activation paths, for a new appointment
 * and for an existing one, ignore their ids and flags, so no order of calls moves the editor out
 * of its inactive state.
 */
package app.velvitix.app

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import app.velvitix.feature.appointments.ui.AppointmentEditorPresenter
import app.velvitix.feature.appointments.ui.AppointmentEditorUiState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Compose-preview owner for appointment editor rendering. */
internal object PreviewAppointmentEditorPresenter : AppointmentEditorPresenter {
    /**
     * Created once with the object and never emitted to again, so every collector reads Inactive
     * as the current value.
     */
    override val appointmentEditorState: StateFlow<AppointmentEditorUiState> =
        MutableStateFlow(AppointmentEditorUiState.Inactive)

    override fun activateNewAppointmentEditor(
        clientId: UUID,
        selectedDay: Instant?,
        initialStartsAt: Instant?,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    override fun activateAppointmentEditor(
        appointmentId: UUID,
        allowsPackageBilling: Boolean,
        allowsSeriesCreation: Boolean,
    ): Unit = Unit

    /**
     * Reports false for any appointment id; no save is ever recorded here to consume.
     */
    override fun consumeAppointmentEditorSave(appointmentId: UUID): Boolean = false

    override fun retryAppointmentEditor(): Unit = Unit

    override fun updateAppointmentEditorServiceSearch(value: String): Unit = Unit

    override fun addAppointmentEditorTypedService(): Unit = Unit

    override fun applyAppointmentEditorLastServicesSuggestion(): Unit = Unit

    override fun hideAppointmentEditorLastServicesSuggestion(): Unit = Unit

    override fun addAppointmentEditorCatalogService(serviceId: UUID): Unit = Unit

    override fun removeAppointmentEditorService(lineId: UUID): Unit = Unit

    override fun commitAppointmentEditorPendingServiceInput(): Unit = Unit

    override fun updateAppointmentEditorPrice(value: String): Unit = Unit

    override fun openAppointmentEditorDurationPicker(): Unit = Unit

    override fun openAppointmentEditorPackagePicker(): Unit = Unit

    override fun selectAppointmentEditorBillingOption(value: AppointmentBillingOption): Unit = Unit

    override fun selectAppointmentEditorPackage(packageId: UUID): Unit = Unit

    /**
     * The value is discarded without any range check, so zero or negative minutes are accepted
     * silently.
     */
    override fun selectAppointmentEditorDuration(value: Int): Unit = Unit

    override fun dismissAppointmentEditorPicker(): Unit = Unit

    override fun updateAppointmentEditorNote(value: String): Unit = Unit

    override fun setAppointmentEditorRepeating(enabled: Boolean): Unit = Unit

    override fun toggleAppointmentEditorRepeatWeekday(weekday: ScheduleWeekday): Unit = Unit

    override fun openAppointmentEditorRepeatEndDatePicker(): Unit = Unit

    override fun selectAppointmentEditorRepeatEndDate(value: ScheduleDate): Unit = Unit

    /**
     * Answers true on every call and records nothing, so a second dismiss request gets the same
     * answer.
     */
    override fun requestAppointmentEditorDismiss(): Boolean = true

    /**
     * Like the dismiss request, returns true without clearing any pending discard, since none is
     * ever stored.
     */
    override fun confirmAppointmentEditorDiscard(): Boolean = true

    override fun cancelAppointmentEditorDiscard(): Unit = Unit

    override fun confirmAppointmentEditorOverlapWarning(): Unit = Unit

    override fun dismissAppointmentEditorOverlapWarning(): Unit = Unit

    override fun saveAppointmentEditor(): Unit = Unit

    override fun createWholeAppointmentSeries(): Unit = Unit

    override fun dismissAppointmentEditorSeriesScopeChoice(): Unit = Unit
    override fun chooseAppointmentEditorSeriesScopeSingle(): Unit = Unit
    override fun chooseAppointmentEditorSeriesScopeFollowing(): Unit = Unit

    override fun skipConflictingAppointmentSeriesDates(): Unit = Unit
}
