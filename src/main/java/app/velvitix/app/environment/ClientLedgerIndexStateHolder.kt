/*
 * Exposes the repository's ledger index loads as shared state by folding each load into the
 * previous state with reduceLedgerIndexState. Retry bumps a counter, which makes flatMapLatest
 * cancel the current observation and subscribe again.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@OptIn(ExperimentalCoroutinesApi::class)
class ClientLedgerIndexStateHolder internal constructor(
    repository: ClientLedgerRepository,
    scope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(
        stopTimeoutMillis = CONFIGURATION_CHANGE_GRACE_MILLIS,
        replayExpirationMillis = 0L
    )
) {
    /**
     * Only changes to this value matter. A StateFlow drops equal values, so each retry must store
     * a new number to trigger a new subscription.
     */
    private val retryGeneration = MutableStateFlow(0L)

    // Each retry generation restarts observation of the repository index.
    val state: StateFlow<ClientLedgerIndexState> = retryGeneration
        .flatMapLatest { repository.observeIndex() }
        .runningFold(
            initial = ClientLedgerIndexState.Loading,
            operation = ::reduceLedgerIndexState
        )
        .stateIn(
            scope = scope,
            started = sharingStarted,
            initialValue = ClientLedgerIndexState.Loading
        )

    fun retry() {
        retryGeneration.update(Math::incrementExact)
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
