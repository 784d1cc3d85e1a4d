package app.velvitix.feature.reminders.ui

import app.velvitix.feature.reminders.domain.AppointmentReminderTime

internal fun buildState(
    storedState: StoredState,
    localState: LocalState,
): NotificationSettingsUiState {
    // Loading and Failed both show reminders off at the DEFAULT time. The loading and error flags
    // tell these apart from a stored Ready state.
    val readyState = storedState as? StoredState.Ready
    return NotificationSettingsUiState(
        areAppointmentRemindersEnabled = readyState?.areRemindersEnabled ?: false,
        appointmentReminderTime = readyState?.reminderTime ?: AppointmentReminderTime.DEFAULT,
        permissionState = localState.permissionState,
        isPreferenceLoading = storedState is StoredState.Loading,
        isPreferenceError = storedState is StoredState.Failed,
        isRequestingPermission = localState.isRequestingPermission,
        isSaving = localState.isSaving,
        enableFailure = localState.enableFailure,
    )
}
