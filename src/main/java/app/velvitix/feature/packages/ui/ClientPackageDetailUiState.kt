/*
 * Models the package detail screen as one of four states: inactive, loading or failed for a
 * package id, or ready with loaded content. The ready state also holds the running operation, any
 * open overlay, cancellation and prior-used-units failures and a completed package id, and from
 * these it works out whether the user may start a new action.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import java.util.UUID

sealed interface ClientPackageDetailUiState
{
    data object Inactive : ClientPackageDetailUiState

    data class Loading(
        val packageId: UUID,
    ) : ClientPackageDetailUiState

    data class LoadFailed(
        val packageId: UUID,
        val failure: ClientPackageDetailLoadFailure,
    ) : ClientPackageDetailUiState

    data class Ready(
        val content: ClientPackageDetailProjection,
        val isReadFresh: Boolean,
        val operation: ClientPackageDetailOperation = ClientPackageDetailOperation.IDLE,
        val overlay: ClientPackageDetailOverlay = ClientPackageDetailOverlay.None,
        val cancellationFailure: ClientPackageCancellationFailure? = null,
        val priorUsedUnitsFailure: ClientPackagePriorUsedUnitsFailure? = null,
        val completedPackageId: UUID? = null,
    ) : ClientPackageDetailUiState
    {
        val packageId: UUID
            get() = content.clientPackage.id

        // Actions are allowed only when the read is fresh, no operation is running, no overlay is
        // shown and no package has been marked completed.
        val actionsEnabled: Boolean
            get() = isReadFresh &&
                operation == ClientPackageDetailOperation.IDLE &&
                overlay == ClientPackageDetailOverlay.None &&
                completedPackageId == null
    }
}
