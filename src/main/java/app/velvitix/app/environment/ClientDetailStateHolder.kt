package app.velvitix.app.environment

import app.velvitix.core.data.mapper.logDescription
import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.ui.ClientDetailFailure
import app.velvitix.feature.clients.ui.ClientDetailRetryResult
import app.velvitix.feature.clients.ui.ClientDetailUiState

import java.util.UUID

@Suppress("unused")
private const val DEVICE_SETTINGS_LOG_DESCRIPTION = "kind=DeviceSettingsRead"

/**
 * Only Inactive has no read attempt.
 */
internal val ClientDetailSource.attemptOrNull: ClientDetailReadAttempt?
    get() = when (this) {
        ClientDetailSource.Inactive -> null
        is ClientDetailSource.Loading -> attempt
        is ClientDetailSource.Result -> attempt
        is ClientDetailSource.DatabaseReadFailed -> attempt
    }

/**
 * Inactive, Loading and Refreshing are not final, so they give null; both failure kinds map to
 * Failed without content.
 */
internal fun ClientDetailStateUpdate.toRetryResultOrNull(): ClientDetailRetryResult? = when (this) {
    ClientDetailStateUpdate.Inactive,
    is ClientDetailStateUpdate.Loading,
    is ClientDetailStateUpdate.Refreshing -> null

    is ClientDetailStateUpdate.Ready -> ClientDetailRetryResult.Ready(content)
    is ClientDetailStateUpdate.ContentFailed,
    is ClientDetailStateUpdate.Failed -> ClientDetailRetryResult.Failed
    is ClientDetailStateUpdate.NotFound -> ClientDetailRetryResult.NotFound
}

internal fun reduceClientDetailState(
    previousState: ClientDetailUiState,
    update: ClientDetailStateUpdate
): ClientDetailUiState = when (update) {
    ClientDetailStateUpdate.Inactive -> ClientDetailUiState.Inactive
    is ClientDetailStateUpdate.Loading -> {
        // Cached content is reused only when it belongs to the same client, so switching clients
        // shows plain Loading rather than another client's data.
        val cachedContent = previousState.contentFor(update.clientId)
        if (cachedContent == null) {
            ClientDetailUiState.Loading(update.clientId)
        } else {
            ClientDetailUiState.Refreshing(cachedContent)
        }
    }
    is ClientDetailStateUpdate.Ready -> ClientDetailUiState.Ready(update.content)
    is ClientDetailStateUpdate.Refreshing -> ClientDetailUiState.Refreshing(update.content)
    is ClientDetailStateUpdate.ContentFailed -> ClientDetailUiState.Failed(
        clientId = update.content.client.id,
        failure = update.failure,
        cachedContent = update.content
    )
    is ClientDetailStateUpdate.Failed -> ClientDetailUiState.Failed(
        clientId = update.clientId,
        failure = update.failure,
        cachedContent = previousState.contentFor(update.clientId)
    )
    is ClientDetailStateUpdate.NotFound -> ClientDetailUiState.NotFound(update.clientId)
}

/**
 * Null when the state holds no content or holds content for a different client.
 */
private fun ClientDetailUiState.contentFor(
    clientId: UUID
): ClientDetailProjection? = contentOrNull
    ?.takeIf { content -> content.client.id == clientId }

internal fun ClientLedgerIndexFailure.toDetailFailure(): ClientDetailFailure = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> {
        ClientDetailFailure.LEDGER_INVALID_STORED_DATA
    }

    ClientLedgerIndexFailure.DatabaseRead -> ClientDetailFailure.LEDGER_DATABASE_READ
}

internal fun ClientLedgerIndexFailure.logDescription(): String = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> buildString {
        append("kind=Ledger.InvalidStoredData ")
        // The nested error's description follows after a space.
        append(error.logDescription())
    }

    ClientLedgerIndexFailure.DatabaseRead -> "kind=Ledger.DatabaseRead"
}
