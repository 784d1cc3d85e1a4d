/*
 * Folds each package read update into the previous UI state, carrying content forward only while
 * it belongs to the same package id. It also maps updates and ledger failures onto the retry and
 * failure types used by the packages UI. attemptOrNull gives the attempt of any source except
 * Inactive.
 */
@file:JvmName("ClientPackageReadStateHolderKt")

package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import app.velvitix.feature.packages.ui.ClientPackageReadFailure
import app.velvitix.feature.packages.ui.ClientPackageReadRetryResult
import app.velvitix.feature.packages.ui.ClientPackageReadUiState
import java.util.UUID

internal val ClientPackageSource.attemptOrNull: ClientPackageReadAttempt?
    get() = when (this) {
        ClientPackageSource.Inactive -> null
        is ClientPackageSource.Loading -> attempt
        is ClientPackageSource.Result -> attempt
        is ClientPackageSource.DatabaseReadFailed -> attempt
    }

/**
 * Inactive, Loading and Refreshing are idle or still in progress, so they yield no retry result.
 * Both failure kinds collapse into one Failed.
 */
internal fun ClientPackageStateUpdate.toRetryResultOrNull(): ClientPackageReadRetryResult? = when (this) {
    ClientPackageStateUpdate.Inactive,
    is ClientPackageStateUpdate.Loading,
    is ClientPackageStateUpdate.Refreshing -> null
    is ClientPackageStateUpdate.Ready -> ClientPackageReadRetryResult.Ready(content)
    is ClientPackageStateUpdate.NotFound -> ClientPackageReadRetryResult.NotFound
    is ClientPackageStateUpdate.ContentFailed,
    is ClientPackageStateUpdate.Failed -> ClientPackageReadRetryResult.Failed
}

internal fun reduceClientPackageState(
    previousState: ClientPackageReadUiState,
    update: ClientPackageStateUpdate
): ClientPackageReadUiState = when (update) {
    ClientPackageStateUpdate.Inactive -> ClientPackageReadUiState.Inactive
    is ClientPackageStateUpdate.Loading -> previousState
        .contentFor(update.packageId)
        ?.let(ClientPackageReadUiState::Refreshing)
        ?: ClientPackageReadUiState.Loading(update.packageId)
    is ClientPackageStateUpdate.Ready -> ClientPackageReadUiState.Ready(update.content)
    is ClientPackageStateUpdate.Refreshing -> ClientPackageReadUiState.Refreshing(update.content)
    is ClientPackageStateUpdate.ContentFailed -> ClientPackageReadUiState.Failed(
        packageId = update.content.clientPackage.id,
        failure = update.failure,
        previous = update.content
    )
    is ClientPackageStateUpdate.Failed -> ClientPackageReadUiState.Failed(
        packageId = update.packageId,
        failure = update.failure,
        previous = previousState.contentFor(update.packageId)
    )
    is ClientPackageStateUpdate.NotFound -> ClientPackageReadUiState.NotFound(update.packageId)
}

/**
 * Returns null when the state has no content or its content is for another package.
 */
private fun ClientPackageReadUiState.contentFor(packageId: UUID): ClientPackageDetailProjection? =
    contentOrNull?.takeIf { content -> content.clientPackage.id == packageId }

/** Canonical mapping of ledger-index failures onto the package-read failure taxonomy. */
internal fun ClientLedgerIndexFailure.toPackageReadFailure(): ClientPackageReadFailure = when (this) {
    ClientLedgerIndexFailure.DatabaseRead ->
        ClientPackageReadFailure.LEDGER_DATABASE_READ
    is ClientLedgerIndexFailure.InvalidStoredData ->
        ClientPackageReadFailure.LEDGER_INVALID_STORED_DATA
}
