/*
 * Turns the repository's stream of history loads into a shared StateFlow. Each retry() bumps a
 * counter, and transformLatest then cancels the running observeHistory() collection and starts a
 * new one. runningFold keeps folding into the same accumulated state across retries, so an index
 * loaded earlier survives as Refreshing or Failed.previous.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ExpenseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

@OptIn(ExperimentalCoroutinesApi::class)
internal class ExpenseHistoryIndexStateHolder(
    repository: ExpenseRepository,
    scope: CoroutineScope,
    sharingStarted: SharingStarted =
        SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
) {
    private val retryGeneration = MutableStateFlow(0L)

    // Each retry restarts observation of the repository history.
    val state: StateFlow<ExpenseHistoryIndexState> =
        retryGeneration
            .transformLatest { emitAll(repository.observeHistory()) }
            .runningFold(ExpenseHistoryIndexState.Loading, ::reduceExpenseHistoryIndexState)
            .stateIn(scope, sharingStarted, ExpenseHistoryIndexState.Loading)

    fun retry() {
        // incrementExact throws on Long overflow instead of wrapping to a generation already seen.
        retryGeneration.update { Math.incrementExact(it) }
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
