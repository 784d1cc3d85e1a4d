/*
 * Single-method callback that displays a planner-built notification about unclosed appointments.
 */
package app.velvitix.feature.reminders

import app.velvitix.feature.reminders.domain.UnclosedAppointmentReminderPlanner

fun interface UnclosedAppointmentReminderNotifier {
    fun show(notification: UnclosedAppointmentReminderPlanner.Notification)
}
