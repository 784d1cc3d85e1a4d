package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.ClientAccountingReadFailure
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryResult
import app.velvitix.feature.accounting.ui.ClientAccountingReadUiState

/**
 * Inactive, Loading and Refreshing give null, so only a finished read yields a retry result. Both
 * failure kinds become Failed, and any kept content is dropped.
 */
internal fun ClientAccountingStateUpdate.toRetryResultOrNull(): ClientAccountingReadRetryResult? = when (this) {
    ClientAccountingStateUpdate.Inactive,
    is ClientAccountingStateUpdate.Loading,
    is ClientAccountingStateUpdate.Refreshing -> null
    is ClientAccountingStateUpdate.Ready -> ClientAccountingReadRetryResult.Ready(content)
    is ClientAccountingStateUpdate.NotFound -> ClientAccountingReadRetryResult.NotFound
    is ClientAccountingStateUpdate.ContentFailed,
    is ClientAccountingStateUpdate.Failed -> ClientAccountingReadRetryResult.Failed
}

/**
 * A plain Failed keeps earlier content only when it belongs to the failed request. ContentFailed
 * takes its request from the content it carries.
 */
internal fun reduceClientAccountingState(
    previousState: ClientAccountingReadUiState,
    update: ClientAccountingStateUpdate,
): ClientAccountingReadUiState = when (update) {
    // Inactive drops all content. Loading becomes Refreshing when the shown content is for the
    // same request, otherwise plain Loading.
    ClientAccountingStateUpdate.Inactive -> ClientAccountingReadUiState.Inactive
    is ClientAccountingStateUpdate.Loading -> contentFor(previousState, update.request)
        ?.let { ClientAccountingReadUiState.Refreshing(content = it) }
        ?: ClientAccountingReadUiState.Loading(request = update.request)
    is ClientAccountingStateUpdate.Ready -> ClientAccountingReadUiState.Ready(content = update.content)
    is ClientAccountingStateUpdate.Refreshing -> ClientAccountingReadUiState.Refreshing(content = update.content)
    is ClientAccountingStateUpdate.NotFound -> ClientAccountingReadUiState.NotFound(request = update.request)
    is ClientAccountingStateUpdate.ContentFailed -> ClientAccountingReadUiState.Failed(
        request = update.content.request,
        failure = update.failure,
        content = update.content,
    )
    is ClientAccountingStateUpdate.Failed -> ClientAccountingReadUiState.Failed(
        request = update.request,
        failure = update.failure,
        content = contentFor(previousState, update.request),
    )
}

// Keeps the previously shown content only when it belongs to the same request.
private fun contentFor(
    state: ClientAccountingReadUiState,
    request: ClientAccountingRequest,
): ClientAccountingProjection? = state.contentOrNull?.takeIf { content ->
    content.request == request
}

/**
 * The details inside InvalidStoredData are not passed on.
 */
internal fun ClientLedgerIndexFailure.toAccountingFailure(): ClientAccountingReadFailure = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA
    ClientLedgerIndexFailure.DatabaseRead -> ClientAccountingReadFailure.LEDGER_DATABASE_READ
}

/**
 * Null only for Inactive. Every other source carries the attempt that produced it.
 */
internal val ClientAccountingSource.attemptOrNull: ClientAccountingReadAttempt?
    get() = when (this) {
        ClientAccountingSource.Inactive -> null
        is ClientAccountingSource.Loading -> attempt
        is ClientAccountingSource.Result -> attempt
        is ClientAccountingSource.SharedLedgerFailed -> attempt
        is ClientAccountingSource.NotFound -> attempt
        is ClientAccountingSource.DatabaseReadFailed -> attempt
    }
