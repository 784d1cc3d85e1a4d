/*
 * Merges persisted reminder settings from the repository with screen-only local state into one
 * NotificationSettingsUiState, and turns user actions into repository writes. Enabling reminders
 * checks the permission first; without it, it sets isRequestingPermission, which the screen turns
 * into a system prompt whose answer comes back through onPermissionRequestResult. Writes run in
 * the given scope one at a time, guarded by isSaving, and failures surface as enableFailure. The
 * action guards read notificationSettingsState.value, which holds the default initial state until
 * something collects it.
 */
package app.velvitix.feature.reminders.ui

import app.velvitix.core.preferences.DeviceSettings
import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.reminders.UnclosedAppointmentReminderPermission
import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * UI-only controls.
 */
private data class LocalState(
    val permissionState: ReminderPermissionState = ReminderPermissionState.UNKNOWN,
    val isRequestingPermission: Boolean = false,
    val isSaving: Boolean = false,
    val enableFailure: ReminderEnableFailure? = null,
)

/**
 * Lifecycle of the persisted settings read: before the first value, after a read error, or loaded.
 */
private sealed interface StoredState {
    data object Loading : StoredState

    data object Failed : StoredState

    data class Ready(
        val areRemindersEnabled: Boolean,
        val reminderTime: AppointmentReminderTime,
    ) : StoredState
}

private fun buildState(
    storedState: StoredState,
    localState: LocalState,
): NotificationSettingsUiState {
    // Both Loading and Failed fall back to reminders off and AppointmentReminderTime.DEFAULT,
    // distinguished only by isLoading and hasReadFailure.
    val readyState = storedState as? StoredState.Ready
    return NotificationSettingsUiState(
        areRemindersEnabled = readyState?.areRemindersEnabled ?: false,
        reminderTime = readyState?.reminderTime ?: AppointmentReminderTime.DEFAULT,
        permissionState = localState.permissionState,
        isLoading = storedState is StoredState.Loading,
        hasReadFailure = storedState is StoredState.Failed,
        isRequestingPermission = localState.isRequestingPermission,
        isSaving = localState.isSaving,
        enableFailure = localState.enableFailure,
    )
}

/**
 * By default, sharing keeps the upstream alive for 5 s after the last subscriber leaves, so a
 * rotation does not restart the repository read; a replay expiration of 0 resets the cached value
 * to the initial state as soon as sharing stops.
 */
internal class NotificationSettingsStateHolder(
    private val repository: DeviceSettingsRepository,
    private val permission: UnclosedAppointmentReminderPermission,
    private val coroutineScope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.WhileSubscribed(
        CONFIGURATION_CHANGE_GRACE_MILLIS,
        0L,
    ),
) : NotificationSettingsPresenter {
    private val localState = MutableStateFlow(LocalState())
    /**
     * onStart is applied after catch, so Loading is always the first emission; cancellation is
     * rethrown so a cancelled scope is not reported as a read failure.
     */
    private val storedState = repository.settings
        .map<DeviceSettings, StoredState> { settings ->
            StoredState.Ready(
                areRemindersEnabled = settings.areUnclosedAppointmentRemindersEnabled,
                reminderTime = settings.unclosedAppointmentReminderTime,
            )
        }
        .catch { error ->
            if (error is CancellationException) throw error
            // The flow completes after emitting Failed, so later repository values only arrive
            // once sharing restarts and the upstream is collected again.
            emit(StoredState.Failed)
        }
        .onStart { emit(StoredState.Loading) }

    /**
     * Each change to either source rebuilds the whole UI state through buildState.
     */
    override val notificationSettingsState: StateFlow<NotificationSettingsUiState> = combine(
        storedState,
        localState,
        ::buildState,
    ).stateIn(
        scope = coroutineScope,
        started = sharingStarted,
        initialValue = NotificationSettingsUiState(),
    )

    override fun requestRemindersEnabled(enabled: Boolean) {
        val state = notificationSettingsState.value
        // A request matching the current value is a no-op, e.g. enabling while already enabled
        // writes nothing.
        if (!state.canChangeSettings || state.areRemindersEnabled == enabled) return
        // Turning reminders off needs no permission check.
        if (!enabled) {
            write { repository.setUnclosedAppointmentRemindersEnabled(enabled = false) }
            return
        }

        // Queried live rather than taken from the cached permissionState, which may be stale.
        val permissionState = readPermissionState()
        if (permissionState == ReminderPermissionState.GRANTED) {
            localState.update { it.copy(permissionState = permissionState, enableFailure = null) }
            write { repository.setUnclosedAppointmentRemindersEnabled(enabled = true) }
        } else {
            // No write here; the enable is completed by onPermissionRequestResult, or by
            // refreshPermissionState if the grant happens in system settings.
            localState.update { it.copy(isRequestingPermission = true, enableFailure = null) }
        }
    }

    override fun onPermissionRequestResult(isGranted: Boolean) {
        // Results that arrive with no request pending are ignored, such as a late callback after
        // refreshPermissionState has already completed the request.
        if (!localState.value.isRequestingPermission) return
        // A granted prompt still counts as denied if canShowReminders returns false, leaving
        // BLOCKED with PERMISSION_DENIED.
        val grantedAndUsable = isGranted && permission.canShowReminders()
        localState.update {
            it.copy(
                permissionState = if (grantedAndUsable) {
                    ReminderPermissionState.GRANTED
                } else {
                    ReminderPermissionState.BLOCKED
                },
                isRequestingPermission = false,
                enableFailure = if (grantedAndUsable) {
                    null
                } else {
                    ReminderEnableFailure.PERMISSION_DENIED
                },
            )
        }
        // The flag is cleared first, then the write starts, so the screen stops prompting before
        // saving begins.
        if (grantedAndUsable) {
            write { repository.setUnclosedAppointmentRemindersEnabled(enabled = true) }
        }
    }

    override fun requestReminderTime(time: AppointmentReminderTime) {
        val state = notificationSettingsState.value
        // The same guard as enabling: an unchanged time is not rewritten.
        if (!state.canChangeSettings || state.reminderTime == time) return
        write { repository.setUnclosedAppointmentReminderTime(time) }
    }

    override fun refreshPermissionState() {
        val permissionState = readPermissionState()
        // A grant made outside the prompt while a request is pending finishes the enable path as
        // if the prompt had returned granted.
        if (permissionState == ReminderPermissionState.GRANTED && localState.value.isRequestingPermission) {
            onPermissionRequestResult(isGranted = true)
            return
        }
        localState.update {
            it.copy(
                permissionState = permissionState,
                enableFailure = if (permissionState == ReminderPermissionState.GRANTED) {
                    null
                } else {
                    // A non-granted refresh keeps any existing failure, so a denial message
                    // survives a return from system settings.
                    it.enableFailure
                },
            )
        }
    }

    override fun dismissEnableFailure() {
        localState.update { it.copy(enableFailure = null) }
    }

    private fun readPermissionState(): ReminderPermissionState =
        if (permission.canShowReminders()) {
            ReminderPermissionState.GRANTED
        } else {
            ReminderPermissionState.BLOCKED
        }

    // Ignores new writes while a previous one is still saving.
    private fun write(block: suspend () -> Unit) {
        // A dropped write is not queued: changing the time while an enable write is in flight
        // loses the time change.
        if (localState.value.isSaving) return
        // Set synchronously before launching, so a second call made before the coroutine runs
        // already sees it.
        localState.update { it.copy(isSaving = true) }
        coroutineScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any write failure, including a reminder time change, is reported as WRITE_FAILED
                // in enableFailure.
                localState.update {
                    it.copy(enableFailure = ReminderEnableFailure.WRITE_FAILED)
                }
            } finally {
                // Runs on success, failure and cancellation alike, so isSaving cannot stay stuck
                // at true.
                localState.update { it.copy(isSaving = false) }
            }
        }
    }

    private companion object {
        const val CONFIGURATION_CHANGE_GRACE_MILLIS = 5_000L
    }
}
