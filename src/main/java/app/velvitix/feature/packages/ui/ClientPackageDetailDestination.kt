/*
 * Binds the client package detail screen to its presenter for one package id. It activates the
 * presenter whenever the id changes and collects presenter state with lifecycle awareness, showing
 * Loading for this id in place of any state that belongs elsewhere. Screen callbacks go straight
 * to presenter methods; close, back and completed cancellation call onFinished only when the
 * presenter call returns true.
 */
package app.velvitix.feature.packages.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLocale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

@Composable
fun ClientPackageDetailDestination(
    presenter: ClientPackageDetailPresenter,
    packageId: UUID,
    onFinished: () -> Unit,
) {
    LaunchedEffect(packageId) {
        presenter.activateClientPackageDetail(packageId)
    }

    // Stale state from a previously shown package never renders: for example, Ready for package A
    // while packageId is B becomes Loading(B).
    val currentState = presenter.clientPackageDetailState.collectAsStateWithLifecycle().value.forPackageOrLoading(packageId)
    val completedPackageId = (currentState as? ClientPackageDetailUiState.Ready)?.completedPackageId

    // Keyed on completedPackageId, so the effect re-runs when a Ready state reports completion.
    // onFinished runs only when the completion matches this id and the presenter's consume call
    // returns true.
    LaunchedEffect(packageId, completedPackageId) {
        if (completedPackageId == packageId && presenter.consumeClientPackageCancellation(packageId)) {
            onFinished()
        }
    }

    BackHandler {
        if (presenter.requestClientPackageDetailDismiss(packageId)) {
            onFinished()
        }
    }

    ClientPackageDetailScreen(
        state = currentState,
        locale = LocalLocale.current.platformLocale,
        onClose = {
            if (presenter.requestClientPackageDetailDismiss(packageId)) {
                onFinished()
            }
        },
        onRetryLoad = presenter::retryClientPackageDetailLoad,
        onRequestCancellation = presenter::requestClientPackageCancellation,
        onRetryRefresh = presenter::retryClientPackageDetailRefresh,
        onDismissOverlay = presenter::dismissClientPackageDetailOverlay,
        onConfirmCancellation = presenter::confirmClientPackageCancellation,
        onRequestPriorUsedUnits = presenter::requestClientPackagePriorUsedUnits,
        onChangePriorUsedUnits = presenter::changeClientPackagePriorUsedUnitsDraft,
        onConfirmPriorUsedUnits = presenter::confirmClientPackagePriorUsedUnits,
    )
}

/**
 * Only Loading, LoadFailed or Ready whose packageId matches are returned unchanged; Inactive
 * becomes Loading(packageId).
 */
private fun ClientPackageDetailUiState.forPackageOrLoading(packageId: UUID): ClientPackageDetailUiState = when (this) {
    ClientPackageDetailUiState.Inactive -> ClientPackageDetailUiState.Loading(packageId)
    is ClientPackageDetailUiState.Loading -> if (this.packageId == packageId) this else ClientPackageDetailUiState.Loading(packageId)
    is ClientPackageDetailUiState.LoadFailed -> if (this.packageId == packageId) this else ClientPackageDetailUiState.Loading(packageId)
    is ClientPackageDetailUiState.Ready -> if (this.packageId == packageId) this else ClientPackageDetailUiState.Loading(packageId)
}
