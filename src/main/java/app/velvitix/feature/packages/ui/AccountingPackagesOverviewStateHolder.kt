/*
 * Turns the read source's stream of mapped snapshots into a StateFlow of overview UI states. Each
 * retry bumps a generation counter, and flatMapLatest cancels the running observation and starts a
 * new one. That observation emits Loading first, then one Ready or Failed load per snapshot.
 * runningFold passes each load through reduceAndReport, which logs new failures and delegates to
 * the pure reducer, so earlier content survives as Refreshing or stale Failed. Projection runs on
 * the computation dispatcher and is cancelled by mapLatest when a newer snapshot arrives.
 */
package app.velvitix.feature.packages.ui

import app.velvitix.core.common.logging.WarningLogger
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.packages.data.AccountingPackagesOverviewReadSource
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewBuildResult
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjector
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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Reduces load events without losing the last valid projection. */
internal fun reduceAccountingPackagesOverviewState(
  previousState: AccountingPackagesOverviewUiState,
  load: AccountingPackagesOverviewLoad,
): AccountingPackagesOverviewUiState =
    when (load) {
      // Any state holding content (Ready, Refreshing, or Failed with previous) becomes Refreshing
      // of that content, otherwise Loading; for example Failed(previous = null) plus Loading gives
      // Loading, and Ready(p) plus Failed(f) gives Failed(f, p).
      AccountingPackagesOverviewLoad.Loading ->
          previousState.contentOrNull?.let(AccountingPackagesOverviewUiState::Refreshing)
              ?: AccountingPackagesOverviewUiState.Loading

      is AccountingPackagesOverviewLoad.Ready ->
          AccountingPackagesOverviewUiState.Ready(load.content)

      is AccountingPackagesOverviewLoad.Failed ->
          AccountingPackagesOverviewUiState.Failed(
              failure = load.failure,
              previous = previousState.contentOrNull,
          )
    }

/**
 * Sharing runs in coroutineScope. With the default policy, upstream stops 5 seconds after the last
 * subscriber leaves. When it restarts, runningFold starts again from Loading, so content from
 * before the stop is not carried into the new fold.
 */
class AccountingPackagesOverviewStateHolder(
    private val readSource: AccountingPackagesOverviewReadSource,
    private val logger: WarningLogger,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    coroutineScope: CoroutineScope,
    private val computationDispatcher: CoroutineDispatcher,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(CONFIGURATION_CHANGE_GRACE_MILLIS),
) : AccountingPackagesOverviewPresenter {
    /**
     * Fingerprint of the last logged failure; it is cleared on Ready and on retry so the same
     * failure is logged again after either.
     */
    private var lastReportedFailure: String? = null
    /**
     * Only changes of this value matter; the initial 0 starts the first observation, and each
     * retry must store a different number because StateFlow drops equal values.
     */
    private val retryGeneration = MutableStateFlow(0L)

    /**
     * Order matters: runningFold emits its Loading seed before any load, and stateIn's initial
     * Loading covers the time before the first subscriber.
     */
    val state: StateFlow<AccountingPackagesOverviewUiState> = retryGeneration
        .flatMapLatest { observeSnapshot() }
        .runningFold(AccountingPackagesOverviewUiState.Loading, ::reduceAndReport)
        .stateIn(coroutineScope, sharingStarted, AccountingPackagesOverviewUiState.Loading)

    override val accountingPackagesOverviewState: StateFlow<AccountingPackagesOverviewUiState>
        get() = state

    fun retry() {
        lastReportedFailure = null
        // incrementExact throws ArithmeticException on Long overflow instead of wrapping to a
        // value that might equal an earlier one.
        retryGeneration.update { generation -> Math.incrementExact(generation) }
    }

    override fun retryAccountingPackagesOverview() {
        retry()
    }

    /**
     * A mapping failure becomes InvalidStoredData without running the projector. A successful
     * mapping is projected, and its result becomes either Ready or InvalidProjection.
     */
    private fun observeSnapshot(): Flow<AccountingPackagesOverviewLoad> = readSource
        .observe()
        .mapLatest { result ->
            when (result) {
                is EntityMappingResult.Failure -> AccountingPackagesOverviewLoad.Failed(
                    AccountingPackagesOverviewReadFailure.InvalidStoredData(result.error),
                )
                is EntityMappingResult.Success -> withContext(computationDispatcher) {
                    // Clock and zone are read per snapshot, so each projection uses the time at
                    // which it runs.
                    val payload = result.value
                    when (
                        val build = AccountingPackagesOverviewProjector.project(
                            packages = payload.packages,
                            clients = payload.clients,
                            usages = payload.usages,
                            now = clock.instant(),
                            zoneId = zoneIdProvider.currentZoneId(),
                        ) {
                            // Lets the projection stop early once this coroutine is cancelled.
                            coroutineContext.ensureActive()
                        }
                    ) {
                        is AccountingPackagesOverviewBuildResult.Failure -> AccountingPackagesOverviewLoad.Failed(
                            AccountingPackagesOverviewReadFailure.InvalidProjection(build.reason),
                        )
                        is AccountingPackagesOverviewBuildResult.Success -> AccountingPackagesOverviewLoad.Ready(build.projection)
                    }
                }
            }
        }
        .catch { cause ->
            // Cancellations preserve structured cancellation instead of becoming retryable database failures.
            if (cause is CancellationException) throw cause
            // Any Exception from the read source or from projection becomes DatabaseRead. After
            // that emission the flow completes, so no further snapshots arrive until retry bumps
            // the generation.
            if (cause is Exception) {
                emit(
                    AccountingPackagesOverviewLoad.Failed(
                        failure = AccountingPackagesOverviewReadFailure.DatabaseRead,
                        cause = cause,
                    ),
                )
            } else {
                // Non-Exception throwables such as Errors propagate and end the shared collection.
                throw cause
            }
        }
        .onStart { emit(AccountingPackagesOverviewLoad.Loading) }

    /**
     * Runs once per load inside runningFold: it logs first, then returns the reduced state.
     */
    private fun reduceAndReport(
        previous: AccountingPackagesOverviewUiState,
        load: AccountingPackagesOverviewLoad,
    ): AccountingPackagesOverviewUiState {
        when (load) {
            is AccountingPackagesOverviewLoad.Failed -> {
                // Identical fingerprints in a row are logged once. For example, two DatabaseRead
                // failures with the same description give one warning, but a Ready between them
                // resets the fingerprint so the second also logs.
                val fingerprint = load.failure.logDescription(load.cause)
                // Repeated collection restarts and returning subscribers emit loads again; log only new outages.
                if (fingerprint != lastReportedFailure) {
                    logger.warn(LOG_TAG, "Accounting packages read failed: $fingerprint")
                    lastReportedFailure = fingerprint
                }
            }
            is AccountingPackagesOverviewLoad.Ready -> lastReportedFailure = null
            // Loading leaves the fingerprint alone, so a failure that repeats after a restart's
            // Loading is still not logged again.
            AccountingPackagesOverviewLoad.Loading -> Unit
        }
        return reduceAccountingPackagesOverviewState(previous, load)
    }

    private companion object {
        /** Keeps the upstream subscription alive briefly after the last subscriber leaves. */
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
        const val LOG_TAG = "AccountingPackages"
    }
}
