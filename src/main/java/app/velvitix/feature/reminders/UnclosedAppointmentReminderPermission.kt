/*
 * Single-method check whose false result makes the coordinator treat reminders as blocked.
 */
package app.velvitix.feature.reminders

fun interface UnclosedAppointmentReminderPermission {
    fun canShowReminders(): Boolean
}
