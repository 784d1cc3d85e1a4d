package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.appointments.ui.AppointmentDetailReadFailure
import app.velvitix.feature.appointments.ui.AppointmentDetailReadRetryResult
import app.velvitix.feature.appointments.ui.AppointmentDetailReadUiState
import java.util.UUID

/**
 * Only Inactive has no attempt. Every other source case carries the attempt it belongs to.
 */
internal val AppointmentDetailSource.attemptOrNull: AppointmentDetailReadAttempt?
    get() = when (this) {
        AppointmentDetailSource.Inactive -> null
        is AppointmentDetailSource.Loading -> attempt
        is AppointmentDetailSource.Result -> attempt
        is AppointmentDetailSource.DatabaseReadFailed -> attempt
    }

/**
 * Only final updates give a retry result. Inactive, Loading and Refreshing yield null. Both
 * failure kinds collapse to Failed, so the failure reason is dropped.
 */
internal fun AppointmentDetailStateUpdate.toRetryResultOrNull(): AppointmentDetailReadRetryResult? = when (this) {
    AppointmentDetailStateUpdate.Inactive,
    is AppointmentDetailStateUpdate.Loading,
    is AppointmentDetailStateUpdate.Refreshing,
    -> null

    is AppointmentDetailStateUpdate.Ready ->
        AppointmentDetailReadRetryResult.Ready(content)

    is AppointmentDetailStateUpdate.ContentFailed,
    is AppointmentDetailStateUpdate.Failed,
    -> AppointmentDetailReadRetryResult.Failed

    is AppointmentDetailStateUpdate.NotFound ->
        AppointmentDetailReadRetryResult.NotFound
}

/**
 * Previously shown content survives only for the same appointment id. For example, with content
 * shown for A, Loading(A) becomes Refreshing(content) but Loading(B) becomes plain Loading(B).
 */
internal fun reduceAppointmentDetailState(
    previousState: AppointmentDetailReadUiState,
    update: AppointmentDetailStateUpdate,
): AppointmentDetailReadUiState = when (update) {
    AppointmentDetailStateUpdate.Inactive -> AppointmentDetailReadUiState.Inactive
    is AppointmentDetailStateUpdate.Loading ->
        previousState.contentFor(update.appointmentId)?.let { content ->
            AppointmentDetailReadUiState.Refreshing(content)
        } ?: AppointmentDetailReadUiState.Loading(update.appointmentId)

    is AppointmentDetailStateUpdate.Ready ->
        AppointmentDetailReadUiState.Ready(update.content)

    is AppointmentDetailStateUpdate.Refreshing ->
        AppointmentDetailReadUiState.Refreshing(update.content)

    is AppointmentDetailStateUpdate.ContentFailed ->
        AppointmentDetailReadUiState.Failed(
            appointmentId = update.content.appointment.id,
            failure = update.failure,
            previousContent = update.content,
        )

    is AppointmentDetailStateUpdate.Failed ->
        AppointmentDetailReadUiState.Failed(
            appointmentId = update.appointmentId,
            failure = update.failure,
            previousContent = previousState.contentFor(update.appointmentId),
        )

    is AppointmentDetailStateUpdate.NotFound ->
        AppointmentDetailReadUiState.NotFound(update.appointmentId)
}

/**
 * Returns null when the shown content is for another appointment, so content never carries across
 * appointments.
 */
private fun AppointmentDetailReadUiState.contentFor(
    appointmentId: UUID,
): AppointmentDetailProjection? =
    contentOrNull?.takeIf { it.appointment.id == appointmentId }

/**
 * Any details inside InvalidStoredData are dropped; only the failure kind reaches the UI.
 */
internal fun ClientLedgerIndexFailure.toAppointmentDetailFailure(): AppointmentDetailReadFailure =
    when (this) {
        is ClientLedgerIndexFailure.InvalidStoredData ->
            AppointmentDetailReadFailure.LEDGER_INVALID_STORED_DATA

        ClientLedgerIndexFailure.DatabaseRead ->
            AppointmentDetailReadFailure.LEDGER_DATABASE_READ
    }
