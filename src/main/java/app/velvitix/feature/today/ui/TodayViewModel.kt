/*
 * Hosts a TodayStateHolder in the ViewModel scope and merges its state with the shared package,
 * ledger and regular-appointment reads into the published Today state. Each presenter call is
 * forwarded either to the holder or to the shared-read presenter. Once a ledger value is
 * available, billing is projected onto the merged state by looking up each appointment's payment
 * summary.
 */
package app.velvitix.feature.today.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.feature.scheduling.ui.SchedulingSnapshotReadPresenter
import app.velvitix.feature.today.data.TodayReadSource
import java.time.Clock
import java.util.Locale
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

internal class TodayViewModel(
    queries: TodayReadSource,
    schedulingSnapshotPresenter: SchedulingSnapshotReadPresenter,
    clock: Clock,
    zoneIdProvider: ZoneIdProvider,
    private val sharedReadPresenter: TodaySharedReadPresenter,
    locale: Locale,
    is24Hour: Boolean,
) : ViewModel(), TodayPresenter {
    private val holder = TodayStateHolder(
        queries = queries,
        schedulingSnapshotPresenter = schedulingSnapshotPresenter,
        clock = clock,
        zoneIdProvider = zoneIdProvider,
        scope = viewModelScope,
        initialLocale = locale,
        initialIs24Hour = is24Hour,
    )
    /**
     * The initial value merges the two current values synchronously, so the first read already
     * includes whatever shared state is known.
     */
    override val todayState: StateFlow<TodayUiState> =
        combine(holder.state, sharedReadPresenter.todaySharedReadState) { state, sharedState ->
            projectTodaySharedReads(state, sharedState)
        }.stateIn(
            viewModelScope,
            SHARING_STARTED,
            projectTodaySharedReads(
                state = holder.state.value,
                sharedReadState = sharedReadPresenter.todaySharedReadState.value,
            ),
        )

    companion object {
        // The locale and time format are fixed when the ViewModel is created; later changes arrive
        // through refreshTodayPresentationContext.
        fun factory(
            queries: TodayReadSource,
            schedulingSnapshotPresenter: SchedulingSnapshotReadPresenter,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            sharedReadPresenter: TodaySharedReadPresenter,
            locale: Locale,
            is24Hour: Boolean,
        ): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    TodayViewModel(
                        queries = queries,
                        schedulingSnapshotPresenter = schedulingSnapshotPresenter,
                        clock = clock,
                        zoneIdProvider = zoneIdProvider,
                        sharedReadPresenter = sharedReadPresenter,
                        locale = locale,
                        is24Hour = is24Hour,
                    )
                }
            }
        }

        // Equals 5,000 ms, the same grace as the holder's own flows.
        private const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5L * 1_000L

        // Keeps the upstream alive across configuration changes; once stopped, the
        // state falls back to its initial value right away.
        private val SHARING_STARTED = SharingStarted.WhileSubscribed(
            stopTimeoutMillis = CONFIGURATION_CHANGE_GRACE_MILLIS,
            replayExpirationMillis = 0L,
        )
    }

    override fun refreshTodayPresentationContext(locale: Locale, is24Hour: Boolean) {
        holder.refreshPresentationContext(locale, is24Hour)
    }

    override fun tickToday() = holder.tick()

    override fun retryTodayAppointments() = holder.retryAppointments()

    override fun retryTodayScheduling() = holder.retryScheduling()

    override fun retryTodaySharedReads() =
        sharedReadPresenter.retryTodaySharedReads()
}

/**
 * Shared values replace the holder's defaults first. Billing is then applied only when a ledger
 * index exists, and a refreshing or failed ledger still bills with its previous index.
 */
internal fun projectTodaySharedReads(
    state: TodayUiState,
    sharedReadState: TodaySharedReadState,
): TodayUiState {
    // The identity transform keeps the package flag as is; the ledger maps to Unit, so only its
    // loading, refreshing and failure status reaches the UI state.
    val sharedState = state.copy(
        packageSettings = sharedReadState.packageSettings.toUiState { it },
        areRegularAppointmentsEnabled = sharedReadState.areRegularAppointmentsEnabled,
        ledger = sharedReadState.ledger.toUiState { },
    )
    val ledger: ClientLedgerIndex = sharedReadState.ledger.getValueOrNull() ?: return sharedState
    return TodayBillingProjector.project(sharedState) { appointment ->
        ledger.appointmentPaymentSummary(appointment.id)
    }
}

/**
 * Returns the freshest usable value: the current one when Ready, the previous one (possibly null)
 * while Refreshing or Failed, and null while Loading.
 */
private fun <T> TodaySharedValueState<T>.getValueOrNull(): T? = when (this) {
    TodaySharedValueState.Loading -> null
    is TodaySharedValueState.Ready -> value
    is TodaySharedValueState.Refreshing -> previous
    is TodaySharedValueState.Failed -> previous
}

/**
 * Keeps showing a previous value through refreshes and failures. For example, Failed with a
 * previous value becomes Ready with hasRefreshFailure true, while Failed without one stays Failed.
 */
private fun <T, R> TodaySharedValueState<T>.toUiState(
    transform: (T) -> R,
): TodayDependencyUiState<R> = when (this) {
    TodaySharedValueState.Loading -> TodayDependencyUiState.Loading
    is TodaySharedValueState.Ready -> TodayDependencyUiState.Ready(
        value = transform(value),
        isRefreshing = false,
        hasRefreshFailure = false,
    )
    is TodaySharedValueState.Refreshing -> TodayDependencyUiState.Ready(
        value = transform(previous),
        isRefreshing = true,
        hasRefreshFailure = false,
    )
    is TodaySharedValueState.Failed -> previous
        ?.let { value ->
            TodayDependencyUiState.Ready(
                value = transform(value),
                isRefreshing = false,
                hasRefreshFailure = true,
            )
        }
        ?: TodayDependencyUiState.Failed
}
