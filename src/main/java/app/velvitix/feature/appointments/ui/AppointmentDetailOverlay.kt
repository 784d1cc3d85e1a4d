/*
 * Models the overlay shown over the appointment detail screen as one sealed value, so at most one
 * of these shows at a time: the package picker, the checkout, the failure notice or one of the
 * three confirmations.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Immutable
import java.util.UUID

/**
 * Overlay shown on top of the appointment detail screen.
 */
@Immutable
sealed interface AppointmentDetailOverlay {
    data object None : AppointmentDetailOverlay

    @Immutable
    data class PackagePlanPicker(
        val selectedPackageId: UUID?,
    ) : AppointmentDetailOverlay

    @Immutable
    data class CompletionCheckout(
        val draft: AppointmentCompletionDraft,
    ) : AppointmentDetailOverlay

    /**
     * Unless canRetry is set, the failure shows with no retry offer.
     */
    @Immutable
    data class MutationFailure(
        val failure: AppointmentDetailMutationFailure,
        val canRetry: Boolean = false,
    ) : AppointmentDetailOverlay

    data object CancellationConfirmation : AppointmentDetailOverlay

    data object ReopenConfirmation : AppointmentDetailOverlay

    data object SeriesEndConfirmation : AppointmentDetailOverlay
}
