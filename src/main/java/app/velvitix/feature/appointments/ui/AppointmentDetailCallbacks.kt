/*
 * Gathers the user actions of the appointment detail screen into one immutable value of function
 * references, so a caller passes a single object instead of many separate lambdas. As a data
 * class, two bundles are equal only when every held function compares equal.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.clients.domain.ClientPhoneTarget
import java.util.UUID

/**
 * Most callbacks take no argument; the rest carry the choice made on screen, such as a package
 * UUID, the typed price String or the phone target to call.
 */
internal data class AppointmentDetailCallbacks(
    val onClose: () -> Unit,
    val onRetryLoad: () -> Unit,
    val onRetryCommittedRefresh: () -> Unit,
    val onRequestEdit: () -> Unit,
    val onRepeatAppointment: () -> Unit,
    val onCallClient: (ClientPhoneTarget) -> Unit,
    val onAddPayment: () -> Unit,
    val onConfirmRequested: () -> Unit,
    val onOpenCompletionCheckout: () -> Unit,
    val onOpenCancellationConfirmation: () -> Unit,
    val onOpenPackagePlanPicker: () -> Unit,
    val onRemovePackagePlan: () -> Unit,
    val onCompletionOptionSelected: (AppointmentCompletionOption) -> Unit,
    val onCompletionPriceChanged: (String) -> Unit,
    val onCompletionPackageSelected: (UUID) -> Unit,
    val onSubmitCompletion: () -> Unit,
    val onCancellationConfirmed: (AppointmentCancellationOption) -> Unit,
    val onReopenConfirmed: () -> Unit,
    val onPackagePlanSelected: (UUID) -> Unit,
    val onSavePackagePlan: () -> Unit,
    val onOpenEndSeriesConfirmation: () -> Unit,
    val onEndSeriesConfirmed: () -> Unit,
    val onExtendSeries: () -> Unit,
    val onDismissOverlay: () -> Unit,
    val onRetryMutation: () -> Unit,
)
