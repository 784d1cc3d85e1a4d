/*
 * Turns the currently requested client id into a stream of client detail screen states. The
 * request flow, holding a client id and a generation, restarts the database observation whenever
 * it changes, and each emitted source event is tagged with its read attempt. Those events are
 * combined with the shared ledger and device settings states, resolved into a state update, with
 * projection done on the computation dispatcher, and folded into the previous UI state by a
 * reducer that also logs each distinct failure once. activate, deactivate and retry only mutate
 * the request. Retries bump the generation so the query restarts, and terminal outcomes go to
 * latestRetryOutcome so retryAndAwaitResult can resume.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.logDescription
import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.clients.domain.ClientDetailProjection
import app.velvitix.feature.clients.ui.ClientDetailFailure
import app.velvitix.feature.clients.ui.ClientDetailRetryResult
import app.velvitix.feature.clients.ui.ClientDetailUiState
import java.util.UUID
import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.common.logging.logDescription
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.feature.clients.data.ClientDetailQueries
import app.velvitix.feature.clients.data.ClientDetailQuerySnapshot
import app.velvitix.feature.clients.domain.ClientDetailProjector
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

/**
 * One shared string for both settings-failure branches, so the log deduplication in
 * reduceAndReport treats them as the same failure.
 */
private const val DEVICE_SETTINGS_LOG_DESCRIPTION = "kind=DeviceSettingsRead"

/**
 * Inactive has no attempt, so resolveUpdate never publishes a retry outcome while no client is
 * requested.
 */
internal val ClientDetailSource.attemptOrNull: ClientDetailReadAttempt?
    get() = when (this) {
        ClientDetailSource.Inactive -> null
        is ClientDetailSource.Loading -> attempt
        is ClientDetailSource.Result -> attempt
        is ClientDetailSource.DatabaseReadFailed -> attempt
    }

/**
 * Only terminal updates map to a retry result; Inactive, Loading and Refreshing return null, so a
 * waiting retry keeps waiting through intermediate states. ContentFailed counts as Failed even
 * though content is still shown.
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

/**
 * Pure reducer from the previous UI state and one update to the next UI state; cached content is
 * reused only when it belongs to the same client id as the update.
 */
internal fun reduceClientDetailState(
    previousState: ClientDetailUiState,
    update: ClientDetailStateUpdate
): ClientDetailUiState = when (update) {
    ClientDetailStateUpdate.Inactive -> ClientDetailUiState.Inactive
    is ClientDetailStateUpdate.Loading -> {
        // Example: previous state shows client A and Loading(A) arrives, giving Refreshing with
        // A's content; if Loading(B) arrives instead, contentFor returns null and the screen shows
        // Loading(B) rather than A's data.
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
        previous = update.content
    )
    is ClientDetailStateUpdate.Failed -> ClientDetailUiState.Failed(
        clientId = update.clientId,
        failure = update.failure,
        previous = previousState.contentFor(update.clientId)
    )
    is ClientDetailStateUpdate.NotFound -> ClientDetailUiState.NotFound(update.clientId)
}

/**
 * Returns the state's content only when its client id matches, so content is never carried across
 * clients.
 */
private fun ClientDetailUiState.contentFor(
    clientId: UUID
): ClientDetailProjection? = contentOrNull
    ?.takeIf { content -> content.client.id == clientId }

/**
 * Maps each ledger index failure kind to the matching detail failure code for the UI.
 */
internal fun ClientLedgerIndexFailure.toDetailFailure(): ClientDetailFailure = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> {
        ClientDetailFailure.LEDGER_INVALID_STORED_DATA
    }

    ClientLedgerIndexFailure.DatabaseRead -> ClientDetailFailure.LEDGER_DATABASE_READ
}

/**
 * Builds the log text for a ledger failure; the invalid-data case appends the mapping error's own
 * description after its kind tag.
 */
internal fun ClientLedgerIndexFailure.logDescription(): String = when (this) {
    is ClientLedgerIndexFailure.InvalidStoredData -> buildString {
        append("kind=Ledger.InvalidStoredData ")
        append(error.logDescription())
    }

    ClientLedgerIndexFailure.DatabaseRead -> "kind=Ledger.DatabaseRead"
}

/**
 * Observes client detail for the activated client identity and clears it again when that
 * client is deactivated. The missing, loading, refresh, and failure policy around one
 * immutable projection snapshot stays centralized here.
 */
internal class ClientDetailStateHolder(
    private val clientDetailQueries: ClientDetailQueries,
    private val logger: WarningLogger,
    ledgerState: StateFlow<ClientLedgerIndexState>,
    settingsState: StateFlow<DeviceSettingsState>,
    scope: CoroutineScope,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(
        CONFIGURATION_CHANGE_GRACE_MILLIS,
        0L,
    ),
) {
    /**
     * Starts with no client and generation 0. Equal values are conflated by MutableStateFlow, so
     * only a real change of id or generation restarts the source flow.
     */
    private val request = MutableStateFlow(ClientDetailRequest())

    // Publish the final retry outcome separately from screen state so a manual retry waits
    // for its matching attempt without reacting to unrelated UI-state replays.
    private val latestRetryOutcome = MutableStateFlow<ClientDetailRetryOutcome?>(null)

    /**
     * Last failure description written to the log; reset whenever the client changes or a retry
     * starts so the same failure is logged again for the new attempt.
     */
    private var lastReportedFailure: String? = null

    /**
     * transformLatest cancels the previous client's database observation as soon as the request
     * changes, including a generation bump for the same client.
     */
    private val source: Flow<ClientDetailSource> = request
        .transformLatest { request ->
            val clientId = request.clientId
            if (clientId == null) {
                // No client means a single Inactive event and no query at all.
                emitAll(flowOf(ClientDetailSource.Inactive))
                return@transformLatest
            }

            // Built once per request, so every emission of this observation carries the same
            // generation that retryAndAwaitResult waits for.
            val attempt = ClientDetailReadAttempt(
                clientId = clientId,
                generation = request.generation,
            )

            emitAll(
                clientDetailQueries.observe(clientId)
                    .map<EntityMappingResult<ClientDetailQuerySnapshot?>, ClientDetailSource> { result ->
                        ClientDetailSource.Result(
                            attempt = attempt,
                            result = result,
                        )
                    }
                    .catch { exception ->
                        if (exception is CancellationException) {
                            // Cancellation is rethrown so switching requests or stopping
                            // collection still tears the flow down.
                            throw exception
                        }
                        if (exception is Exception) {
                            // Ordinary exceptions become a DatabaseReadFailed event; the
                            // observation then ends, and only a new request or retry starts
                            // another read.
                            emit(
                                ClientDetailSource.DatabaseReadFailed(
                                    attempt = attempt,
                                    cause = exception,
                                ),
                            )
                        } else {
                            // Throwables that are not Exceptions, such as Errors, propagate
                            // unchanged.
                            throw exception
                        }
                    }
                    .onStart {
                        // Loading is emitted before the query's first result, so the reducer can
                        // switch to Loading or Refreshing right away.
                        emit(ClientDetailSource.Loading(attempt))
                    },
            )
        }

    /**
     * combine re-resolves on any change of source, ledger or settings, and mapLatest cancels an
     * in-flight resolve (and its projection) when a newer combination arrives. runningFold feeds
     * each update into the reducer with the previous UI state. stateIn keeps the upstream alive
     * for the grace period after the last subscriber leaves; with replay expiration 0, a later
     * subscriber starts again from Inactive.
     */
    val state: StateFlow<ClientDetailUiState> = combine(
        source,
        ledgerState,
        settingsState,
        ::ClientDetailDependencies,
    )
        .mapLatest(::resolveUpdate)
        .runningFold<ClientDetailStateUpdate, ClientDetailUiState>(
            ClientDetailUiState.Inactive,
            ::reduceAndReport,
        )
        .stateIn(
            scope = scope,
            started = sharingStarted,
            initialValue = ClientDetailUiState.Inactive,
        )

    fun activate(clientId: UUID) {
        // Activating the already requested client returns the same value, so the running
        // observation and failure log state are left untouched.
        request.update { current ->
            if (current.clientId == clientId) {
                current
            } else {
                lastReportedFailure = null
                current.copy(clientId = clientId)
            }
        }
    }

    fun deactivate(clientId: UUID) {
        // A deactivate for a client that is not the current one is ignored, so a late deactivate
        // cannot clear a newer activation.
        request.update { current ->
            if (current.clientId == clientId) {
                lastReportedFailure = null
                current.copy(clientId = null)
            } else {
                current
            }
        }
    }

    fun retry() {
        // Fire-and-forget variant; the returned attempt is discarded.
        nextRetryAttempt()
    }

    /**
     * Requests a new read attempt, rechecks the shared dependencies, and then suspends until
     * the outcome published for that specific attempt arrives. Without an active client the
     * retry fails immediately.
     */
    suspend fun retryAndAwaitResult(retrySharedDependencies: () -> Unit): ClientDetailRetryResult {
        val attempt = nextRetryAttempt() ?: return ClientDetailRetryResult.Failed
        // Called after the generation bump, so outcomes resolved from the refreshed ledger or
        // settings count toward the new attempt.
        retrySharedDependencies()
        // latestRetryOutcome still holds the previous attempt's outcome, so filtering by attempt
        // stops that stale value from completing this retry.
        return latestRetryOutcome
            .filterNotNull()
            .first { outcome -> outcome.attempt == attempt }
            .result
    }

    private fun nextRetryAttempt(): ClientDetailReadAttempt? {
        // Example: request (A, 3) becomes (A, 4) and the attempt returned is (A, 4); with no
        // client the request is unchanged and null is returned. incrementExact throws
        // ArithmeticException instead of wrapping at Long.MAX_VALUE.
        val updatedRequest = request.updateAndGet { current ->
            if (current.clientId == null) {
                current
            } else {
                current.copy(generation = Math.incrementExact(current.generation))
            }
        }
        val clientId = updatedRequest.clientId ?: return null
        lastReportedFailure = null
        return ClientDetailReadAttempt(
            clientId = clientId,
            generation = updatedRequest.generation,
        )
    }

    /**
     * Maps one combined snapshot of dependencies to a state update and, as a side effect,
     * publishes terminal outcomes for the source's attempt.
     */
    private suspend fun resolveUpdate(
        dependencies: ClientDetailDependencies,
    ): ClientDetailStateUpdate {
        val source = dependencies.source
        val update = when (source) {
            ClientDetailSource.Inactive -> ClientDetailStateUpdate.Inactive
            is ClientDetailSource.Loading -> {
                ClientDetailStateUpdate.Loading(source.attempt.clientId)
            }

            is ClientDetailSource.DatabaseReadFailed -> {
                // The exception is only described in the log text; the UI gets the generic
                // database-read failure code.
                ClientDetailStateUpdate.Failed(
                    clientId = source.attempt.clientId,
                    failure = ClientDetailFailure.DATABASE_READ,
                    logDescription = "kind=DatabaseRead ${source.cause.logDescription()}",
                )
            }

            is ClientDetailSource.Result -> {
                when (val result = source.result) {
                    is EntityMappingResult.Failure -> {
                        // Stored rows that failed to map show as invalid stored data, not as
                        // not-found.
                        ClientDetailStateUpdate.Failed(
                            clientId = source.attempt.clientId,
                            failure = ClientDetailFailure.INVALID_STORED_DATA,
                            logDescription = "kind=InvalidStoredData ${result.error.logDescription()}",
                        )
                    }

                    is EntityMappingResult.Success -> {
                        val snapshot = result.value
                        if (snapshot == null) {
                            // A successful query with no snapshot means the client does not exist.
                            ClientDetailStateUpdate.NotFound(source.attempt.clientId)
                        } else {
                            resolveSnapshot(
                                snapshot = snapshot,
                                ledgerState = dependencies.ledgerState,
                                settingsState = dependencies.settingsState,
                            )
                        }
                    }
                }
            }
        }
        // The attempt comes from the source, not from what triggered recomputation. If the ledger
        // recovers later and a Ready follows, it is published for the same attempt, and a retry
        // waiting on that attempt resumes.
        update.toRetryResultOrNull()?.let { result ->
            source.attemptOrNull?.let { attempt ->
                latestRetryOutcome.value = ClientDetailRetryOutcome(
                    attempt = attempt,
                    result = result,
                )
            }
        }
        return update
    }

    /**
     * Checks run in a fixed order: hard ledger failure, hard settings failure, missing data
     * (Loading), then projection; when both dependencies fail, the ledger failure is reported.
     */
    private suspend fun resolveSnapshot(
        snapshot: ClientDetailQuerySnapshot,
        ledgerState: ClientLedgerIndexState,
        settingsState: DeviceSettingsState,
    ): ClientDetailStateUpdate {
        val ledgerFailure = (ledgerState as? ClientLedgerIndexState.Failed)?.failure
        // A failed ledger that still holds an older index is not fatal here; it falls through to
        // ContentFailed below.
        if (ledgerFailure != null && ledgerState.indexOrNull == null) {
            return ClientDetailStateUpdate.Failed(
                clientId = snapshot.client.id,
                failure = ledgerFailure.toDetailFailure(),
                logDescription = ledgerFailure.logDescription(),
            )
        }

        if (
            settingsState is DeviceSettingsState.Failed &&
            settingsState.settingsOrNull == null
        ) {
            return ClientDetailStateUpdate.Failed(
                clientId = snapshot.client.id,
                failure = ClientDetailFailure.DEVICE_SETTINGS_READ,
                logDescription = DEVICE_SETTINGS_LOG_DESCRIPTION,
            )
        }

        // Missing index or settings without a failure means they are still loading, so the detail
        // stays Loading instead of projecting partial data.
        val ledgerIndex = ledgerState.indexOrNull
            ?: return ClientDetailStateUpdate.Loading(snapshot.client.id)
        val settings = settingsState.settingsOrNull
            ?: return ClientDetailStateUpdate.Loading(snapshot.client.id)
        // Projection runs before the soft-failure checks, so stale dependency data still yields
        // visible content alongside the failure.
        val projection = project(
            snapshot = snapshot,
            ledgerIndex = ledgerIndex,
            settings = settings,
        )

        return when {
            ledgerFailure != null -> ClientDetailStateUpdate.ContentFailed(
                content = projection,
                failure = ledgerFailure.toDetailFailure(),
                logDescription = ledgerFailure.logDescription(),
            )

            settingsState is DeviceSettingsState.Failed -> ClientDetailStateUpdate.ContentFailed(
                content = projection,
                failure = ClientDetailFailure.DEVICE_SETTINGS_READ,
                logDescription = DEVICE_SETTINGS_LOG_DESCRIPTION,
            )

            // Either dependency refreshing marks the whole detail as refreshing while still
            // showing the new projection.
            ledgerState is ClientLedgerIndexState.Refreshing ||
                settingsState is DeviceSettingsState.Refreshing -> {
                ClientDetailStateUpdate.Refreshing(projection)
            }

            else -> ClientDetailStateUpdate.Ready(projection)
        }
    }

    /**
     * Runs on the computation dispatcher and reads the clock and zone on each call, so every
     * recompute projects against the current time.
     */
    private suspend fun project(
        snapshot: ClientDetailQuerySnapshot,
        ledgerIndex: ClientLedgerIndex,
        settings: DeviceSettings,
    ): ClientDetailProjection = withContext(computationDispatcher) {
        ClientDetailProjector.project(
            client = snapshot.client,
            appointments = snapshot.appointments,
            packages = snapshot.packages,
            packageUsages = snapshot.packageUsages,
            ledgerIndex = ledgerIndex,
            areClientPackagesEnabled = settings.areClientPackagesEnabled,
            areRegularAppointmentsEnabled = settings.areRegularAppointmentsEnabled,
            now = clock.instant(),
            zoneId = zoneIdProvider.currentZoneId(),
            cancellationCheckpoint = coroutineContext::ensureActive,
        )
    }

    /**
     * Runs inside runningFold, so failure logging happens once per update in emission order before
     * reduction.
     */
    private fun reduceAndReport(
        previousState: ClientDetailUiState,
        update: ClientDetailStateUpdate,
    ): ClientDetailUiState {
        val failure = when (update) {
            is ClientDetailStateUpdate.Failed -> update.logDescription
            is ClientDetailStateUpdate.ContentFailed -> update.logDescription
            is ClientDetailStateUpdate.Ready,
            ClientDetailStateUpdate.Inactive,
            is ClientDetailStateUpdate.NotFound,
            -> {
                // Terminal non-failure updates clear the memory, so a failure that returns after a
                // success is logged again.
                lastReportedFailure = null
                null
            }

            is ClientDetailStateUpdate.Loading,
            is ClientDetailStateUpdate.Refreshing,
            -> {
                // Loading and Refreshing keep the memory, so a failure that reappears after a
                // reload is not logged twice.
                null
            }
        }
        // Example: two consecutive Failed updates with the same "kind=DatabaseRead …" text produce
        // one warning; a different description is logged at once.
        if (failure != null && failure != lastReportedFailure) {
            logger.warn(LOG_TAG, "Client detail read failed: $failure")
            lastReportedFailure = failure
        }
        return reduceClientDetailState(
            previousState = previousState,
            update = update,
        )
    }

    private companion object {
        const val LOG_TAG = "ClientDetail"
        /**
         * Upstream collection continues for 5,000 ms after the last subscriber leaves before
         * stopping.
         */
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
