/*
 * Defines the commands the appointment detail screen sends to its presenter, which exposes the
 * resulting screen through one state stream. Activation and deactivation take the appointment id.
 * Most other commands take no id and return nothing, so callers see their effect only through the
 * state.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface AppointmentDetailPresenter {
    val appointmentDetailState: StateFlow<AppointmentDetailUiState>

    fun activateAppointmentDetail(appointmentId: UUID)
    fun retryAppointmentDetailLoad()
    fun deactivateAppointmentDetail(appointmentId: UUID)
    fun retryAppointmentDetailRefresh()
    fun requestAppointmentDetailEdit()
    fun requestAppointmentDetailRepeat()
    fun requestAppointmentExtendSeries()
    fun confirmRequestedAppointment()
    fun selectAppointmentCompletionOption(option: AppointmentCompletionOption)
    fun selectAppointmentCompletionPackage(packageId: UUID)
    fun updateAppointmentCompletionPrice(value: String)
    fun submitAppointmentCompletion()
    fun confirmAppointmentReopen()
    fun confirmAppointmentEndSeries()
    /**
     * This call and the next are the only ones that return a result, a Boolean, and both take the
     * appointment id.
     */
    fun requestAppointmentDetailDismiss(appointmentId: UUID): Boolean
    fun consumeAppointmentDetailNavigation(appointmentId: UUID): Boolean
    fun openAppointmentPackagePlanPicker()
    fun selectAppointmentPackagePlan(packageId: UUID)
    fun removeAppointmentPackagePlan()
    fun saveAppointmentPackagePlan()
    fun openAppointmentCancellationConfirmation()
    /**
     * packageId defaults to null, so callers can leave it out.
     */
    fun confirmAppointmentCancellation(
        option: AppointmentCancellationOption,
        packageId: UUID? = null,
    )
    fun openAppointmentCompletionCheckout()
    fun openAppointmentEndSeriesConfirmation()
    fun retryAppointmentDetailMutation()
    fun dismissAppointmentDetailOverlay()
}
