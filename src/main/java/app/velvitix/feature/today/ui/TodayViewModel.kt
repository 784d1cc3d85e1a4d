package app.velvitix.feature.today.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.velvitix.core.common.time.ZoneIdProvider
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
    /**
     * The holder runs in viewModelScope, so its work is cancelled when this ViewModel is cleared.
     */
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
     * The initial value is projected from both sources' current values, so collectors see shared
     * reads at once rather than waiting for combine's first emission.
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
        fun factory(
            queries: TodayReadSource,
            schedulingSnapshotPresenter: SchedulingSnapshotReadPresenter,
            clock: Clock,
            zoneIdProvider: ZoneIdProvider,
            sharedReadPresenter: TodaySharedReadPresenter,
            locale: Locale,
            is24Hour: Boolean,
        ): ViewModelProvider.Factory {
            // The same dependency instances are handed to every ViewModel this factory creates.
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

        // Five seconds: 5L * 1_000L = 5_000 ms.
        private const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5L * 1_000L

        // Keeps the upstream alive across configuration changes; once stopped, the
        // state falls back to its initial value right away.
        private val SHARING_STARTED = SharingStarted.WhileSubscribed(
            stopTimeoutMillis = CONFIGURATION_CHANGE_GRACE_MILLIS,
            replayExpirationMillis = 0L,
        )
    }

    /**
     * Locale and 24-hour settings passed at construction are only initial; later changes arrive
     * here.
     */
    override fun refreshTodayPresentationContext(locale: Locale, is24Hour: Boolean) {
        holder.refreshPresentationContext(locale, is24Hour)
    }

    override fun tickToday() = holder.tick()

    override fun retryTodayAppointments() = holder.retryAppointments()

    override fun retryTodayScheduling() = holder.retryScheduling()

    /**
     * Shared reads are owned by the shared presenter, not the holder, so retries go there.
     */
    override fun retryTodaySharedReads() =
        sharedReadPresenter.retryTodaySharedReads()
}
