/*
 * Holds the reminder settings screen state as one immutable value; busy and failure flags sit
 * beside the settings, and computed properties combine them for the UI.
 */
package app.velvitix.feature.reminders.ui

import app.velvitix.feature.reminders.domain.AppointmentReminderTime

/** Starts in the loading state; settings can only be changed once loading is done and nothing is pending. */
data class NotificationSettingsUiState(
    val areRemindersEnabled: Boolean = false,
    val reminderTime: AppointmentReminderTime = AppointmentReminderTime.DEFAULT,
    val permissionState: ReminderPermissionState = ReminderPermissionState.UNKNOWN,
    val isLoading: Boolean = true,
    val hasReadFailure: Boolean = false,
    val isRequestingPermission: Boolean = false,
    val isSaving: Boolean = false,
    val enableFailure: ReminderEnableFailure? = null,
) {
    /**
     * A failed read also blocks changes, even after loading has finished.
     */
    val canChangeSettings: Boolean
        get() = !isLoading && !hasReadFailure && !isSaving && !isRequestingPermission

    /**
     * True only when reminders are on and permission is BLOCKED, so UNKNOWN never counts as
     * blocked.
     */
    val isBlockedBySystem: Boolean
        get() = areRemindersEnabled && permissionState == ReminderPermissionState.BLOCKED

    val isReminderTimeVisible: Boolean
        get() = areRemindersEnabled
}
