/*
 * Reminder permission as the settings UI sees it, with UNKNOWN as the state default.
 */
package app.velvitix.feature.reminders.ui

enum class ReminderPermissionState {
    UNKNOWN,
    GRANTED,
    BLOCKED,
}
