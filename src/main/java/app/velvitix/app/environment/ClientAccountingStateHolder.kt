/*
 * Turns the active accounting request into a shared stream of UI states. The request and its retry
 * generation live in a MutableStateFlow. That flow is combined with the shared ledger index state
 * to decide what to read, and flatMapLatest switches to a database query for the resolved client.
 * The query output is combined again with ledger and device settings, and mapLatest turns it into
 * an update, with the projection computed on the computation dispatcher. runningFold then reduces
 * the updates into the UI state, and stateIn shares the result. Every terminal update for an
 * attempt is also written to latestRetryOutcome, which retryAndAwaitResult suspends on until its
 * own attempt settles.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.accounting.data.ClientAccountingQueries
import app.velvitix.feature.accounting.data.ClientAccountingQuerySnapshot
import app.velvitix.feature.accounting.domain.ClientAccountingProjection
import app.velvitix.feature.accounting.domain.ClientAccountingProjector
import app.velvitix.feature.accounting.domain.ClientAccountingRequest
import app.velvitix.feature.accounting.ui.ClientAccountingReadFailure
import app.velvitix.feature.accounting.ui.ClientAccountingReadRetryResult
import app.velvitix.feature.accounting.ui.ClientAccountingReadUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import app.velvitix.core.data.repository.ClientLedgerIndexFailure

/**
 * By default, sharingStarted keeps the upstream chain alive for CONFIGURATION_CHANGE_GRACE_MILLIS
 * after the last collector of state leaves. The whole chain, including the database query and
 * retry outcomes, runs only while state is being collected.
 */
internal class ClientAccountingStateHolder(
    private val queries: ClientAccountingQueries,
    ledgerState: StateFlow<ClientLedgerIndexState>,
    settingsState: StateFlow<DeviceSettingsState>,
    scope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted =
        SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS),
) {
    /**
     * Holds the active request, or none, together with a generation. Only activate, deactivate and
     * nextRetryAttempt change it.
     */
    private val request = MutableStateFlow(ClientAccountingReadRequest())
    /**
     * Holds the last terminal result together with the attempt that produced it. It stays null
     * until the first terminal update, and only resolveUpdate writes to it.
     */
    private val latestRetryOutcome = MutableStateFlow<ClientAccountingRetryOutcome?>(null)
    /**
     * Recomputed whenever the request or the ledger state emits. distinctUntilChanged drops a
     * resolution equal to the previous one, so flatMapLatest does not restart the query when a
     * ledger change leaves the resolution as it was.
     */
    private val resolution =
        combine(request, ledgerState, ::resolveRequest).distinctUntilChanged()

    /**
     * flatMapLatest cancels the previous inner flow on every new resolution. Every case except
     * Resolved emits a single fixed source and then completes.
     */
    private val source =
        resolution.flatMapLatest { currentResolution ->
            when (currentResolution) {
                ClientAccountingResolution.Inactive -> flowOf(ClientAccountingSource.Inactive)
                is ClientAccountingResolution.WaitingForLedger ->
                    flowOf(ClientAccountingSource.Loading(currentResolution.attempt))
                is ClientAccountingResolution.LedgerFailed ->
                    flowOf(
                        ClientAccountingSource.SharedLedgerFailed(
                            attempt = currentResolution.attempt,
                            failure = currentResolution.failure,
                        ),
                    )
                is ClientAccountingResolution.NotFound ->
                    flowOf(ClientAccountingSource.NotFound(currentResolution.attempt))
                is ClientAccountingResolution.Resolved -> {
                    // Each emission from the query is tagged with the attempt it belongs to, so
                    // later stages and retry waiters can tell results from different generations
                    // apart.
                    queries.observe(
                        clientId = currentResolution.clientId,
                        historicalAppointmentId = currentResolution.historicalAppointmentId,
                        fixedAppointmentId = currentResolution.fixedAppointmentId,
                    ).map<EntityMappingResult<ClientAccountingQuerySnapshot?>, ClientAccountingSource> { result ->
                        ClientAccountingSource.Result(
                            attempt = currentResolution.attempt,
                            result = result,
                        )
                    }.catch { throwable ->
                        if (throwable is CancellationException) throw throwable
                        // Throwables that are not Exceptions are rethrown. An Exception becomes
                        // one DatabaseReadFailed emission, after which the inner flow ends. That
                        // failure stays in place until a new resolution arrives, for example after
                        // a retry bumps the generation.
                        if (throwable !is Exception) throw throwable
                        emit(
                            ClientAccountingSource.DatabaseReadFailed(
                                attempt = currentResolution.attempt,
                            ),
                        )
                    }.onStart {
                        // Emitted before the first query result, so the UI moves to loading for
                        // this attempt instead of keeping the previous attempt's source.
                        emit(ClientAccountingSource.Loading(currentResolution.attempt))
                    }
                }
            }
        }
    /**
     * combine re-runs whenever the source, the ledger or the settings emit. mapLatest cancels an
     * update still being computed when newer input arrives. runningFold first emits Inactive and
     * then folds each update into the previous UI state through reduceClientAccountingState.
     */
    val state: StateFlow<ClientAccountingReadUiState> =
        combine(
            source,
            ledgerState,
            settingsState,
        ) { clientSource, ledger, settings ->
            ClientAccountingDependencies(
                source = clientSource,
                ledgerState = ledger,
                settingsState = settings,
            )
        }.mapLatest(::resolveUpdate)
            .runningFold(ClientAccountingReadUiState.Inactive, ::reduceClientAccountingState)
            .stateIn(
                scope = scope,
                started = sharingStarted,
                initialValue = ClientAccountingReadUiState.Inactive,
            )

    /**
     * Activating the request that is already active keeps the current value, so the query does not
     * restart. A different request replaces the value with a fresh ClientAccountingReadRequest,
     * which carries its default generation.
     */
    fun activate(value: ClientAccountingRequest) {
        request.update { current ->
            if (current.request == value) current else ClientAccountingReadRequest(value)
        }
    }

    /**
     * The request is cleared only if it equals the active one. A deactivate for an older request
     * that arrives after another activate therefore leaves the newer request in place.
     */
    fun deactivate(value: ClientAccountingRequest) {
        request.update { current ->
            if (current.request == value) ClientAccountingReadRequest() else current
        }
    }

    /**
     * Fire-and-forget version. It does nothing when no request is active.
     */
    fun retry() {
        nextRetryAttempt()
    }

    /**
     * Returns Failed at once when no request is active, or when the active request is not the
     * expected one. In the second case the generation has already been bumped. Otherwise it calls
     * retrySharedDependencies and then suspends until an outcome for exactly this attempt is
     * published. Loading and Refreshing updates publish nothing, so the wait continues through
     * them.
     */
    suspend fun retryAndAwaitResult(
        expectedRequest: ClientAccountingRequest,
        retrySharedDependencies: () -> Unit,
    ): ClientAccountingReadRetryResult {
        val expectedAttempt =
            nextRetryAttempt() ?: return ClientAccountingReadRetryResult.Failed
        if (expectedAttempt.request != expectedRequest) {
            return ClientAccountingReadRetryResult.Failed
        }
        retrySharedDependencies()
        return latestRetryOutcome
            .filterNotNull()
            .first { outcome -> outcome.attempt == expectedAttempt }
            .result
    }

    // Bumps the generation of the active request so it is read again.
    private fun nextRetryAttempt(): ClientAccountingReadAttempt? {
        // updateAndGet returns the value it stored atomically, so the attempt returned below
        // matches the stored generation even if calls race. Math.incrementExact throws
        // ArithmeticException on overflow rather than wrapping.
        val updated =
            request.updateAndGet { current ->
                if (current.request == null) {
                    current
                } else {
                    current.copy(generation = Math.incrementExact(current.generation))
                }
            }
        // The attempt is built from the updated value. It is null when no request is active.
        return updated.request?.let { activeRequest ->
            ClientAccountingReadAttempt(
                request = activeRequest,
                generation = updated.generation,
            )
        }
    }

    /**
     * Decides what to read for the current request. PaymentForClient resolves straight away from
     * its own ids without looking at the ledger. LedgerEntry first needs its entry to be found in
     * the ledger index.
     */
    private fun resolveRequest(
        current: ClientAccountingReadRequest,
        ledgerState: ClientLedgerIndexState,
    ): ClientAccountingResolution {
        val activeRequest = current.request ?: return ClientAccountingResolution.Inactive
        val attempt =
            ClientAccountingReadAttempt(
                request = activeRequest,
                generation = current.generation,
            )
        return when (activeRequest) {
            is ClientAccountingRequest.PaymentForClient ->
                ClientAccountingResolution.Resolved(
                    attempt = attempt,
                    clientId = activeRequest.clientId,
                    historicalAppointmentId = null,
                    fixedAppointmentId = activeRequest.fixedAppointmentId,
                )
            is ClientAccountingRequest.LedgerEntry -> {
                // Uses indexOrNull, so an index can still be found while the ledger state is not
                // Ready. A matching entry wins over any ledger state. For example, a Failed ledger
                // whose index still contains the entry resolves normally. If the entry is missing,
                // Failed gives LedgerFailed, Ready gives NotFound, and any other state keeps
                // waiting.
                val entry = ledgerState.indexOrNull?.entry(activeRequest.entryId)
                when {
                    entry != null ->
                        ClientAccountingResolution.Resolved(
                            attempt = attempt,
                            clientId = entry.clientId,
                            historicalAppointmentId = entry.appointmentId,
                            fixedAppointmentId = null,
                        )
                    ledgerState is ClientLedgerIndexState.Failed ->
                        ClientAccountingResolution.LedgerFailed(
                            attempt = attempt,
                            failure = ledgerState.failure,
                        )
                    ledgerState is ClientLedgerIndexState.Ready ->
                        ClientAccountingResolution.NotFound(attempt)
                    else -> ClientAccountingResolution.WaitingForLedger(attempt)
                }
            }
        }
    }

    /**
     * Maps the current source to an update. A successful mapping with a null snapshot counts as
     * NotFound. An invalid mapping becomes INVALID_STORED_DATA.
     */
    private suspend fun resolveUpdate(
        dependencies: ClientAccountingDependencies,
    ): ClientAccountingStateUpdate {
        val clientSource = dependencies.source
        val update =
            when (clientSource) {
                ClientAccountingSource.Inactive -> ClientAccountingStateUpdate.Inactive
                is ClientAccountingSource.Loading ->
                    ClientAccountingStateUpdate.Loading(clientSource.attempt.request)
                is ClientAccountingSource.DatabaseReadFailed ->
                    ClientAccountingStateUpdate.Failed(
                        request = clientSource.attempt.request,
                        failure = ClientAccountingReadFailure.DATABASE_READ,
                    )
                is ClientAccountingSource.SharedLedgerFailed ->
                    ClientAccountingStateUpdate.Failed(
                        request = clientSource.attempt.request,
                        failure = clientSource.failure.toAccountingFailure(),
                    )
                is ClientAccountingSource.NotFound ->
                    ClientAccountingStateUpdate.NotFound(clientSource.attempt.request)
                is ClientAccountingSource.Result ->
                    when (val storedResult = clientSource.result) {
                        is EntityMappingResult.Failure ->
                            ClientAccountingStateUpdate.Failed(
                                request = clientSource.attempt.request,
                                failure = ClientAccountingReadFailure.INVALID_STORED_DATA,
                            )
                        is EntityMappingResult.Success ->
                            storedResult.value?.let { snapshot ->
                                resolveSnapshot(
                                    request = clientSource.attempt.request,
                                    snapshot = snapshot,
                                    ledgerState = dependencies.ledgerState,
                                    settingsState = dependencies.settingsState,
                                )
                            } ?: ClientAccountingStateUpdate.NotFound(clientSource.attempt.request)
                    }
            }
        // Only terminal updates that carry an attempt are published for retry waiters. If
        // mapLatest cancels this call before it gets here, nothing is published for that input.
        val retryResult = update.toRetryResultOrNull()
        val attempt = clientSource.attemptOrNull
        if (retryResult != null && attempt != null) {
            latestRetryOutcome.value =
                ClientAccountingRetryOutcome(
                    attempt = attempt,
                    result = retryResult,
                )
        }
        return update
    }

    /**
     * Builds the update for a loaded snapshot. Hard failures are checked first, then missing data
     * that still has to load, then the projection, and finally failures or refreshes that still
     * allow content to be shown.
     */
    private suspend fun resolveSnapshot(
        request: ClientAccountingRequest,
        snapshot: ClientAccountingQuerySnapshot,
        ledgerState: ClientLedgerIndexState,
        settingsState: DeviceSettingsState,
    ): ClientAccountingStateUpdate {
        // A failed ledger with no index to fall back on ends the read with a ledger failure.
        val ledgerFailure = (ledgerState as? ClientLedgerIndexState.Failed)?.failure
        if (ledgerFailure != null && ledgerState.indexOrNull == null) {
            return ClientAccountingStateUpdate.Failed(
                request = request,
                failure = ledgerFailure.toAccountingFailure(),
            )
        }
        // Device settings matter only for PaymentForClient. Other requests ignore settings
        // failures and refreshes.
        val paymentPackagesRequested =
            request is ClientAccountingRequest.PaymentForClient
        if (
            paymentPackagesRequested &&
            settingsState is DeviceSettingsState.Failed &&
            settingsState.settingsOrNull == null
        ) {
            return ClientAccountingStateUpdate.Failed(
                request = request,
                failure = ClientAccountingReadFailure.DEVICE_SETTINGS_READ,
            )
        }
        // If there is no index yet, the ledger is still loading, so the content stays in Loading.
        val ledgerIndex = ledgerState.indexOrNull
            ?: return ClientAccountingStateUpdate.Loading(request)
        // For payment requests, missing settings mean Loading. Other requests fall back to
        // DeviceSettings().
        val settings = settingsState.settingsOrNull
            ?: if (paymentPackagesRequested) {
                return ClientAccountingStateUpdate.Loading(request)
            } else {
                DeviceSettings()
            }
        // A null projection is reported as NotFound.
        val projection =
            project(
                request = request,
                snapshot = snapshot,
                ledgerIndex = ledgerIndex,
                settings = settings,
            ) ?: return ClientAccountingStateUpdate.NotFound(request)
        // Here the ledger failed but a cached index was still available, so the projection is
        // shown together with the failure. For example: PaymentForClient, with the ledger Failed
        // but still holding an index, and settings Ready. The result is ContentFailed with the
        // mapped ledger failure.
        if (ledgerFailure != null) {
            return ClientAccountingStateUpdate.ContentFailed(
                content = projection,
                failure = ledgerFailure.toAccountingFailure(),
            )
        }
        if (paymentPackagesRequested && settingsState is DeviceSettingsState.Failed) {
            return ClientAccountingStateUpdate.ContentFailed(
                content = projection,
                failure = ClientAccountingReadFailure.DEVICE_SETTINGS_READ,
            )
        }
        // The result counts as refreshing while the ledger refreshes. For payment requests it also
        // counts as refreshing while the settings refresh.
        val refreshing =
            ledgerState is ClientLedgerIndexState.Refreshing ||
                (
                    paymentPackagesRequested &&
                        settingsState is DeviceSettingsState.Refreshing
                    )
        return if (refreshing) {
            ClientAccountingStateUpdate.Refreshing(projection)
        } else {
            ClientAccountingStateUpdate.Ready(projection)
        }
    }

    private companion object {
        // How long upstream flows stay subscribed after the last collector leaves.
        const val CONFIGURATION_CHANGE_GRACE_MILLIS: Long = 5_000L
    }

    /**
     * Runs the projector on computationDispatcher. The checkpoint is ensureActive of the context
     * inside withContext, so a cancellation from mapLatest can stop the projection partway
     * through.
     */
    private suspend fun project(
        request: ClientAccountingRequest,
        snapshot: ClientAccountingQuerySnapshot,
        ledgerIndex: ClientLedgerIndex,
        settings: DeviceSettings,
    ): ClientAccountingProjection? =
        withContext(computationDispatcher) {
            ClientAccountingProjector.project(
                request = request,
                client = snapshot.client,
                appointments = snapshot.appointments,
                packages = snapshot.packages,
                historicalAppointmentId = snapshot.historicalAppointmentId,
                historicalAppointment = snapshot.historicalAppointment,
                packageUsages = snapshot.packageUsages,
                appointmentPackageUsages = snapshot.appointmentPackageUsages,
                fixedAppointmentUsageScopeId = snapshot.fixedAppointmentUsageScopeId,
                ledgerIndex = ledgerIndex,
                areClientPackagesEnabled = settings.areClientPackagesEnabled,
                cancellationCheckpoint = currentCoroutineContext()::ensureActive,
            )
        }
}

/**
 * Loading and Refreshing yield null, so retryAndAwaitResult keeps waiting through them.
 * ContentFailed counts as Failed even though content can still be shown.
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
 * Reduces each update against the previous UI state. Ready, Refreshing, NotFound and Inactive
 * ignore the previous state. Loading and Failed reuse the previous content only when it belongs to
 * the same request.
 */
internal fun reduceClientAccountingState(
    previousState: ClientAccountingReadUiState,
    update: ClientAccountingStateUpdate,
): ClientAccountingReadUiState = when (update) {
    // If a retry's Loading follows a Ready state for the same request, the UI shows Refreshing
    // with the old content instead of a blank Loading. If the content belongs to another request,
    // plain Loading is shown.
    ClientAccountingStateUpdate.Inactive -> ClientAccountingReadUiState.Inactive
    is ClientAccountingStateUpdate.Loading -> contentFor(previousState, update.request)
        ?.let { ClientAccountingReadUiState.Refreshing(previous = it) }
        ?: ClientAccountingReadUiState.Loading(request = update.request)
    is ClientAccountingStateUpdate.Ready -> ClientAccountingReadUiState.Ready(content = update.content)
    is ClientAccountingStateUpdate.Refreshing -> ClientAccountingReadUiState.Refreshing(previous = update.content)
    is ClientAccountingStateUpdate.NotFound -> ClientAccountingReadUiState.NotFound(request = update.request)
    is ClientAccountingStateUpdate.ContentFailed -> ClientAccountingReadUiState.Failed(
        request = update.content.request,
        failure = update.failure,
        previous = update.content,
    )
    is ClientAccountingStateUpdate.Failed -> ClientAccountingReadUiState.Failed(
        request = update.request,
        failure = update.failure,
        previous = contentFor(previousState, update.request),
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
 * Maps each ledger index failure to its accounting read failure. The when lists both variants and
 * has no else branch.
 */
internal fun ClientLedgerIndexFailure.toAccountingFailure(): ClientAccountingReadFailure = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> ClientAccountingReadFailure.LEDGER_INVALID_STORED_DATA
    ClientLedgerIndexFailure.DatabaseRead -> ClientAccountingReadFailure.LEDGER_DATABASE_READ
}

/**
 * Every source except Inactive carries the attempt it was read for.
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
