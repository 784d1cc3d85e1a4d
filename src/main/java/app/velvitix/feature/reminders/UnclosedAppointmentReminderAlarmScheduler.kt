/*
 * Abstraction over one pending alarm: schedule a delivery instant, or cancel it.
 */
package app.velvitix.feature.reminders

import java.time.Instant

internal interface UnclosedAppointmentReminderAlarmScheduler {
    fun schedule(deliveryAt: Instant)
    fun cancel()
}
