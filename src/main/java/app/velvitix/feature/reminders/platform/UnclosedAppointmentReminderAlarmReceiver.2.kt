package app.velvitix.feature.reminders.platform

import android.content.BroadcastReceiver
import android.content.Context

import app.velvitix.app.VelvitixApplication
import app.velvitix.feature.reminders.UnclosedAppointmentReminderCoordinator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

private fun Context.completeReminderWork(
    receiver: BroadcastReceiver,
    work: suspend (UnclosedAppointmentReminderCoordinator) -> Unit
) {
    val application = applicationContext as? VelvitixApplication ?: return
    val coordinator = application.appContainer.unclosedAppointmentReminderCoordinator
    // goAsync keeps the broadcast pending after this function returns; the finally block finishes
    // it on every path, including failures.
    val result = receiver.goAsync()
    application.applicationScope.launch {
        try {
            work(coordinator)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the scope can still stop this coroutine.
            throw exception
        } catch (_: Exception) {
            // Failures are swallowed so the receiver callback never crashes.
        } finally {
            result.finish()
        }
    }
}
