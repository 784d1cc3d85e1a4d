/*
 * Turns shared ledger and expense read state into accounting operations UI state. Each pair of
 * shared state and retry counter becomes a request. For each request, operations are projected on
 * the computation dispatcher, then stored client, appointment and package context is observed for
 * them and used to enrich each item. A newer request cancels all of this work for the older one.
 * Load steps are folded into UI state, which keeps the last shown content through loading and
 * failures. Each distinct failure is logged once until a retry or a Ready load clears it.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.accounting.data.AccountingOperationsContextReadSource
import app.velvitix.feature.accounting.data.AccountingOperationsContextRequest
import app.velvitix.feature.accounting.data.AccountingOperationsContextSnapshot
import app.velvitix.feature.accounting.domain.AccountingOperationItem
import app.velvitix.feature.accounting.domain.AccountingOperationsProjector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Maps a load step to UI state while carrying earlier content forward. Loading after Ready(c)
 * becomes Refreshing(c) instead of blanking the screen. Failed uses its own projected content and
 * otherwise falls back to whatever content the previous state held.
 */
private fun reduceAccountingOperationsState(
    previousState: AccountingOperationsUiState,
    load: AccountingOperationsLoad,
): AccountingOperationsUiState = when (load) {
    // With no prior content, as on the first emission, this stays plain Loading.
    AccountingOperationsLoad.Loading -> previousState.contentOrNull
        ?.let(AccountingOperationsUiState::Refreshing)
        ?: AccountingOperationsUiState.Loading
    is AccountingOperationsLoad.Ready -> AccountingOperationsUiState.Ready(load.content)
    is AccountingOperationsLoad.Refreshing -> AccountingOperationsUiState.Refreshing(load.previous)
    is AccountingOperationsLoad.Failed -> AccountingOperationsUiState.Failed(
        load.failure,
        load.projectedPrevious ?: previousState.contentOrNull,
    )
}

/**
 * Callers only read state and call retry. By default the upstream stays subscribed for
 * CONFIGURATION_CHANGE_GRACE_MILLIS after the last collector leaves.
 */
internal class AccountingOperationsStateHolder(
    private val contextSource: AccountingOperationsContextReadSource,
    private val sharedReadPresenter: AccountingDashboardSharedReadPresenter,
    private val logger: WarningLogger,
    coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(
        stopTimeoutMillis = CONFIGURATION_CHANGE_GRACE_MILLIS,
    ),
) {
    /**
     * Bumped by retry so combine emits a new request even when the shared read state is unchanged;
     * distinctUntilChanged would otherwise drop that request.
     */
    private val retryGeneration = MutableStateFlow(0L)
    /**
     * Description of the last logged failure, used to suppress repeated warnings; null means the
     * next failure is logged.
     */
    private var lastReportedFailure: String? = null

    /**
     * distinctUntilChanged keeps an identical request from restarting projection. flatMapLatest
     * cancels an older request's work when a new one arrives. runningFold starts from Loading,
     * matching the stateIn initial value.
     */
    val state: StateFlow<AccountingOperationsUiState> = combine(
        sharedReadPresenter.accountingDashboardSharedReadState,
        retryGeneration,
        ::AccountingOperationsRequest,
    )
        .distinctUntilChanged()
        .flatMapLatest(::observeRequest)
        .runningFold(AccountingOperationsUiState.Loading, ::reduceAndReport)
        .stateIn(
            scope = coroutineScope,
            started = sharingStarted,
            initialValue = AccountingOperationsUiState.Loading,
        )

    fun retry() {
        // Cleared so that the same failure recurring after a retry is logged again.
        lastReportedFailure = null
        // incrementExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        retryGeneration.update { Math.incrementExact(it) }
        // Restarts the shared reads as well, since a shared failure cannot clear from this holder
        // alone.
        sharedReadPresenter.retryAccountingDashboardSharedReads()
    }

    /**
     * Without both ledger and expense values there is nothing to project. The flow then emits a
     * single Failed if either shared read failed, otherwise Loading.
     */
    private fun observeRequest(request: AccountingOperationsRequest): Flow<AccountingOperationsLoad> {
        val ledgerFailure = request.shared.ledger.failureOrNull
        // The ledger failure wins when both failed. This failure is also kept when both values are
        // present, and toLoad then reports Failed with the built content.
        val sharedFailure = ledgerFailure ?: request.shared.expenses.failureOrNull
        val ledger = request.shared.ledger.valueOrNull
        val expenses = request.shared.expenses.valueOrNull
        if (ledger == null || expenses == null) {
            return flowOf(
                sharedFailure?.let { failure ->
                    AccountingOperationsLoad.Failed(
                        failure = AccountingOperationsReadFailure.Shared(failure),
                        projectedPrevious = null,
                    )
                } ?: AccountingOperationsLoad.Loading,
            )
        }

        // This flow emits one projection per request, and observeContext then follows stored
        // context for it.
        return flow {
            emit(
                AccountingOperationsProjectionLoad(
                    operations = withContext(computationDispatcher) {
                        // ensureActive on this context lets the projector stop between steps once
                        // flatMapLatest cancels the request.
                        val checkpointContext = currentCoroutineContext()
                        AccountingOperationsProjector.project(
                            ledgerIndex = ledger,
                            expenseIndex = expenses,
                            cancellationCheckpoint = checkpointContext::ensureActive,
                        )
                    },
                    sharedFailure = sharedFailure,
                    isRefreshing = request.shared.ledger.isRefreshing ||
                        request.shared.expenses.isRefreshing,
                ),
            )
        }.flatMapLatest(::observeContext)
    }

    /**
     * Re-enriches whenever the stored context changes, and mapLatest drops a half-built result
     * when a newer snapshot arrives. onStart emits Loading first, so the reducer shows Refreshing
     * over prior content while context loads.
     */
    private fun observeContext(
        projection: AccountingOperationsProjectionLoad,
    ): Flow<AccountingOperationsLoad> = contextSource
        .observe(AccountingOperationsContextRequest.from(projection.operations))
        .mapLatest { result ->
            when (result) {
                is EntityMappingResult.Failure -> AccountingOperationsLoad.Failed(
                    failure = AccountingOperationsReadFailure.InvalidStoredData(result.error),
                    projectedPrevious = null,
                )
                is EntityMappingResult.Success -> withContext(computationDispatcher) {
                    val checkpointContext = currentCoroutineContext()
                    projection.toLoad(
                        context = result.value,
                        cancellationCheckpoint = checkpointContext::ensureActive,
                    )
                }
            }
        }
        .catch { cause ->
            if (cause is CancellationException) throw cause
            // Cancellation and non-Exception throwables propagate. Any other exception becomes one
            // DatabaseRead failure, after which this context flow completes until a new request
            // arrives.
            if (cause !is Exception) throw cause
            emit(
                AccountingOperationsLoad.Failed(
                    failure = AccountingOperationsReadFailure.DatabaseRead,
                    projectedPrevious = null,
                    cause = cause,
                ),
            )
        }
        .onStart { emit(AccountingOperationsLoad.Loading) }

    /**
     * Runs on the computation dispatcher and checks for cancellation before each item.
     */
    private fun AccountingOperationsProjectionLoad.toLoad(
        context: AccountingOperationsContextSnapshot,
        cancellationCheckpoint: () -> Unit,
    ): AccountingOperationsLoad {
        val content = AccountingOperationsContent.create(
            operations.map { item ->
                cancellationCheckpoint()
                // Ledger items get their client, plus their appointment and package when the entry
                // references them. An id missing from the snapshot yields null instead of failing.
                // Expense items need no context.
                when (item) {
                    is AccountingOperationItem.Ledger -> AccountingRecentOperationContent.Ledger(
                        item = item.item,
                        client = context.clientsById[item.item.primaryEntry.clientId],
                        appointment = item.item.primaryEntry.appointmentId
                            ?.let(context.appointmentsById::get),
                        clientPackage = item.item.primaryEntry.packageId
                            ?.let(context.packagesById::get),
                    )
                    is AccountingOperationItem.Expense -> AccountingRecentOperationContent.Expense(
                        item = item.item,
                    )
                }
            },
        )
        // A shared failure outranks refreshing, so content built alongside a failure is still
        // shown under Failed.
        return when {
            sharedFailure != null -> AccountingOperationsLoad.Failed(
                failure = AccountingOperationsReadFailure.Shared(sharedFailure),
                projectedPrevious = content,
            )
            isRefreshing -> AccountingOperationsLoad.Refreshing(content)
            else -> AccountingOperationsLoad.Ready(content)
        }
    }

    /**
     * Logging runs inside the fold, so it sees each load step in order.
     */
    private fun reduceAndReport(
        previousState: AccountingOperationsUiState,
        load: AccountingOperationsLoad,
    ): AccountingOperationsUiState {
        when (load) {
            is AccountingOperationsLoad.Failed -> {
                val failureDescription = load.failure.logDescription(load.cause)
                // Two Failed loads in a row with the same description log once. A Ready load
                // resets the record, so the same failure after a recovery logs again, while
                // Loading and Refreshing leave it untouched.
                if (failureDescription != lastReportedFailure) {
                    logger.warn(
                        tag = LOG_TAG,
                        message = "Accounting operations read failed: $failureDescription",
                    )
                    lastReportedFailure = failureDescription
                }
            }
            AccountingOperationsLoad.Loading,
            is AccountingOperationsLoad.Refreshing,
            -> Unit
            is AccountingOperationsLoad.Ready -> lastReportedFailure = null
        }
        return reduceAccountingOperationsState(previousState, load)
    }

    private companion object {
        const val LOG_TAG = "AccountingOperations"

        /**
         * A brief unsubscribe and resubscribe within this window does not restart the reads.
         */
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
