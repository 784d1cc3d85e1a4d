package app.velvitix.feature.reminders.ui

import app.velvitix.feature.reminders.domain.AppointmentReminderTime

/**
 * Stored settings: still loading, read failed, or read with values.
 */
private sealed interface StoredState {
    data object Loading : StoredState

    data object Failed : StoredState

    data class Ready(
        val areRemindersEnabled: Boolean,
        val reminderTime: AppointmentReminderTime,
    ) : StoredState
}
