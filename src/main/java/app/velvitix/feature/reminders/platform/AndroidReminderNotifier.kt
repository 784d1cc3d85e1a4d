/*
 * Posts the single reminder notification built from a planner Notification, which opens the app
 * when tapped. show first checks the app-level notification switch through the injected permission
 * and, on Android 13 and later, the POST_NOTIFICATIONS grant, and returns silently if either is
 * missing. It then makes sure the reminder channel exists and posts under a fixed ID, so each
 * reminder replaces the one shown before.
 */
package app.velvitix.feature.reminders.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.velvitix.R
import app.velvitix.feature.reminders.UnclosedAppointmentReminderNotifier
import app.velvitix.feature.reminders.UnclosedAppointmentReminderPermission
import app.velvitix.feature.reminders.domain.UnclosedAppointmentReminderPlanner

class AndroidReminderNotifier(
    context: Context,
    private val permission: UnclosedAppointmentReminderPermission
) : UnclosedAppointmentReminderNotifier {
    private val applicationContext: Context = context.applicationContext

    override fun show(notification: UnclosedAppointmentReminderPlanner.Notification) {
        if (!permission.canShowReminders()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // This runs on every show. Creating a channel whose ID already exists does not make a
        // duplicate, so the same call also covers first use.
        notificationManager.createNotificationChannel(reminderChannel())
        val notificationCompat = NotificationCompat.Builder(
            applicationContext,
            UNCLOSED_APPOINTMENT_REMINDER_CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_bell)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(launchAppPendingIntent())
            .build()
        try {
            notificationManager.notify(UNCLOSED_APPOINTMENT_REMINDER_NOTIFICATION_ID, notificationCompat)
        } catch (_: SecurityException) {
            // Showing the reminder is best-effort only.
        }
    }

    private fun reminderChannel(): NotificationChannel =
        NotificationChannel(
            UNCLOSED_APPOINTMENT_REMINDER_CHANNEL_ID,
            applicationContext.getString(R.string.reminders_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = applicationContext.getString(R.string.reminders_channel_description)
        }

    /**
     * Returns null when the package manager finds no launcher entry for this app.
     */
    private fun launchAppPendingIntent(): PendingIntent? {
        val launchIntent = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: return null
        return PendingIntent.getActivity(
            applicationContext,
            CONTENT_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private companion object {
        const val UNCLOSED_APPOINTMENT_REMINDER_NOTIFICATION_ID = 19794
        /**
         * Request code for the tap intent; with FLAG_UPDATE_CURRENT the same PendingIntent is
         * reused across reminders.
         */
        const val CONTENT_REQUEST_CODE = 19795
    }
}
