/*
 * Turns the selected client package id into a UI state stream by pairing a database query with the
 * shared ledger index state. activate, deactivate and retry only edit one request flow, and each
 * change restarts the query, which emits Loading first and turns read failures into source
 * variants. Each source is paired with the latest ledger state, resolved into an update, folded
 * into UI state and shared through stateIn. Retry outcomes are published per attempt, so
 * retryAndAwaitResult can suspend until the attempt it started resolves.
 */
package app.velvitix.app.environment

import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.feature.packages.data.ClientPackageQueries
import app.velvitix.feature.packages.data.ClientPackageQuerySnapshot
import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import app.velvitix.feature.packages.domain.ClientPackageDetailProjector
import app.velvitix.feature.packages.ui.ClientPackageReadFailure
import app.velvitix.feature.packages.ui.ClientPackageReadRetryResult
import app.velvitix.feature.packages.ui.ClientPackageReadUiState
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.withContext

internal class ClientPackageReadStateHolder(
    private val queries: ClientPackageQueries,
    ledgerState: StateFlow<ClientLedgerIndexState>,
    scope: CoroutineScope,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS, 0L),
) {
    /**
     * Holds the active package id and a generation counter; any change to either one restarts the
     * source query.
     */
    private val request = MutableStateFlow(ClientPackageReadRequest())
    private val latestRetryOutcome = MutableStateFlow<ClientPackageRetryOutcome?>(null)
    /**
     * transformLatest cancels the previous query when the request changes, so results for a
     * package that was switched away from are never emitted.
     */
    private val source: Flow<ClientPackageSource> = request.transformLatest { currentRequest ->
        val packageId = currentRequest.packageId
        if (packageId == null) {
            emit(ClientPackageSource.Inactive)
        } else {
            // Tagging every emission with the generation lets retry waiters tell their own
            // attempt's result from an earlier one for the same package.
            val attempt = ClientPackageReadAttempt(packageId, currentRequest.generation)
            emitAll(
                queries.observe(packageId)
                    .map<EntityMappingResult<ClientPackageQuerySnapshot?>, ClientPackageSource> { mappingResult ->
                        ClientPackageSource.Result(attempt, mappingResult)
                    }
                    .catch { throwable ->
                        if (throwable is CancellationException) throw throwable
                        // catch only sees upstream failures, so the Loading emitted by the onStart
                        // below is not covered. Exceptions become a source failure, and other
                        // throwables still propagate.
                        if (throwable is Exception) {
                            emit(ClientPackageSource.DatabaseReadFailed(attempt))
                        } else {
                            throw throwable
                        }
                    }
                    .onStart { emit(ClientPackageSource.Loading(attempt)) },
            )
        }
    }

    /**
     * Whenever the source or the ledger changes, the pair is resolved again. mapLatest cancels an
     * unfinished resolve, projection included, once a newer pair arrives. runningFold then merges
     * each update into the previous UI state.
     */
    val state: StateFlow<ClientPackageReadUiState> = source
        .combine(ledgerState) { source, ledgerState ->
            ClientPackageDependencies(source = source, ledgerState = ledgerState)
        }
        .mapLatest(::resolveUpdate)
        .runningFold(
            initial = ClientPackageReadUiState.Inactive,
            operation = ::reduceClientPackageState,
        )
        .stateIn(scope, sharingStarted, ClientPackageReadUiState.Inactive)

    /**
     * Activating the same id changes nothing, so the query is not restarted. A new id keeps the
     * current generation.
     */
    fun activate(packageId: UUID) {
        request.update { current ->
            if (current.packageId == packageId) current else current.copy(packageId = packageId)
        }
    }

    /**
     * Only clears the request if it still names this id, so a late deactivate for an old package
     * cannot clear a newer one.
     */
    fun deactivate(packageId: UUID) {
        request.update { current ->
            if (current.packageId == packageId) current.copy(packageId = null) else current
        }
    }

    fun retry() {
        nextRetryAttempt()
    }

    suspend fun retryAndAwaitResult(
        expectedPackageId: UUID,
        retrySharedDependencies: () -> Unit,
    ): ClientPackageReadRetryResult {
        // With no active package there is nothing to retry, so this fails at once.
        val attempt = nextRetryAttempt() ?: return ClientPackageReadRetryResult.Failed
        // The generation has already been bumped here, so the query restarts even though the
        // caller receives Failed.
        if (attempt.packageId != expectedPackageId) return ClientPackageReadRetryResult.Failed
        retrySharedDependencies()
        // Outcomes are published only from resolveUpdate, so this waits until state is being
        // collected. A matching outcome set before collection starts is still seen unless a later
        // one overwrites it.
        return latestRetryOutcome
            .filterNotNull()
            .first { it.attempt == attempt }
            .result
    }

    // A new generation for the active package restarts its source flow.
    private fun nextRetryAttempt(): ClientPackageReadAttempt? {
        var retryTarget: ClientPackageReadAttempt? = null
        // update may run this lambda more than once under contention, so retryTarget is set on
        // every run, including the reset to null.
        request.update { current ->
            val packageId = current.packageId ?: run {
                retryTarget = null
                return@update current
            }
            // Throws ArithmeticException on overflow instead of wrapping to a generation that was
            // already used.
            val nextGeneration = Math.incrementExact(current.generation)
            retryTarget = ClientPackageReadAttempt(packageId, nextGeneration)
            current.copy(generation = nextGeneration)
        }
        return retryTarget
    }

    private suspend fun resolveUpdate(dependencies: ClientPackageDependencies): ClientPackageStateUpdate {
        val source = dependencies.source
        val update = when (source) {
            ClientPackageSource.Inactive -> ClientPackageStateUpdate.Inactive
            is ClientPackageSource.Loading -> ClientPackageStateUpdate.Loading(source.attempt.packageId)
            is ClientPackageSource.DatabaseReadFailed -> ClientPackageStateUpdate.Failed(
                packageId = source.attempt.packageId,
                failure = ClientPackageReadFailure.DATABASE_READ,
            )
            is ClientPackageSource.Result -> when (val mapping = source.result) {
                is EntityMappingResult.Failure -> ClientPackageStateUpdate.Failed(
                    packageId = source.attempt.packageId,
                    failure = ClientPackageReadFailure.INVALID_STORED_DATA,
                )
                is EntityMappingResult.Success -> {
                    val snapshot = mapping.value
                    if (snapshot == null) {
                        ClientPackageStateUpdate.NotFound(source.attempt.packageId)
                    } else {
                        resolveSnapshot(
                            requestedPackageId = source.attempt.packageId,
                            snapshot = snapshot,
                            ledgerState = dependencies.ledgerState,
                        )
                    }
                }
            }
        }
        // An outcome is recorded only when the update maps to a retry result and the source
        // carries an attempt; Inactive has no attempt.
        update.toRetryResultOrNull()?.let { result ->
            source.attemptOrNull?.let { attempt ->
                latestRetryOutcome.value = ClientPackageRetryOutcome(
                    attempt = attempt,
                    result = result,
                )
            }
        }
        return update
    }

    private suspend fun resolveSnapshot(
        requestedPackageId: UUID,
        snapshot: ClientPackageQuerySnapshot,
        ledgerState: ClientLedgerIndexState,
    ): ClientPackageStateUpdate {
        // A snapshot for a different id is treated as not found instead of being shown under the
        // requested id.
        if (snapshot.clientPackage.id != requestedPackageId) {
            return ClientPackageStateUpdate.NotFound(requestedPackageId)
        }
        val ledgerFailure = (ledgerState as? ClientLedgerIndexState.Failed)?.failure
        // A failed ledger with no index left cannot back a projection, so the whole read fails. A
        // failed ledger that still has an index falls through to ContentFailed.
        if (ledgerFailure != null && ledgerState.indexOrNull == null) {
            return ClientPackageStateUpdate.Failed(
                packageId = requestedPackageId,
                failure = ledgerFailure.toPackageReadFailure(),
            )
        }
        // A ledger with no index that has not failed is still loading, so the package waits with
        // it.
        val ledgerIndex = ledgerState.indexOrNull
            ?: return ClientPackageStateUpdate.Loading(requestedPackageId)
        // A null projection from the projector is reported as not found.
        val detail = project(snapshot, ledgerIndex)
            ?: return ClientPackageStateUpdate.NotFound(requestedPackageId)
        return when {
            // Stale content stays visible while the ledger failure is reported alongside it.
            ledgerFailure != null -> ClientPackageStateUpdate.ContentFailed(
                content = detail,
                failure = ledgerFailure.toPackageReadFailure(),
            )
            ledgerState is ClientLedgerIndexState.Refreshing -> ClientPackageStateUpdate.Refreshing(detail)
            else -> ClientPackageStateUpdate.Ready(detail)
        }
    }

    private suspend fun project(
        snapshot: ClientPackageQuerySnapshot,
        ledgerIndex: ClientLedgerIndex,
    ): ClientPackageDetailProjection? = withContext(computationDispatcher) {
        // Lets the projection stop early once this coroutine is cancelled.
        val context = currentCoroutineContext()
        // Time and zone are read on each projection, so every resolve uses the current instant.
        ClientPackageDetailProjector.project(
            clientPackage = snapshot.clientPackage,
            client = snapshot.client,
            packageUsages = snapshot.packageUsages,
            appointments = snapshot.appointments,
            ledgerIndex = ledgerIndex,
            now = clock.instant(),
            zoneId = zoneIdProvider.currentZoneId(),
            cancellationCheckpoint = context::ensureActive,
        )
    }

    private companion object {
        /**
         * The 5 second stop timeout keeps the upstream query alive across the quick unsubscribe
         * and resubscribe of a configuration change.
         */
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
