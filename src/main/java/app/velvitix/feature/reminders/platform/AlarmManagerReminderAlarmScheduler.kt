/*
 * Schedules and cancels one wake-up alarm that broadcasts to
 * UnclosedAppointmentReminderAlarmReceiver and carries the delivery instant as an extra. Both
 * calls build the PendingIntent through alarmPendingIntent with the same request code and action,
 * so scheduling again replaces the earlier alarm and cancel finds it.
 */
package app.velvitix.feature.reminders.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.velvitix.feature.reminders.UnclosedAppointmentReminderAlarmScheduler
import java.time.Instant

class AlarmManagerReminderAlarmScheduler(context: Context) : UnclosedAppointmentReminderAlarmScheduler {
    private val applicationContext: Context = context.applicationContext

    override fun schedule(deliveryAt: Instant) {
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT rewrites the extra on an existing matching PendingIntent instead of
        // creating a second one.
        val operation = alarmPendingIntent(
            context = applicationContext,
            deliveryAt = deliveryAt,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        try {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                deliveryAt.toEpochMilli(),
                operation
            )
        } catch (_: SecurityException) {
            // A failed alarm registration must not affect the app.
        }
    }

    override fun cancel() {
        // No extra is needed to match, because extras are not part of PendingIntent identity.
        // FLAG_NO_CREATE returns null when nothing is scheduled, which makes cancel a no-op.
        val operation = alarmPendingIntent(
            context = applicationContext,
            deliveryAt = null,
            flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java)
        alarmManager?.cancel(operation)
        // Cancelling the PendingIntent itself also stops a later FLAG_NO_CREATE lookup from
        // finding it.
        operation.cancel()
    }

    private companion object {
        const val ALARM_REQUEST_CODE = 19794

        fun alarmPendingIntent(
            context: Context,
            deliveryAt: Instant?,
            flags: Int
        ): PendingIntent? {
            val intent = Intent(context, UnclosedAppointmentReminderAlarmReceiver::class.java)
                .setAction(UnclosedAppointmentReminderAlarmReceiver.ACTION_DELIVER_REMINDER)
            if (deliveryAt != null) {
                intent.putExtra(
                    UnclosedAppointmentReminderAlarmReceiver.EXTRA_DELIVERY_AT_EPOCH_MILLI,
                    deliveryAt.toEpochMilli()
                )
            }
            return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags)
        }
    }
}
