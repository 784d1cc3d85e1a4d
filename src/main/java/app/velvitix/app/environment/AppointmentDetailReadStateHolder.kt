/*
 * Turns a requested appointment id into a stream of UI state for the appointment detail. activate,
 * deactivate and retry only edit one request flow, and flatMapLatest restarts the database
 * observation whenever the id or retry generation changes, emitting Loading first. Each source
 * value is combined with the latest ledger index and device settings states and resolved into an
 * update. The update is folded with the previous UI state, so content already shown for the same
 * appointment survives reloads and failures. Settled updates are also published with their
 * attempt, so retryAndAwaitResult can wait for the outcome of its own retry.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.repository.ClientLedgerIndexFailure
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import app.velvitix.feature.appointments.ui.AppointmentDetailReadFailure
import app.velvitix.feature.appointments.ui.AppointmentDetailReadRetryResult
import app.velvitix.feature.appointments.ui.AppointmentDetailReadUiState
import java.util.UUID
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.feature.appointments.data.AppointmentDetailReadSnapshot
import app.velvitix.feature.appointments.data.AppointmentDetailReadSource
import app.velvitix.feature.appointments.domain.AppointmentDetailProjector
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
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
import kotlinx.coroutines.withContext

/**
 * Inactive has no attempt, so resolveUpdate never records a retry outcome for it.
 */
internal val AppointmentDetailSource.attemptOrNull: AppointmentDetailReadAttempt?
    get() = when (this) {
        AppointmentDetailSource.Inactive -> null
        is AppointmentDetailSource.Loading -> attempt
        is AppointmentDetailSource.Result -> attempt
        is AppointmentDetailSource.DatabaseReadFailed -> attempt
    }

/**
 * Only settled updates map to a result; Loading, Refreshing and Inactive return null, so a retry
 * waiter keeps waiting through them, and ContentFailed counts as Failed although content stays
 * visible.
 */
internal fun AppointmentDetailStateUpdate.toRetryResultOrNull(): AppointmentDetailReadRetryResult? = when (this) {
    AppointmentDetailStateUpdate.Inactive,
    is AppointmentDetailStateUpdate.Loading,
    is AppointmentDetailStateUpdate.Refreshing,
    -> null

    is AppointmentDetailStateUpdate.Ready ->
        AppointmentDetailReadRetryResult.Ready(content)

    is AppointmentDetailStateUpdate.ContentFailed,
    is AppointmentDetailStateUpdate.Failed,
    -> AppointmentDetailReadRetryResult.Failed

    is AppointmentDetailStateUpdate.NotFound ->
        AppointmentDetailReadRetryResult.NotFound
}

/**
 * Every update replaces the state outright except Loading and Failed, which reuse previous content
 * for the same appointment. For example, Ready(content of A) followed by Loading(A) gives
 * Refreshing(content of A), while Loading(B) gives Loading(B).
 */
internal fun reduceAppointmentDetailState(
    previousState: AppointmentDetailReadUiState,
    update: AppointmentDetailStateUpdate,
): AppointmentDetailReadUiState = when (update) {
    AppointmentDetailStateUpdate.Inactive -> AppointmentDetailReadUiState.Inactive
    is AppointmentDetailStateUpdate.Loading ->
        previousState.contentFor(update.appointmentId)?.let { content ->
            AppointmentDetailReadUiState.Refreshing(content)
        } ?: AppointmentDetailReadUiState.Loading(update.appointmentId)

    is AppointmentDetailStateUpdate.Ready ->
        AppointmentDetailReadUiState.Ready(update.content)

    is AppointmentDetailStateUpdate.Refreshing ->
        AppointmentDetailReadUiState.Refreshing(update.content)

    is AppointmentDetailStateUpdate.ContentFailed ->
        AppointmentDetailReadUiState.Failed(
            appointmentId = update.content.appointment.id,
            failure = update.failure,
            previous = update.content,
        )

    is AppointmentDetailStateUpdate.Failed ->
        AppointmentDetailReadUiState.Failed(
            appointmentId = update.appointmentId,
            failure = update.failure,
            previous = previousState.contentFor(update.appointmentId),
        )

    is AppointmentDetailStateUpdate.NotFound ->
        AppointmentDetailReadUiState.NotFound(update.appointmentId)
}

/**
 * Previous content is returned only when it belongs to the given appointment, so one appointment's
 * content never leaks into another's state.
 */
private fun AppointmentDetailReadUiState.contentFor(
    appointmentId: UUID,
): AppointmentDetailProjection? =
    contentOrNull?.takeIf { it.appointment.id == appointmentId }

internal fun ClientLedgerIndexFailure.toAppointmentDetailFailure(): AppointmentDetailReadFailure =
    when (this) {
        is ClientLedgerIndexFailure.InvalidStoredData ->
            AppointmentDetailReadFailure.LEDGER_INVALID_STORED_DATA

        ClientLedgerIndexFailure.DatabaseRead ->
            AppointmentDetailReadFailure.LEDGER_DATABASE_READ
    }

/**
 * By default the shared upstream keeps running for CONFIGURATION_CHANGE_GRACE_MILLIS after the
 * last subscriber leaves, and the zero replay expiration resets the cached state to Inactive as
 * soon as sharing stops.
 */
internal class AppointmentDetailReadStateHolder(
    private val queries: AppointmentDetailReadSource,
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
     * Any change to the id or the generation restarts the source below.
     */
    private val request = MutableStateFlow(AppointmentDetailReadRequest())
    /**
     * Written for every settled update, not only after retries, and matched by attempt in
     * retryAndAwaitResult.
     */
    private val latestRetryOutcome = MutableStateFlow<AppointmentDetailRetryOutcome?>(null)

    /**
     * flatMapLatest cancels the previous observation, so each new request value starts a fresh
     * query tagged with its own id and generation.
     */
    private val source = request.flatMapLatest { current ->
        val appointmentId = current.appointmentId
        if (appointmentId == null) {
            flowOf(AppointmentDetailSource.Inactive)
        } else {
            val attempt = AppointmentDetailReadAttempt(appointmentId, current.generation)
            queries.observe(appointmentId)
                .map { result ->
                    AppointmentDetailSource.Result(
                        attempt = attempt,
                        result = result,
                    ) as AppointmentDetailSource
                }
                .catch { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Ordinary exceptions become DatabaseReadFailed instead of ending the state
                    // stream, while cancellation and Errors are rethrown. This inner flow then
                    // stays finished until the request changes, for example on retry.
                    if (throwable is Exception) {
                        emit(AppointmentDetailSource.DatabaseReadFailed(attempt))
                    } else {
                        throw throwable
                    }
                }
                .onStart { emit(AppointmentDetailSource.Loading(attempt)) }
        }
    }

    /**
     * combine re-resolves on any dependency change. mapLatest cancels a resolution still running
     * when newer dependencies arrive, and runningFold starts from Inactive, passing each previous
     * UI state to the reducer.
     */
    val state: StateFlow<AppointmentDetailReadUiState> = combine(
        source,
        ledgerState,
        settingsState,
    ) { sourceState, ledger, deviceSettings ->
        AppointmentDetailDependencies(
            source = sourceState,
            ledgerState = ledger,
            settingsState = deviceSettings,
        )
    }.mapLatest { dependencies ->
        resolveUpdate(dependencies)
    }.runningFold(
        AppointmentDetailReadUiState.Inactive,
        ::reduceAppointmentDetailState,
    ).stateIn(
        scope = scope,
        started = sharingStarted,
        initialValue = AppointmentDetailReadUiState.Inactive,
    )

    /**
     * An equal request value does not re-emit, so activating the current id again does not restart
     * the read; the generation carries over to a new id.
     */
    fun activate(appointmentId: UUID) {
        request.update { current ->
            if (current.appointmentId == appointmentId) current else {
                current.copy(appointmentId = appointmentId)
            }
        }
    }

    /**
     * Deactivating any id other than the current one is ignored, so it cannot clear a newer
     * activation.
     */
    fun deactivate(appointmentId: UUID) {
        request.update { current ->
            if (current.appointmentId == appointmentId) {
                current.copy(appointmentId = null)
            } else {
                current
            }
        }
    }

    /**
     * The new generation restarts the read; this does nothing while no appointment is active.
     */
    fun retry() {
        nextRetryAttempt()
    }

    /**
     * Outcomes are produced only while state is collected, because resolution runs inside that
     * shared flow.
     */
    suspend fun retryAndAwaitResult(
        expectedAppointmentId: UUID,
        retrySharedDependencies: () -> Unit,
    ): AppointmentDetailReadRetryResult {
        val attempt = nextRetryAttempt() ?: return AppointmentDetailReadRetryResult.Failed
        if (attempt.appointmentId != expectedAppointmentId) {
            return AppointmentDetailReadRetryResult.Failed
        }
        // The StateFlow replays its current value, so an outcome published before first subscribes
        // still matches.
        retrySharedDependencies()
        // Waits for the outcome that belongs to this exact retry attempt.
        return latestRetryOutcome
            .filterNotNull()
            .first { it.attempt == attempt }
            .result
    }

    /**
     * The generation is incremented atomically and returned with the id; with no active id the
     * request is unchanged and null is returned. Math.incrementExact throws ArithmeticException
     * rather than wrapping at Long.MAX_VALUE.
     */
    private fun nextRetryAttempt(): AppointmentDetailReadAttempt? {
        val updated = request.updateAndGet { current ->
            if (current.appointmentId == null) {
                current
            } else {
                current.copy(generation = Math.incrementExact(current.generation))
            }
        }
        return updated.appointmentId?.let { appointmentId ->
            AppointmentDetailReadAttempt(appointmentId, updated.generation)
        }
    }

    /**
     * Source status is checked first, and only a found, non-deleted appointment reaches the ledger
     * and settings checks. Mapping failures give INVALID_STORED_DATA, and query exceptions give
     * DATABASE_READ.
     */
    internal suspend fun resolveUpdate(
        dependencies: AppointmentDetailDependencies,
    ): AppointmentDetailStateUpdate {
        val source = dependencies.source
        val update = when (source) {
            AppointmentDetailSource.Inactive -> AppointmentDetailStateUpdate.Inactive
            is AppointmentDetailSource.Loading -> {
                AppointmentDetailStateUpdate.Loading(source.attempt.appointmentId)
            }
            is AppointmentDetailSource.DatabaseReadFailed -> {
                AppointmentDetailStateUpdate.Failed(
                    appointmentId = source.attempt.appointmentId,
                    failure = AppointmentDetailReadFailure.DATABASE_READ,
                )
            }
            is AppointmentDetailSource.Result -> when (val result = source.result) {
                is EntityMappingResult.Failure -> AppointmentDetailStateUpdate.Failed(
                    appointmentId = source.attempt.appointmentId,
                    failure = AppointmentDetailReadFailure.INVALID_STORED_DATA,
                )
                is EntityMappingResult.Success -> {
                    val snapshot = result.value
                    // A missing row and a deleted appointment both count as NotFound.
                    if (snapshot == null || snapshot.appointment.isDeleted) {
                        AppointmentDetailStateUpdate.NotFound(source.attempt.appointmentId)
                    } else {
                        resolveSnapshot(
                            requestedAppointmentId = source.attempt.appointmentId,
                            snapshot = snapshot,
                            ledgerState = dependencies.ledgerState,
                            settingsState = dependencies.settingsState,
                        )
                    }
                }
            }
        }
        // For example, after a retry to generation 4, a Ready update from that source completes a
        // waiter holding (id, 4), while an outcome tagged with generation 3 does not.
        val retryResult = update.toRetryResultOrNull()
        val attempt = source.attemptOrNull
        if (retryResult != null && attempt != null) {
            latestRetryOutcome.value = AppointmentDetailRetryOutcome(
                attempt = attempt,
                result = retryResult,
            )
        }
        return update
    }

    /**
     * Failures without usable data are tested before the null checks, so a failed ledger or
     * settings state holding no value reports Failed instead of staying in Loading.
     */
    private suspend fun resolveSnapshot(
        requestedAppointmentId: UUID,
        snapshot: AppointmentDetailReadSnapshot,
        ledgerState: ClientLedgerIndexState,
        settingsState: DeviceSettingsState,
    ): AppointmentDetailStateUpdate {
        if (snapshot.appointment.id != requestedAppointmentId) {
            return AppointmentDetailStateUpdate.NotFound(requestedAppointmentId)
        }
        // A failed ledger that still holds an index is not fatal: content is built from that index
        // and reported as ContentFailed.
        val ledgerFailure = (ledgerState as? ClientLedgerIndexState.Failed)?.failure
        if (ledgerFailure != null && ledgerState.indexOrNull == null) {
            return AppointmentDetailStateUpdate.Failed(
                appointmentId = requestedAppointmentId,
                failure = ledgerFailure.toAppointmentDetailFailure(),
            )
        }
        if (settingsState is DeviceSettingsState.Failed && settingsState.settingsOrNull == null) {
            return AppointmentDetailStateUpdate.Failed(
                appointmentId = requestedAppointmentId,
                failure = AppointmentDetailReadFailure.DEVICE_SETTINGS_READ,
            )
        }
        // A value that is absent without any failure has not loaded yet, so the update stays
        // Loading.
        val index = ledgerState.indexOrNull
            ?: return AppointmentDetailStateUpdate.Loading(requestedAppointmentId)
        val settings = settingsState.settingsOrNull
            ?: return AppointmentDetailStateUpdate.Loading(requestedAppointmentId)
        // A non-cancellation exception becomes Failed, and a null projection gives
        // INVALID_STORED_DATA.
        val projection = try {
            project(
                snapshot = snapshot,
                ledgerIndex = index,
                areClientPackagesEnabled = settings.areClientPackagesEnabled,
                areRegularAppointmentsEnabled = settings.areRegularAppointmentsEnabled,
            )
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            return AppointmentDetailStateUpdate.Failed(
                appointmentId = requestedAppointmentId,
                failure = AppointmentDetailReadFailure.DEVICE_SETTINGS_READ,
            )
        }
            ?: return AppointmentDetailStateUpdate.Failed(
                appointmentId = requestedAppointmentId,
                failure = AppointmentDetailReadFailure.INVALID_STORED_DATA,
            )
        ledgerFailure?.let {
            return AppointmentDetailStateUpdate.ContentFailed(
                content = projection,
                failure = it.toAppointmentDetailFailure(),
            )
        }
        if (settingsState is DeviceSettingsState.Failed) {
            return AppointmentDetailStateUpdate.ContentFailed(
                content = projection,
                failure = AppointmentDetailReadFailure.DEVICE_SETTINGS_READ,
            )
        }
        // Refreshing in either dependency marks the content Refreshing; it is Ready only when
        // neither dependency has failed or is refreshing.
        return when {
            ledgerState is ClientLedgerIndexState.Refreshing ||
                settingsState is DeviceSettingsState.Refreshing -> {
                AppointmentDetailStateUpdate.Refreshing(projection)
            }
            else -> AppointmentDetailStateUpdate.Ready(projection)
        }
    }

    /**
     * The zone is read once and also serves as the fallback when the snapshot has no schedule
     * zone. The callback throws once this coroutine is cancelled, for example by mapLatest, so the
     * projector can stop early wherever it calls it.
     */
    private suspend fun project(
        snapshot: AppointmentDetailReadSnapshot,
        ledgerIndex: ClientLedgerIndex,
        areClientPackagesEnabled: Boolean,
        areRegularAppointmentsEnabled: Boolean,
    ): AppointmentDetailProjection? {
        return withContext(computationDispatcher) {
            val appZone = zoneIdProvider.currentZoneId()
            AppointmentDetailProjector.project(
                snapshot,
                ledgerIndex,
                areClientPackagesEnabled,
                areRegularAppointmentsEnabled,
                clock.instant(),
                appZone,
                snapshot.scheduleZoneId ?: appZone,
            ) { coroutineContext.ensureActive() }
        }
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
