/*
 * Connects the notification settings screen to the Android ViewModel lifecycle by forwarding each
 * presenter call unchanged to a state holder. The holder also owns the state flow. It runs its
 * coroutines in viewModelScope, so they are cancelled when the ViewModel is cleared. The companion
 * factory builds instances from a repository and permission object supplied by the caller.
 */
package app.velvitix.feature.reminders.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.velvitix.core.preferences.DeviceSettingsRepository
import app.velvitix.feature.reminders.UnclosedAppointmentReminderPermission
import app.velvitix.feature.reminders.domain.AppointmentReminderTime

import kotlinx.coroutines.flow.StateFlow

/** ViewModel adapter only; all state logic is delegated to NotificationSettingsStateHolder. */
class NotificationSettingsViewModel(
    repository: DeviceSettingsRepository,
    permission: UnclosedAppointmentReminderPermission,
) : ViewModel(),
    NotificationSettingsPresenter {
    /**
     * Created once per ViewModel, so screen state lasts as long as the ViewModel does rather than
     * the screen.
     */
    private val holder =
        NotificationSettingsStateHolder(
            repository = repository,
            permission = permission,
            coroutineScope = viewModelScope,
        )

    /**
     * This is the holder's own flow, read once at construction, with no mapping or copying in
     * between.
     */
    override val notificationSettingsState: StateFlow<NotificationSettingsUiState> = holder.notificationSettingsState

    override fun requestRemindersEnabled(enabled: Boolean) {
        holder.requestRemindersEnabled(enabled)
    }

    override fun onPermissionRequestResult(isGranted: Boolean) {
        holder.onPermissionRequestResult(isGranted)
    }

    override fun requestReminderTime(time: AppointmentReminderTime) {
        holder.requestReminderTime(time)
    }

    override fun refreshPermissionState() {
        holder.refreshPermissionState()
    }

    override fun dismissEnableFailure() {
        holder.dismissEnableFailure()
    }

    companion object {
        fun factory(
            repository: DeviceSettingsRepository,
            permission: UnclosedAppointmentReminderPermission,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // A request for this class or any supertype passes, and any other class throws
                    // IllegalArgumentException.
                    require(modelClass.isAssignableFrom(NotificationSettingsViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    // The unchecked cast holds because the check above ensures T is this class or
                    // a supertype of it.
                    return NotificationSettingsViewModel(repository, permission) as T
                }
            }
    }
}
