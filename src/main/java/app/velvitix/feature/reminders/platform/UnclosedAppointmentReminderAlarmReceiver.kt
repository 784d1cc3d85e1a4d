/*
 * Handles the reminder alarm broadcast by reading its delivery instant and running the
 * coordinator's onAlarm on the application scope. goAsync keeps the broadcast alive until the
 * coroutine's finally calls finish, whether the work succeeds or fails.
 */
package app.velvitix.feature.reminders.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.velvitix.app.VelvitixApplication
import app.velvitix.feature.reminders.UnclosedAppointmentReminderCoordinator
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Minimal system entry point for unclosed appointment reminder alarms. */
class UnclosedAppointmentReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DELIVER_REMINDER) return
        // A missing extra reads as the Long.MIN_VALUE sentinel and becomes a null deliveryAt.
        val deliveryAt = intent.getLongExtra(
            EXTRA_DELIVERY_AT_EPOCH_MILLI,
            NO_DELIVERY_AT
        ).takeIf { it != NO_DELIVERY_AT }?.let(Instant::ofEpochMilli)
        context.completeReminderWork(
            receiver = this
        ) { coordinator -> coordinator.onAlarm(deliveryAt) }
    }

    companion object {
        const val ACTION_DELIVER_REMINDER = "app.velvitix.action.DELIVER_UNCLOSED_REMINDER"
        const val EXTRA_DELIVERY_AT_EPOCH_MILLI = "app.velvitix.extra.REMINDER_DELIVERY_AT"
        private const val NO_DELIVERY_AT = Long.MIN_VALUE
    }
}

private fun Context.completeReminderWork(
    receiver: BroadcastReceiver,
    work: suspend (UnclosedAppointmentReminderCoordinator) -> Unit
) {
    // If the context is not the app's application class, the receiver returns before goAsync, so
    // no pending result is left unfinished.
    val application = applicationContext as? VelvitixApplication ?: return
    val coordinator = application.appContainer.unclosedAppointmentReminderCoordinator
    val result = receiver.goAsync()
    application.applicationScope.launch {
        try {
            work(coordinator)
        } catch (exception: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed as an ordinary failure.
            throw exception
        } catch (_: Exception) {
            // Failures are swallowed so the receiver callback never crashes.
        } finally {
            result.finish()
        }
    }
}
