package app.velvitix.feature.reminders

/**
 * Checked on every state read; false blocks reminders and cancels the alarm.
 */
internal interface UnclosedAppointmentReminderPermission {
    fun canShowReminders(): Boolean
}
