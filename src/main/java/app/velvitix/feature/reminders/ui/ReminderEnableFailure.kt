/*
 * Reasons that a request to enable reminders failed, kept in the UI state's enableFailure.
 */
package app.velvitix.feature.reminders.ui

enum class ReminderEnableFailure {
    PERMISSION_DENIED,
    WRITE_FAILED,
}
