/*
 * Supplies a NotificationSettingsPresenter whose only state value has permission GRANTED and every
 * other field at its constructor default. Every method is a no-op, so enable requests, time
 * changes and permission results never reach the state.
 */
package app.velvitix.app

import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import app.velvitix.feature.reminders.ui.NotificationSettingsPresenter
import app.velvitix.feature.reminders.ui.NotificationSettingsUiState
import app.velvitix.feature.reminders.ui.ReminderPermissionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object PreviewNotificationSettingsPresenter : NotificationSettingsPresenter {
    override val notificationSettingsState: StateFlow<NotificationSettingsUiState> =
        MutableStateFlow(
            NotificationSettingsUiState(
                permissionState = ReminderPermissionState.GRANTED,
            ),
        )

    override fun requestRemindersEnabled(enabled: Boolean) = Unit

    override fun requestReminderTime(time: AppointmentReminderTime) = Unit

    /**
     * Ignores isGranted, so a denied result still leaves permissionState as GRANTED.
     */
    override fun onPermissionRequestResult(isGranted: Boolean) = Unit

    override fun refreshPermissionState() = Unit

    override fun dismissEnableFailure() = Unit
}
