/*
 * Reminder reconciliation and a startup readiness wait for an activity. The first function reruns
 * reconciliation while the activity is at least STARTED, whenever reminder settings or
 * appointments change or product activity updates. The second suspends until settings have loaded
 * and, after onboarding, every Today source has stopped loading.
 */
package app.velvitix.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.velvitix.app.environment.AppContainer
import app.velvitix.app.environment.DeviceSettingsState
import app.velvitix.feature.reminders.UnclosedAppointmentReminderCoordinator
import app.velvitix.feature.today.ui.TodayDependencyUiState
import app.velvitix.feature.today.ui.TodaySourceUiState
import app.velvitix.feature.today.ui.TodayUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

internal fun ComponentActivity.observeUnclosedAppointmentReminderTriggers(
    appContainer: AppContainer,
    isProductActive: Flow<Boolean>,
) {
    val reminders: UnclosedAppointmentReminderCoordinator = appContainer.unclosedAppointmentReminderCoordinator
    // Only the enabled flag and minute-of-day pair are kept, so distinctUntilChanged drops
    // settings updates that change neither.
    val reminderSettings = appContainer.deviceSettingsRepository.settings
        .map { settings ->
            settings.areUnclosedAppointmentRemindersEnabled to
                settings.unclosedAppointmentReminderMinuteOfDay
        }
        .distinctUntilChanged()

    lifecycleScope.launch {
        // Collection stops below STARTED and restarts on return, so each restart reconciles again
        // once the product is active.
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            combine(
                reminderSettings,
                appContainer.appointmentChangeSignal.changes.onStart { emit(Unit) },
                isProductActive,
            ) { _, _, productReady -> productReady }
                .catch { }
                .collect { productActive ->
                    if (!productActive) return@collect
                    // Cancellation is rethrown so lifecycle stops end the loop. Other failures are
                    // dropped, and the next trigger retries.
                    try {
                        reminders.reconcile()
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (error: Exception) {
                        // Reconciliation failures are ignored.
                    }
                }
        }
    }
}

internal suspend fun awaitBenchmarkFullyDrawnReadiness(
    deviceSettingsStates: Flow<DeviceSettingsState>,
    todayStates: Flow<TodayUiState>,
) {
    val settings = deviceSettingsStates
        .first { state -> state !is DeviceSettingsState.Loading }
        .settingsOrNull
    // Comparing with true also returns early when settings is null.
    if (settings?.hasCompletedOnboarding != true) return

    todayStates.first { state ->
        state.appointments !is TodaySourceUiState.Loading &&
            state.scheduling !is TodaySourceUiState.Loading &&
            state.packageSettings !is TodayDependencyUiState.Loading &&
            state.ledger !is TodayDependencyUiState.Loading
    }
}
