/*
 * Contract between the notification settings screen and its logic: one observable UI state plus
 * the user and permission events that change it.
 */
package app.velvitix.feature.reminders.ui

import app.velvitix.feature.reminders.domain.AppointmentReminderTime
import kotlinx.coroutines.flow.StateFlow

interface NotificationSettingsPresenter {
    val notificationSettingsState: StateFlow<NotificationSettingsUiState>

    fun requestRemindersEnabled(enabled: Boolean)

    fun dismissEnableFailure()

    fun refreshPermissionState()

    fun onPermissionRequestResult(isGranted: Boolean)

    fun requestReminderTime(time: AppointmentReminderTime)
}
