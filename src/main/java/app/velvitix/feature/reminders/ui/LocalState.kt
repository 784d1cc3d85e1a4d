package app.velvitix.feature.reminders.ui

/**
 * UI-only controls.
 */
private data class LocalState(
    val permissionState: ReminderPermissionState = ReminderPermissionState.UNKNOWN,
    val isRequestingPermission: Boolean = false,
    val isSaving: Boolean = false,
    val enableFailure: ReminderEnableFailure? = null,
)
