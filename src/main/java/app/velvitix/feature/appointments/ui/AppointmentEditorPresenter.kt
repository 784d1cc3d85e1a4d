/*
 * Declares the actions an appointment editor screen sends and the state it observes through
 * appointmentEditorState. A session starts with one of the activate methods, either for an
 * existing appointment by id or for a new one by client id. Draft fields then change through the
 * update, select, add, remove and toggle calls, and pickers open and close as overlays. Client
 * change runs as request, then stage with a target client, then activate with the returned
 * handoff, or cancel with the request. Several members have default bodies, so an implementation
 * may leave client change and package acceptance unsupported.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.domain.AppointmentBillingOption
import kotlinx.coroutines.flow.StateFlow
import java.time.Instant
import java.util.UUID

interface AppointmentEditorPresenter {
    /**
     * Being a StateFlow, it hands each new collector the current state at once.
     */
    val appointmentEditorState: StateFlow<AppointmentEditorUiState>

    fun activateAppointmentEditor(
        appointmentId: UUID,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    )

    fun activateNewAppointmentEditor(
        clientId: UUID,
        selectedDay: Instant? = null,
        initialStartsAt: Instant? = null,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    )

    /**
     * The default body ignores the handoff and returns false.
     */
    fun activateAppointmentEditorClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
        allowsPackageBilling: Boolean = true,
        allowsSeriesCreation: Boolean = true,
    ): Boolean = false

    fun updateAppointmentEditorNote(value: String)
    fun updateAppointmentEditorServiceSearch(value: String)
    fun addAppointmentEditorCatalogService(serviceId: UUID)
    fun addAppointmentEditorTypedService()
    fun removeAppointmentEditorService(lineId: UUID)
    fun applyAppointmentEditorLastServicesSuggestion()
    fun hideAppointmentEditorLastServicesSuggestion()
    fun commitAppointmentEditorPendingServiceInput()
    fun selectAppointmentEditorDuration(value: Int)
    fun updateAppointmentEditorPrice(value: String)
    fun selectAppointmentEditorBillingOption(value: AppointmentBillingOption)
    fun selectAppointmentEditorPackage(packageId: UUID)
    fun setAppointmentEditorRepeating(enabled: Boolean)
    fun toggleAppointmentEditorRepeatWeekday(weekday: ScheduleWeekday)
    fun selectAppointmentEditorRepeatEndDate(value: ScheduleDate)
    fun createWholeAppointmentSeries()
    /**
     * The default returns null, so no request is produced unless an implementation overrides it.
     */
    fun requestAppointmentEditorClientChange(): AppointmentEditorClientChangeRequest? = null
    fun cancelAppointmentEditorClientChange(request: AppointmentEditorClientChangeRequest): Boolean = false
    fun openAppointmentEditorPackagePicker()
    fun openAppointmentEditorDurationPicker()
    fun openAppointmentEditorRepeatEndDatePicker()
    /**
     * The default body does nothing, so implementations need not handle this call.
     */
    fun acceptCreatedAppointmentPackage(
        clientId: UUID,
        createAppointmentId: UUID,
        packageId: UUID,
    ) = Unit
    fun dismissAppointmentEditorPicker()
    /**
     * Turns a pending request and the chosen client id into the handoff taken by
     * activateAppointmentEditorClientChange; the default returns null.
     */
    fun stageAppointmentEditorClientChange(
        request: AppointmentEditorClientChangeRequest,
        targetClientId: UUID,
    ): AppointmentEditorClientChangeHandoff? = null
    fun requestAppointmentEditorDismiss(): Boolean
    fun cancelAppointmentEditorDiscard()
    fun confirmAppointmentEditorDiscard(): Boolean
    fun saveAppointmentEditor()
    fun consumeAppointmentEditorSave(appointmentId: UUID): Boolean
    fun retryAppointmentEditor()
    fun dismissAppointmentEditorOverlapWarning()
    fun confirmAppointmentEditorOverlapWarning()
    fun chooseAppointmentEditorSeriesScopeSingle()
    fun chooseAppointmentEditorSeriesScopeFollowing()
    fun dismissAppointmentEditorSeriesScopeChoice()
    fun skipConflictingAppointmentSeriesDates()
}
