/*
 * Stands in for the appointment detail presenter in Compose previews by answering every
 * AppointmentDetailPresenter member with a fixed result. The state flow is created holding
 * Inactive and no function here writes to it, so a collecting screen only ever renders the
 * inactive detail state. Load retries, cancellation, package plans, completion checkout and series
 * commands all return Unit without touching state, so they may be called in any order or number.
 */
package app.velvitix.app

import app.velvitix.feature.appointments.ui.AppointmentCancellationOption
import app.velvitix.feature.appointments.ui.AppointmentCompletionOption
import app.velvitix.feature.appointments.ui.AppointmentDetailPresenter
import app.velvitix.feature.appointments.ui.AppointmentDetailUiState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Compose preview owner for appointment detail. */
internal object PreviewAppointmentDetailPresenter : AppointmentDetailPresenter {
    /**
     * Exposed as a read-only StateFlow; the MutableStateFlow only seeds the Inactive value, and as
     * an object property this one instance is shared by every preview using this presenter.
     */
    override val appointmentDetailState: StateFlow<AppointmentDetailUiState> =
        MutableStateFlow(AppointmentDetailUiState.Inactive)

    override fun activateAppointmentDetail(
        appointmentId: UUID,
    ): Unit = Unit

    override fun deactivateAppointmentDetail(appointmentId: UUID): Unit = Unit

    /**
     * Returns false for any id, since nothing is ever recorded that could make it true.
     */
    override fun consumeAppointmentDetailNavigation(appointmentId: UUID): Boolean = false

    /**
     * Returns true for any id and changes no state, so repeated requests get the same answer.
     */
    override fun requestAppointmentDetailDismiss(appointmentId: UUID): Boolean = true

    override fun retryAppointmentDetailLoad(): Unit = Unit

    override fun retryAppointmentDetailRefresh(): Unit = Unit

    override fun retryAppointmentDetailMutation(): Unit = Unit
    override fun requestAppointmentDetailEdit() = Unit
    override fun requestAppointmentDetailRepeat() = Unit
    override fun openAppointmentCancellationConfirmation() = Unit
    override fun confirmAppointmentCancellation(
        option: AppointmentCancellationOption,
        packageId: UUID?,
    ) = Unit
    override fun openAppointmentPackagePlanPicker() = Unit
    override fun selectAppointmentPackagePlan(packageId: UUID) = Unit
    override fun saveAppointmentPackagePlan() = Unit
    override fun removeAppointmentPackagePlan() = Unit
    override fun openAppointmentEndSeriesConfirmation() = Unit
    override fun dismissAppointmentDetailOverlay() = Unit
    override fun openAppointmentCompletionCheckout() = Unit
    override fun selectAppointmentCompletionOption(option: AppointmentCompletionOption) = Unit
    override fun updateAppointmentCompletionPrice(value: String) = Unit
    override fun selectAppointmentCompletionPackage(packageId: UUID) = Unit
    override fun submitAppointmentCompletion() = Unit
    override fun confirmAppointmentEndSeries() = Unit
    override fun confirmAppointmentReopen() = Unit
    override fun requestAppointmentExtendSeries() = Unit
    override fun confirmRequestedAppointment() = Unit
}
