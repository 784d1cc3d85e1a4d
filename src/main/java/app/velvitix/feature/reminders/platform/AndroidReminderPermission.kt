/*
 * Reports whether reminders may be shown from the app-wide notifications-enabled switch only,
 * without checking channel settings or the runtime permission.
 */
package app.velvitix.feature.reminders.platform

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.velvitix.feature.reminders.UnclosedAppointmentReminderPermission

class AndroidReminderPermission(context: Context) : UnclosedAppointmentReminderPermission {
    private val applicationContext: Context = context.applicationContext

    override fun canShowReminders(): Boolean =
        NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
}
